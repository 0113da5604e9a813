/*
 * Robolectric tests that drive the CalsaNo activity the way a user would and check the results.
 * They click toolbar buttons, send one- and two-finger touches to the PencilBoxView, press dialog
 * buttons and step through the ColorPicker and LayersSettings child screens. They then read
 * toolbar visibility, toasts, dialog titles, pixels from a render of the view, and LayersManager
 * state such as history, draw order and the visibility string. The active layer's bitmap is read
 * only after flushLayers, because pending strokes are not in it before then. Some state outlives
 * one activity within a test, such as files under settings/ and the quit count behind the rating
 * dialog, so a test's later starts see what its earlier ones left.
 */
package com.calsano;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileWriter;

/** The main screen, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void startShowsToolbarsBannerBlankPictureAndNewFeaturesUntilTurnedOff() {
        // setup() takes the activity through create, start, resume and visible, so the views have
        // sizes and the first-start dialog is already up when the checks run.
        CalsaNo activity = Robolectric.buildActivity(CalsaNo.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mainToolBar).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.zoomToolBar).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.animationToolBar).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layerMovingToolBar).getVisibility());
        // The banner sits ahead of everything else in the main layout, as child 0.
        assertTrue(((LinearLayout) activity.findViewById(R.id.mainlayout)).getChildAt(0) instanceof AdView);
        LayersManager layers = App.layers(activity);
        // A fresh picture takes the activity's default size and has a single empty layer. It
        // counts as saved, so quitting straight away would not ask to save.
        assertEquals(activity.defaultPicWidth, layers.getBitmapWidth());
        assertEquals(activity.defaultPicHeight, layers.getBitmapHeight());
        assertEquals(1, layers.getLayersNumber());
        assertEquals(0, App.painted(layers.getActiveLayer()));
        assertTrue(layers.isSaved());

        // Closed without the check box: it shows again at the next start.
        assertTrue(App.dialog().isShowing());
        // Pressing the positive button with the box unchecked only closes the dialog.
        // ShadowDialog.reset clears the latest-dialog record so the next start's dialog is the one
        // found.
        App.press(AlertDialog.BUTTON_POSITIVE);
        ShadowDialog.reset();
        Robolectric.buildActivity(CalsaNo.class).setup();
        assertTrue(App.dialog().isShowing());
        ((CheckBox) App.dialog().findViewById(R.id.donotshow_box)).setChecked(true);
        App.press(AlertDialog.BUTTON_POSITIVE);
        // Confirming with the box checked is expected to leave this file behind under settings/.
        assertTrue(App.file("settings/_pbx_dnsf_2_0.cfg").exists());
        ShadowDialog.reset();
        Robolectric.buildActivity(CalsaNo.class).setup();
        // With the file present, the next start opens no dialog at all, so the record stays null
        // after the reset.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void settingsFileSetsMinHeapRemainInMillions() throws Exception {
        // The settings file is written after start because getMinHeapRemainFromFile reads it each
        // time it is called.
        CalsaNo activity = App.start();
        FileWriter out = new FileWriter(App.file("settings/_pbx.cf_"));
        out.write("MinHeapRemain= 8 ");
        out.close();
        // The key matches despite its case and the spaces around the 8 are ignored. The value is
        // taken in millions: 8 gives 8000000.
        assertEquals(8000000, activity.getMinHeapRemainFromFile(5));
        out = new FileWriter(App.file("settings/_pbx.cf_"));
        out.write("minheapx=8");
        out.close();
        // An unknown key, and on the next lines a missing file, both return the passed default 5
        // unchanged, not multiplied.
        assertEquals(5, activity.getMinHeapRemainFromFile(5));
        App.file("settings/_pbx.cf_").delete();
        assertEquals(5, activity.getMinHeapRemainFromFile(5));
        // A fresh start with no settings file settles on 12000000.
        assertEquals(12000000, App.start().minHeapRemain);
    }

    @Test
    public void strokeLandsOnActiveLayerInPenColourAndWidth() {
        CalsaNo activity = App.start();
        PencilBoxView view = App.view(activity);
        // The third argument is the screen row of the line, so the check reads that row at x 120.
        App.line(activity, Color.BLUE, 60);
        assertEquals(Color.BLUE, App.screen(view).getPixel(120, 60));
        // Any stroke marks the picture unsaved.
        assertFalse(view.Layers.isSaved());
        view.Layers.flushLayers();
        // The bitmap is still blue at row 63 but empty at row 70, so the line's width shows in the
        // layer itself and not only on screen.
        assertEquals(Color.BLUE, view.Layers.getActiveLayer().getPixel(120, 63));
        assertEquals(0, view.Layers.getActiveLayer().getPixel(120, 70));
    }

    @Test
    public void undoAndRedoStrokes() {
        CalsaNo activity = App.start();
        PencilBoxView view = App.view(activity);
        App.line(activity, Color.BLUE, 60);
        App.click(activity, R.id.undo_button);
        // Undo takes the stroke off the screen, leaving the white background at that pixel.
        assertEquals(Color.WHITE, App.screen(view).getPixel(120, 60));
        App.click(activity, R.id.redo_button);
        assertEquals(Color.BLUE, App.screen(view).getPixel(120, 60));
    }

    @Test
    public void undoDepthBakesOldestStrokeAtScaleOneAndAtZoom() {
        CalsaNo activity = App.start();
        PencilBoxView view = App.view(activity);
        LayersManager layers = view.Layers;
        // getPathHistoryLength is the undo depth: that many strokes are held as paths before any
        // reaches the bitmap.
        int depth = layers.getPathHistoryLength();
        for (int i = 0; i < depth; i++) {
            App.stroke(view, 10 + i * 10, 20, 10 + i * 10, 100);
        }
        // Filling the history exactly still leaves the layer bitmap blank.
        assertEquals(0, App.painted(layers.getActiveLayer()));
        // One stroke past the depth bakes the oldest stroke into the bitmap. The history stays at
        // depth entries with the edge at its last index; with a depth of 10, the eleventh stroke
        // leaves 10 entries and edge 9.
        App.stroke(view, 300, 20, 300, 100);
        assertEquals(depth, layers.getActiveLayerHistory().size());
        assertEquals(depth - 1, layers.getActiveLayerDrawHistoryEdgeIndex());
        int baked = App.painted(layers.getActiveLayer());
        assertTrue(baked > 0);

        // At zoom 2 the next stroke also bakes the then-oldest stroke. The painted count grows, so
        // baking also works when the scale is not 1.
        App.click(activity, R.id.zoomtools_button);
        App.click(activity, R.id.scale2_button);
        App.stroke(view, 50, 200, 50, 250);
        assertEquals(depth, layers.getActiveLayerHistory().size());
        assertTrue(App.painted(layers.getActiveLayer()) > baked);
    }

    @Test
    public void eraseStrokesClearTheActiveLayer() {
        CalsaNo activity = App.start();
        PencilBoxView view = App.view(activity);
        App.line(activity, Color.BLUE, 60);
        App.click(activity, R.id.erase_button);
        // Erase mode is announced by a toast.
        assertEquals("Erase mode", ShadowToast.getTextOfLatestToast());
        App.stroke(view, 40, 60, 200, 60);
        // On screen the erased pixel shows the white background, while in the layer it becomes 0,
        // fully transparent, once flushed.
        assertEquals(Color.WHITE, App.screen(view).getPixel(120, 60));
        view.Layers.flushLayers();
        assertEquals(0, view.Layers.getActiveLayer().getPixel(120, 60));
    }

    @Test
    public void eraseStrokesLeaveTheOtherLayers() {
        CalsaNo activity = App.start();
        PencilBoxView view = App.view(activity);
        App.line(activity, Color.BLUE, 60);
        App.addLayer(activity);
        // Layer 1 is new and empty; erasing on it cannot reach the blue line on layer 0, which
        // still shows through.
        App.setActive(activity, 1);
        App.click(activity, R.id.erase_button);
        App.stroke(view, 40, 60, 200, 60);
        assertEquals(Color.BLUE, App.screen(view).getPixel(120, 60));
    }

    @Test
    public void moveModePansAPictureLargerThanTheView() {
        CalsaNo activity = App.start();
        PencilBoxView view = App.view(activity);
        // Panning needs a picture taller than the view; without that there is nothing to move.
        assertTrue(view.Layers.getBitmapHeight() > view.getHeight());
        App.click(activity, R.id.move_button);
        assertTrue(view.shiftMode);
        App.stroke(view, 100, 200, 100, 100);
        // Dragging up by 100 moves the picture up by the same amount, so yShift becomes -100.
        assertEquals(-100, view.yShift, 0.01);
        // A further drag of 200 goes past the bottom, so yShift is clamped at -(bitmapHeight -
        // viewHeight), within 1.
        App.stroke(view, 100, 200, 100, 0);
        float bottom = view.yShift;
        assertEquals(-(view.Layers.getBitmapHeight() - view.getHeight()), bottom, 1);

        // Drawing after the pan lands where the picture shows.
        App.click(activity, R.id.draw_button);
        App.line(activity, Color.BLUE, 100);
        assertEquals(Color.BLUE, App.screen(view).getPixel(120, 100));
        view.Layers.flushLayers();
        // A stroke at screen row 100 lands at bitmap row 100 - bottom. With bottom at -300, for
        // example, it lands at row 400.
        assertEquals(Color.BLUE, view.Layers.getActiveLayer().getPixel(120, Math.round(100 - bottom)));

        // Two fingers spread horizontally turn move mode on as well.
        App.click(activity, R.id.draw_button);
        // Fingers 200 apart across and 10 down count as a horizontal spread. That starts move mode
        // without the button, so moveModeByButton stays false.
        App.twoFingers(view, MotionEvent.ACTION_MOVE, 50, 100, 250, 110);
        assertTrue(view.shiftMode);
        assertFalse(view.moveModeByButton);

        // With a picture that fits, the move button after erase gives plain drawing.
        view.Layers.newPicture(100, 100, false, false);
        App.click(activity, R.id.erase_button);
        App.click(activity, R.id.move_button);
        assertEquals("Draw mode", ShadowToast.getTextOfLatestToast());
        assertFalse(view.moveModeByButton);
        App.line(activity, Color.BLUE, 50);
        assertEquals(Color.BLUE, App.screen(view).getPixel(70, 50));
    }

    @Test
    public void pinchAndZoomToolbarSetTheScale() {
        CalsaNo activity = App.start();
        PencilBoxView view = App.view(activity);
        // The finger gap doubles from the first move to the second, and the scale factor ends at
        // 2.
        App.twoFingers(view, MotionEvent.ACTION_MOVE, 100, 100, 110, 150);
        App.twoFingers(view, MotionEvent.ACTION_MOVE, 100, 100, 110, 200);
        assertEquals(2, view.scaleFactor, 0.01);
        // Lifting the finger ends the pinch before the toolbar is used.
        App.touch(view, MotionEvent.ACTION_UP, 100, 100);

        // The zoom toolbar replaces the main one. Choosing a scale sets it, shows a toast and
        // brings the main toolbar back, so the zoom toolbar is reopened before each choice.
        App.click(activity, R.id.zoomtools_button);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.zoomToolBar).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.mainToolBar).getVisibility());
        App.click(activity, R.id.scale8_button);
        assertEquals(8, view.scaleFactor, 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mainToolBar).getVisibility());
        assertEquals("Zoom x8", ShadowToast.getTextOfLatestToast());
        App.click(activity, R.id.zoomtools_button);
        App.click(activity, R.id.scale1_button);
        assertEquals(1, view.scaleFactor, 0);

        // Zoom-all fits the picture, taller than the view, at the top left with a black bar.
        App.click(activity, R.id.zoomtools_button);
        App.click(activity, R.id.zoomout_button);
        assertTrue(view.zoomAllMode);
        // Fit by height: fittedWidth = bitmapWidth * viewHeight / bitmapHeight. A 480 by 960
        // picture in a 600-high view, for example, fits 300 wide. Two pixels left of that edge is
        // white picture; two pixels right is the black bar.
        int fittedWidth = view.Layers.getBitmapWidth() * view.getHeight() / view.Layers.getBitmapHeight();
        assertEquals(Color.WHITE, App.screen(view).getPixel(fittedWidth - 2, 10));
        assertEquals(Color.BLACK, App.screen(view).getPixel(fittedWidth + 2, 10));
        // A one-finger touch there neither draws nor leaves zoom-all.
        App.stroke(view, 20, 20, 60, 20);
        assertTrue(view.zoomAllMode);
        assertEquals(0, App.painted(view.Layers.getActiveLayer()));

        // A picture that fits goes back to drawing.
        view.Layers.newPicture(100, 100, false, false);
        App.click(activity, R.id.zoomout_button);
        assertFalse(view.zoomAllMode);
        assertEquals("Draw mode", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void layersScreenAfterZoomAllDrawsOnTheNewActiveLayer() {
        CalsaNo activity = App.start();
        // The layers screen is reached from zoom-all after leaving the zoom toolbar, and making
        // layer 1 active must still take effect.
        App.click(activity, R.id.zoomtools_button);
        App.click(activity, R.id.zoomout_button);
        App.click(activity, R.id.exitzoomtools_button);
        App.addLayer(activity);
        App.setActive(activity, 1);
        assertEquals(1, App.layers(activity).getActiveLayerIndex());
    }

    @Test
    public void zoomAllFitsAPictureAsWideAsTheViewByWidth() {
        CalsaNo activity = App.start();
        PencilBoxView view = App.view(activity);
        // Slightly wider in proportion than the view, though a whole number ratio would not tell.
        int width = view.getWidth() + 10;
        // The width is ten pixels over the view's, and the height is scaled to match plus 2; the
        // picture then takes height - 4. With a 480 by 800 view, for example, the width is 490 and
        // the height is 800 * 490 / 480 + 2 = 818, giving a 490 by 814 picture. Its ratio,
        // 814/490, is under 800/480, so the picture is wider in proportion and is fitted by width.
        int height = view.getHeight() * width / view.getWidth() + 2;
        view.Layers.newPicture(width, height - 4, false, false);
        App.click(activity, R.id.zoomtools_button);
        App.click(activity, R.id.zoomout_button);
        // fittedHeight = (height - 4) * viewWidth / width. In the example above that is 814 * 480
        // / 490 = 797. The last column is white just above that row, and the middle is black just
        // below it.
        int fittedHeight = (height - 4) * view.getWidth() / width;
        assertEquals(Color.WHITE, App.screen(view).getPixel(view.getWidth() - 1, fittedHeight - 2));
        assertEquals(Color.BLACK, App.screen(view).getPixel(view.getWidth() / 2, fittedHeight + 2));
    }

    @Test
    public void penColourPickerPaletteAndLongPress() {
        CalsaNo activity = App.start();
        App.click(activity, R.id.pencolor_button);
        App.Child<ColorPicker> picker = App.child(activity, ColorPicker.class);
        // The same ColorPicker serves the pen and the background; the caption tells which colour
        // is being picked.
        assertEquals("Pen colour", ((TextView) picker.activity.findViewById(R.id.colorowner_text)).getText());
        App.click(picker.activity, R.id.colorpalette3);
        // Palette slot 3 gives red, and a long press on slot 16 stores that current colour into
        // paletteColors[15].
        picker.activity.findViewById(R.id.colorpalette16).performLongClick();
        App.click(picker.activity, R.id.colorSample);
        picker.returnTo(activity);
        assertEquals(Color.RED, activity.penColor);
        assertEquals(Color.RED, activity.mPaint.getColor());
        assertEquals(Color.RED, App.layers(activity).paletteColors[15]);
        // The palette belongs to the picture, so changing it marks the picture unsaved.
        assertFalse(App.layers(activity).isSaved());
    }

    @Test
    public void colourPickerStripAndSeekBarsPickOpaqueColours() {
        CalsaNo activity = App.start();
        App.click(activity, R.id.pencolor_button);
        ColorPicker picker = App.child(activity, ColorPicker.class).activity;
        SeekBar red = (SeekBar) picker.findViewById(R.id.redch_seekbar);
        red.setProgress(255);
        // onProgressChanged is called by hand so the picker handles the bar's new value at once;
        // the label shows the channel value.
        picker.onProgressChanged(red, 255, true);
        assertEquals("Red: 255", ((TextView) picker.findViewById(R.id.redch_text)).getText());
        App.click(picker, R.id.colorSample);
        // The returned colour keeps alpha at FF, with red set to 255 by the bar.
        assertEquals(0xFFFF00FF, shadowOf(picker).getResultIntent().getIntExtra("PickedColor", 0));

        // The strip's first stop is black; a touch outside the strip changes nothing.
        View strip = picker.findViewById(R.id.colorPicker);
        // A touch well outside the strip is ignored, and the next pick still returns the same
        // colour.
        App.touch(strip, MotionEvent.ACTION_DOWN, 500, 500);
        App.click(picker, R.id.colorSample);
        assertEquals(0xFFFF00FF, shadowOf(picker).getResultIntent().getIntExtra("PickedColor", 0));
        App.touch(strip, MotionEvent.ACTION_DOWN, 0, 30);
        App.click(picker, R.id.colorSample);
        Bitmap gradient = ((BitmapDrawable) ((ImageView) strip).getDrawable()).getBitmap();
        // A touch on the strip picks the gradient bitmap's pixel under the touch. At x 0 its red
        // channel is 0.
        assertEquals(gradient.getPixel(0, 30), shadowOf(picker).getResultIntent().getIntExtra("PickedColor", 0));
        assertEquals(0, Color.red(gradient.getPixel(0, 30)));
    }

    @Test
    public void backgroundColourPicker() {
        CalsaNo activity = App.start();
        App.click(activity, R.id.background_button);
        App.Child<ColorPicker> picker = App.child(activity, ColorPicker.class);
        assertEquals("Background colour", ((TextView) picker.activity.findViewById(R.id.colorowner_text)).getText());
        App.click(picker.activity, R.id.colorpalette5);
        App.click(picker.activity, R.id.colorSample);
        picker.returnTo(activity);
        // The background colour fills the view's screen render at (10, 10). After this pick the
        // pen colour is also blue.
        assertEquals(Color.BLUE, activity.backgroundColor);
        assertEquals(Color.BLUE, App.screen(App.view(activity)).getPixel(10, 10));
        assertEquals(Color.BLUE, activity.penColor);
    }

    @Test
    public void penWidthDialog() {
        CalsaNo activity = App.start();
        App.click(activity, R.id.penwidth_button);
        AlertDialog dialog = App.dialog();
        TextView value = (TextView) dialog.findViewById(R.id.penwidth_textview);
        // The dialog starts at the current pen width, 2.
        assertEquals("2", value.getText());
        dialog.findViewById(R.id.penwidthinc_button).performClick();
        assertEquals("3", value.getText());
        SeekBar bar = (SeekBar) dialog.findViewById(R.id.penwidth_seekbar);
        bar.setProgress(19);
        // The shown width is the seek bar's progress plus 1, so progress 19 gives "20".
        activity.onProgressChanged(bar, 19, true);
        assertEquals("20", value.getText());
        App.press(AlertDialog.BUTTON_POSITIVE);
        // Only the positive button copies the width into penWidth and into the paint's stroke
        // width.
        assertEquals(20, activity.penWidth);
        assertEquals(20, activity.mPaint.getStrokeWidth(), 0);
    }

    @Test
    public void penWidthStaysWithinOneToHundredAndCancelKeepsIt() {
        CalsaNo activity = App.start();
        App.click(activity, R.id.penwidth_button);
        AlertDialog dialog = App.dialog();
        TextView value = (TextView) dialog.findViewById(R.id.penwidth_textview);
        for (int i = 0; i < 3; i++) {
            // Three decrements from 2 stop at 1, the lowest width.
            dialog.findViewById(R.id.penwidthdec_button).performClick();
        }
        assertEquals("1", value.getText());
        SeekBar bar = (SeekBar) dialog.findViewById(R.id.penwidth_seekbar);
        bar.setProgress(99);
        activity.onProgressChanged(bar, 99, true);
        // At 100 (progress 99) the increment button has no effect, since 100 is the top.
        dialog.findViewById(R.id.penwidthinc_button).performClick();
        assertEquals("100", value.getText());
        // The negative button leaves the pen width at its old value, 2.
        App.press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(2, activity.penWidth);
    }

    @Test
    public void layersScreenAddsSetsActiveTogglesAndReorders() {
        CalsaNo activity = App.start();
        LayersManager layers = App.layers(activity);
        App.Child<LayersSettings> screen = App.layersScreen(activity);
        // The layers screen receives the layer limit as the MaxLayersAmount extra.
        assertEquals(layers.getMaxLayersAmount(), screen.activity.getIntent().getIntExtra("MaxLayersAmount", 0));
        // The buttons act on the checked rows, in this order: ls_btn2 adds layer 1, ls_btn7 with
        // row 1 makes it active, ls_btn3 with row 0 flips its visibility, and ls_btn4 with row 1
        // moves it first in the draw order.
        App.click(screen.activity, R.id.ls_btn2);
        App.row(screen.activity, 1).setChecked(true);
        App.click(screen.activity, R.id.ls_btn7);
        App.row(screen.activity, 0).setChecked(true);
        App.click(screen.activity, R.id.ls_btn3);
        App.row(screen.activity, 1).setChecked(true);
        App.click(screen.activity, R.id.ls_btn4);
        // Back asks to apply the changes.
        screen.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        App.idle();
        App.press(AlertDialog.BUTTON_POSITIVE);
        screen.returnTo(activity);

        assertEquals(2, layers.getLayersNumber());
        assertEquals(1, layers.getActiveLayerIndex());
        // The visibility string is a hexadecimal number with bit i for layer i. Only layer 1 is
        // visible here, so it is "2".
        assertEquals("2", layers.getLayersVisibility());
        assertEquals(1, layers.getLayersDrawOrder()[0]);
        assertEquals(0, layers.getLayersDrawOrder()[1]);
        assertFalse(layers.isSaved());

        // Strokes now go to layer 1.
        App.line(activity, Color.BLUE, 60);
        layers.flushLayers();
        // The line at row 60 lands on layer 1, now the active layer.
        assertEquals(Color.BLUE, layers.getActiveLayer().getPixel(120, 60));
    }

    @Test
    public void layersScreenDeletesCheckedLayersButNeverTheActiveOne() {
        CalsaNo activity = App.start();
        LayersManager layers = App.layers(activity);
        App.addLayer(activity);
        App.addLayer(activity);
        App.Child<LayersSettings> screen = App.layersScreen(activity);
        // Rows 0 and 1 are checked for deletion while layer 0 is active.
        App.row(screen.activity, 0).setChecked(true);
        App.row(screen.activity, 1).setChecked(true);
        App.click(screen.activity, R.id.ls_btn6);
        App.press(AlertDialog.BUTTON_POSITIVE);
        // The second confirmation is a warning; only after it are the checked layers removed, and
        // the active row 0 is not among them.
        assertEquals("Warning", App.title());
        App.press(AlertDialog.BUTTON_POSITIVE);
        // The row below the deleted layer is numbered as rows are built.
        TableRow moved = (TableRow) App.row(screen.activity, 1).getParent();
        // After the removal, row 1 holds the former layer 2 and is labelled "Layer 2".
        assertEquals("Layer 2", ((TextView) moved.getChildAt(1)).getText().toString());
        // ls_btn1 closes the screen with its changes. Two layers remain, layer 0 is still active
        // and both are visible, which is "3".
        App.click(screen.activity, R.id.ls_btn1);
        screen.returnTo(activity);
        assertEquals(2, layers.getLayersNumber());
        assertEquals(0, layers.getActiveLayerIndex());
        assertEquals("3", layers.getLayersVisibility());
    }

    @Test
    public void layersScreenMenuMakesLayersOfVisibleOnesAndOfCopies() {
        CalsaNo activity = App.start();
        PencilBoxView view = App.view(activity);
        LayersManager layers = view.Layers;
        App.line(activity, Color.BLUE, 60);
        App.addLayer(activity);

        App.Child<LayersSettings> screen = App.layersScreen(activity);
        // Menu item 301 adds a layer made from the visible layers. It asks first under the title
        // "Visible to layer".
        shadowOf(screen.activity).clickMenuItem(301);
        assertEquals("Visible to layer", App.title());
        App.press(AlertDialog.BUTTON_POSITIVE);
        screen.returnTo(activity);
        assertEquals(3, layers.getLayersNumber());

        screen = App.layersScreen(activity);
        App.row(screen.activity, 0).setChecked(true);
        // Menu item 302 adds a copy of the checked row 0, bringing the count to 4.
        shadowOf(screen.activity).clickMenuItem(302);
        App.press(AlertDialog.BUTTON_POSITIVE);
        screen.returnTo(activity);
        assertEquals(4, layers.getLayersNumber());

        layers.flushLayers();
        for (int layer : new int[] {2, 3}) {
            Bundle settings = new Bundle();
            settings.putString("ActiveLayer", String.valueOf(layer));
            settings.putString("Visibility", "F");
            settings.putByteArray("DrawOrder", layers.getLayersDrawOrder());
            // applySettings with false only switches the active layer here, with all four visible
            // ("F"). Each of the new layers 2 and 3 holds the blue line at row 60.
            layers.applySettings(settings, false);
            assertEquals(Color.BLUE, layers.getActiveLayer().getPixel(120, 60));
        }
    }

    @Test
    public void layerMovingToolShiftsResetsAndApplies() {
        CalsaNo activity = App.start();
        PencilBoxView view = App.view(activity);
        LayersManager layers = view.Layers;
        App.line(activity, Color.BLUE, 60);
        App.click(activity, R.id.layermovingtools_button);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layerMovingToolBar).getVisibility());
        // With the layer moving toolbar open, a drag moves the active layer rather than drawing. A
        // 50-pixel drag down gives yLayerShift 50, and the line shows at row 110.
        App.stroke(view, 100, 100, 100, 150);
        assertEquals(50, view.yLayerShift, 0.01);
        assertEquals(Color.BLUE, App.screen(view).getPixel(120, 110));
        // The reset button drops the shift without touching the bitmap.
        App.click(activity, R.id.resetlayermoving_button);
        assertEquals(0, view.yLayerShift, 0);
        App.stroke(view, 100, 100, 100, 150);
        // Leaving the toolbar writes the shift into the layer bitmap and sets the shift back to 0.
        // The line then sits at row 110 and row 60 is empty.
        App.click(activity, R.id.exitlayermovingtools_button);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mainToolBar).getVisibility());
        assertEquals(0, view.yLayerShift, 0);
        assertEquals(Color.BLUE, layers.getActiveLayer().getPixel(120, 110));
        assertEquals(0, layers.getActiveLayer().getPixel(120, 60));
    }

    @Test
    public void optionsMenuOpensFileMenuAndAbout() {
        CalsaNo activity = App.start();
        // The first options item starts FilePreferences. The item at Menu.FIRST + 4 shows a
        // dialog, and the main looper is idled before its title is read.
        assertTrue(shadowOf(activity).clickMenuItem(Menu.FIRST));
        assertEquals(FilePreferences.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(shadowOf(activity).clickMenuItem(Menu.FIRST + 4));
        App.idle();
        assertEquals("About", App.title());
    }

    @Test
    public void aboutDialogLeadsToOtherAppsAndTheirStorePages() {
        CalsaNo activity = App.start();
        App.click(activity, R.id.about_button);
        App.dialog().findViewById(R.id.other_apps).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(OtherApps.class.getName(), started.getComponent().getClassName());
        OtherApps other = Robolectric.buildActivity(OtherApps.class, started).setup().get();
        // Each store button starts an ACTION_VIEW intent for the app's store page, using a market:
        // link.
        App.click(other, R.id.tinytorch_market);
        Intent store = shadowOf(other).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.tinytorch", store.getDataString());
        App.click(other, R.id.pbxnoads_market);
        assertEquals("market://details?id=com.pencilboxnoads", shadowOf(other).getNextStartedActivity().getDataString());
    }

    /**
     * Sends the back key and then idles the main looper, so any dialog it posts is showing before
     * the test reads it.
     */
    private static void back(CalsaNo activity) {
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        App.idle();
    }

    @Test
    public void backWithAnUnsavedPictureAsks() {
        CalsaNo activity = App.start();
        App.stroke(App.view(activity), 40, 60, 200, 60);
        back(activity);
        // After a stroke the picture is unsaved, so back asks before leaving.
        assertEquals("Picture not saved", App.title());
        // The negative button stays in the activity. Positive opens FilePreferences without
        // finishing, and only neutral finishes.
        App.press(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
        back(activity);
        App.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(FilePreferences.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(activity.isFinishing());
        back(activity);
        App.press(AlertDialog.BUTTON_NEUTRAL);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backWithASavedPictureQuitsAndFromTheFifthQuitOffersRating() {
        // Each start here leaves a saved blank picture, so back quits at once on each of the first
        // four starts.
        for (int quit = 1; quit <= 4; quit++) {
            CalsaNo activity = App.start();
            back(activity);
            assertTrue(activity.isFinishing());
        }
        CalsaNo activity = App.start();
        back(activity);
        // On the fifth quit the rating dialog appears instead of finishing, and positive opens the
        // app's store page.
        assertFalse(activity.isFinishing());
        assertEquals("Rate this app", App.title());
        App.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.calsano", shadowOf(activity).getNextStartedActivity().getDataString());

        activity = App.start();
        back(activity);
        ((CheckBox) App.dialog().findViewById(R.id.donotshowratingdialog_box)).setChecked(true);
        App.press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        activity = App.start();
        back(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rotationKeepsThePanWithinThePicture() {
        ActivityController<CalsaNo> controller = Robolectric.buildActivity(CalsaNo.class).setup();
        CalsaNo activity = controller.get();
        PencilBoxView view = App.view(activity);
        // The 600 by 300 picture is wider than the view in portrait. Dragging 300 to the left
        // clamps xShift at -(600 - viewWidth).
        view.Layers.newPicture(600, 300, false, false);
        App.click(activity, R.id.move_button);
        App.stroke(view, 300, 100, 0, 100);
        assertEquals(-(600 - view.getWidth()), view.xShift, 1);

        // The rotation swaps the dp sizes and sets the land qualifier before configurationChange,
        // so the view is laid out in landscape.
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        landscape.screenWidthDp = activity.getResources().getConfiguration().screenHeightDp;
        landscape.screenHeightDp = activity.getResources().getConfiguration().screenWidthDp;
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange(landscape);
        App.idle();
        // In landscape the view is wider, so the old shift would reach past the right edge of the
        // picture.
        assertTrue(view.getWidth() > 600 - view.getWidth());
        // The shifts are read after a render of the view at its new size. xShift must then lie
        // within the picture, and yShift is allowed 1 pixel of slack.
        App.screen(view);
        assertTrue(view.xShift <= 0 && view.xShift >= -(600 - view.getWidth()));
        assertTrue(view.yShift <= 0 && view.yShift >= -(300 - view.getHeight()) - 1);
    }

    @Test
    public void undoAndRedoKeepTheEdgeWithinTheStrokes() {
        CalsaNo activity = App.start();
        LayersManager layers = App.layers(activity);
        App.click(activity, R.id.undo_button);
        // Undo with no strokes leaves the edge at -1.
        assertEquals(-1, layers.getActiveLayerDrawHistoryEdgeIndex());
        App.stroke(App.view(activity), 10, 10, 50, 50);
        App.stroke(App.view(activity), 10, 60, 50, 90);
        // With the edge already at the last stroke, redo changes nothing.
        App.click(activity, R.id.redo_button);
        assertEquals(1, layers.getActiveLayerDrawHistoryEdgeIndex());
        App.click(activity, R.id.undo_button);
        // Three undos for two strokes stop at -1.
        App.click(activity, R.id.undo_button);
        App.click(activity, R.id.undo_button);
        assertEquals(-1, layers.getActiveLayerDrawHistoryEdgeIndex());
        // Redo brings back stroke 0, and the new stroke then replaces the undone stroke 1. That
        // leaves two entries with the edge at 1.
        App.click(activity, R.id.redo_button);
        // A new stroke drops the undone one.
        App.stroke(App.view(activity), 100, 10, 150, 50);
        assertEquals(2, layers.getActiveLayerHistory().size());
        assertEquals(1, layers.getActiveLayerDrawHistoryEdgeIndex());
    }

    @Test
    public void visibilityStringHoldsFourLayersADigit() {
        CalsaNo activity = App.start();
        LayersManager layers = App.layers(activity);
        Bundle settings = new Bundle();
        // Each character of NewLayers adds one layer, and the true argument lets them be added:
        // five characters give six layers.
        settings.putString("NewLayers", "aaaaa");
        settings.putString("ActiveLayer", "0");
        // "15" read as hexadecimal is 010101 in binary, so layers 0, 2 and 4 are visible.
        settings.putString("Visibility", "15");
        settings.putByteArray("DrawOrder", new byte[] {0, 1, 2, 3, 4, 5});
        layers.applySettings(settings, true);
        assertEquals(6, layers.getLayersNumber());
        assertEquals("15", layers.getLayersVisibility());
        App.Child<LayersSettings> screen = App.layersScreen(activity);
        for (int layer = 0; layer < 6; layer++) {
            App.row(screen.activity, layer).setChecked(layer % 2 == 1);
        }
        // Flipping the odd rows 1, 3 and 5 sets every bit, 111111, which is "3F".
        App.click(screen.activity, R.id.ls_btn3);
        App.click(screen.activity, R.id.ls_btn1);
        screen.returnTo(activity);
        assertEquals("3F", layers.getLayersVisibility());
    }

    @Test
    public void layersScreenLogIsCarriedOutInOrder() {
        CalsaNo activity = App.start();
        LayersManager layers = App.layers(activity);
        for (int layer = 0; layer < 4; layer++) {
            if (layer > 0) {
                App.addLayer(activity);
                App.setActive(activity, layer);
            }
            // Each layer gets its own line at rows 20, 40, 60 and 80, so the survivors can be told
            // apart by row.
            App.line(activity, Color.BLUE, 20 + 20 * layer);
        }
        // Layers 3 and 1 go, in that order; layer 2 becomes layer 1.
        App.Child<LayersSettings> screen = App.layersScreen(activity);
        App.row(screen.activity, 0).setChecked(true);
        // ls_btn7 with row 0 makes layer 0 active, so the checked rows 1 and 3 can be deleted.
        App.click(screen.activity, R.id.ls_btn7);
        App.row(screen.activity, 1).setChecked(true);
        App.row(screen.activity, 3).setChecked(true);
        App.click(screen.activity, R.id.ls_btn6);
        App.press(AlertDialog.BUTTON_POSITIVE);
        App.click(screen.activity, R.id.ls_btn1);
        screen.returnTo(activity);
        assertEquals(2, layers.getLayersNumber());
        // The two surviving layers keep their relative order in the draw order.
        assertArrayEquals(new byte[] {0, 1}, layers.getLayersDrawOrder());
        layers.flushLayers();
        Bundle settings = new Bundle();
        settings.putString("ActiveLayer", "1");
        settings.putString("Visibility", "3");
        settings.putByteArray("DrawOrder", layers.getLayersDrawOrder());
        layers.applySettings(settings, false);
        // The new layer 1 holds the line at row 60, which was old layer 2's. Rows 40 and 80 are
        // empty, so no removed layer's stroke took its place.
        assertEquals(Color.BLUE, layers.getActiveLayer().getPixel(120, 60));
        assertEquals(0, layers.getActiveLayer().getPixel(120, 40));
        assertEquals(0, layers.getActiveLayer().getPixel(120, 80));
    }
}
