package com.calsano;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** Test helpers: the app from its start, its children, touches, dialogs and file operations. */
class App {
    /** CalsaNo from its start, with the new-features dialog closed. */
    static CalsaNo start() {
        CalsaNo activity = Robolectric.buildActivity(CalsaNo.class).setup().get();
        idle();
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
            ShadowDialog.getLatestDialog().dismiss();
        }
        return activity;
    }

    static PencilBoxView view(CalsaNo activity) {
        return (PencilBoxView) activity.mainviewframe.getChildAt(0);
    }

    static LayersManager layers(CalsaNo activity) {
        return view(activity).Layers;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The title of the dialog shown last. */
    static String title() {
        return String.valueOf(shadowOf(dialog()).getTitle());
    }

    /** Presses a button (AlertDialog.BUTTON_*) of the dialog shown last. */
    static void press(int which) {
        dialog().getButton(which).performClick();
        idle();
    }

    /** The child activity that parent started last, built and resumed. */
    static <T extends Activity> Child<T> child(Activity parent, Class<T> type) {
        ShadowActivity.IntentForResult started = shadowOf(parent).getNextStartedActivityForResult();
        Child<T> child = new Child<T>();
        child.requestCode = started.requestCode;
        child.activity = Robolectric.buildActivity(type, started.intent).setup().get();
        idle();
        return child;
    }

    static class Child<T extends Activity> {
        T activity;
        int requestCode;

        /** Hands the child's result back to the parent, as Android does when it finishes. */
        void returnTo(Activity parent) {
            ShadowActivity shadow = shadowOf(activity);
            shadowOf(parent).callOnActivityResult(requestCode, shadow.getResultCode(), shadow.getResultIntent());
            idle();
        }
    }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A one-finger stroke from (x1, y1) to (x2, y2). */
    static void stroke(View view, float x1, float y1, float x2, float y2) {
        touch(view, MotionEvent.ACTION_DOWN, x1, y1);
        for (int i = 1; i <= 4; i++) {
            touch(view, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 4, y1 + (y2 - y1) * i / 4);
        }
        touch(view, MotionEvent.ACTION_UP, x2, y2);
    }

    /** A two-finger move event, fingers at (x1, y1) and (x2, y2). */
    static void twoFingers(View view, int action, float x1, float y1, float x2, float y2) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        float[][] points = {{x1, y1}, {x2, y2}};
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points[i][0];
            coords[i].y = points[i][1];
        }
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** What the view shows. */
    static Bitmap screen(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Waits for a file operation that CalsaNo started to end on the main thread. */
    static void finishFileOperation(CalsaNo activity) throws InterruptedException {
        for (int i = 0; i < 6000 && layers(activity).threadRunningState; i++) {
            Thread.sleep(10);
            idle();
        }
    }

    /** The check box of a layer's row on the layers screen. */
    static CheckBox row(LayersSettings screen, int layer) {
        TableLayout table = (TableLayout) screen.findViewById(R.id.layerssettingslayout);
        return (CheckBox) ((TableRow) table.getChildAt(4 + layer)).getChildAt(0);
    }

    static Child<LayersSettings> layersScreen(CalsaNo activity) {
        click(activity, R.id.layers_button);
        return child(activity, LayersSettings.class);
    }

    /** Adds a layer on the layers screen; it comes on top, the active layer stays. */
    static void addLayer(CalsaNo activity) {
        Child<LayersSettings> screen = layersScreen(activity);
        click(screen.activity, R.id.ls_btn2);
        click(screen.activity, R.id.ls_btn1);
        screen.returnTo(activity);
    }

    /** Makes a layer active on the layers screen. */
    static void setActive(CalsaNo activity, int layer) {
        Child<LayersSettings> screen = layersScreen(activity);
        row(screen.activity, layer).setChecked(true);
        click(screen.activity, R.id.ls_btn7);
        click(screen.activity, R.id.ls_btn1);
        screen.returnTo(activity);
    }

    /** A stroke 10 wide across the picture at height y, in the given colour. */
    static void line(CalsaNo activity, int color, int y) {
        activity.penColor = color;
        activity.mPaint.setColor(color);
        activity.mPaint.setStrokeWidth(10);
        stroke(view(activity), 40, y, 200, y);
    }

    static Child<FilePreferences> fileMenu(CalsaNo activity) {
        click(activity, R.id.file_button);
        return child(activity, FilePreferences.class);
    }

    /** Clicks an entry of the file menu. */
    static void choose(PreferenceActivity menu, String key) {
        Preference preference = menu.findPreference(key);
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        idle();
    }

    /** Answers the file browser that the file menu opened with a name in its folder. */
    static void browse(Child<FilePreferences> menu, String name) {
        Child<FileBrowser> browser = child(menu.activity, FileBrowser.class);
        ((EditText) browser.activity.findViewById(R.id.savefilename)).setText(name);
        click(browser.activity, R.id.fbrowser_ok_btn);
        browser.returnTo(menu.activity);
    }

    /** Runs a file menu entry that asks the browser for a name (such as "saveas_picture") to its end. */
    static void fileCommand(CalsaNo activity, String key, String name) throws InterruptedException {
        Child<FilePreferences> menu = fileMenu(activity);
        choose(menu.activity, key);
        browse(menu, name);
        menu.returnTo(activity);
        finishFileOperation(activity);
    }

    static int painted(Bitmap bitmap) {
        int count = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                if (bitmap.getPixel(x, y) != 0) {
                    count++;
                }
            }
        }
        return count;
    }

    /** The app's folder; external storage is a new folder in each test. */
    static String home() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/pencilbox/";
    }

    static File file(String name) {
        return new File(home() + name);
    }
}
