/*
 * Robolectric tests for the file menu (FilePreferences), the file browser (FileBrowser) and the
 * file work they hand back to CalsaNo. A typical path opens the menu with App.fileMenu and clicks
 * an entry with App.choose. Where a name is needed, App.browse answers the browser, after which
 * menu.returnTo passes the result to CalsaNo, and App.finishFileOperation waits for the work to
 * end. The waiting must come after returnTo, because the work starts only once CalsaNo gets the
 * menu's result. Results are checked on LayersManager, on files under App.home(), on toasts and on
 * the titles or messages of the dialog shown last.
 */
package com.calsano;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.Menu;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/** The file menu, the file browser and the file work they hand to CalsaNo. */
@RunWith(RobolectricTestRunner.class)
public class FileMenuTest {

    /**
     * Fills the size fields of the dialog shown last and presses OK, so it must be called while
     * the new-picture dialog is on top.
     */
    private static void setSize(String width, String height) {
        ((EditText) App.dialog().findViewById(R.id.newblankpic_width)).setText(width);
        ((EditText) App.dialog().findViewById(R.id.newblankpic_height)).setText(height);
        // OK either makes the picture or opens an error dialog, which the caller checks by its
        // title.
        App.press(AlertDialog.BUTTON_POSITIVE);
    }

    /** A JPG (or GIF's first frame) the app wrote. */
    private static Bitmap jpg(String name) {
        // BitmapFactory decodes only the first frame of a GIF, so that is the frame GIF checks
        // compare.
        return BitmapFactory.decodeFile(App.file(name).getPath());
    }

    /**
     * Compares red, green and blue each within a margin of 39, ignoring alpha, so JPEG loss still
     * passes; for example, a red of 230 matches 255 but 215 does not.
     */
    private static boolean near(int color, int pixel) {
        return Math.abs(Color.red(color) - Color.red(pixel)) < 40 && Math.abs(Color.green(color) - Color.green(pixel)) < 40
                && Math.abs(Color.blue(color) - Color.blue(pixel)) < 40;
    }

    @Test
    public void newBlankPictureRefusesWrongSizesThenMakesIt() throws Exception {
        CalsaNo activity = App.start();
        App.Child<FilePreferences> menu = App.fileMenu(activity);
        App.choose(menu.activity, "blank_picture");
        assertEquals("New blank picture", App.title());
        assertEquals(String.valueOf(activity.defaultPicWidth),
                ((EditText) App.dialog().findViewById(R.id.newblankpic_width)).getText().toString());
        // Each case is width, height and the expected error: empty, zero or overlong values give
        // "Wrong size", while 2000 × 1000 has sides the size check accepts yet is refused as too
        // large.
        String[][] wrong = {{"", "80", "Wrong size"}, {"0", "80", "Wrong size"}, {"10001", "80", "Wrong size"},
                {"80", "1234567", "Wrong size"}, {"2000", "1000", "Picture too large"}};
        for (String[] size : wrong) {
            setSize(size[0], size[1]);
            assertEquals(size[2], App.title());
            // OK on an error dialog brings the size dialog back, so the loop can try the next case
            // on it.
            App.press(AlertDialog.BUTTON_POSITIVE);
            assertEquals("New blank picture", App.title());
        }
        setSize("100", "80");
        menu.returnTo(activity);
        App.finishFileOperation(activity);
        LayersManager layers = App.layers(activity);
        assertEquals(100, layers.getBitmapWidth());
        assertEquals(80, layers.getBitmapHeight());
        // A new blank picture starts out counted as saved.
        assertTrue(layers.isSaved());
    }

    @Test
    public void newBlankPictureAsksToSaveAnUnsavedOne() throws Exception {
        CalsaNo activity = App.start();
        LayersManager layers = App.layers(activity);
        App.line(activity, Color.BLUE, 60);
        App.Child<FilePreferences> menu = App.fileMenu(activity);
        App.choose(menu.activity, "blank_picture");
        // The blue line left the picture unsaved, so the menu asks before replacing it.
        assertEquals("Picture not saved", App.title());
        App.press(AlertDialog.BUTTON_NEGATIVE);
        // The negative answer drops the command altogether, with no size dialog.
        assertFalse(App.dialog().isShowing());
        App.choose(menu.activity, "blank_picture");
        // The neutral answer skips saving and goes straight to the size dialog, which is then
        // cancelled.
        App.press(AlertDialog.BUTTON_NEUTRAL);
        assertEquals("New blank picture", App.title());
        App.press(AlertDialog.BUTTON_NEGATIVE);

        // Yes: the picture has no file yet, so Save as comes first. Asked from animation mode,
        // it saves the picture's own layer settings, not the frame's.
        App.addLayer(activity);
        App.click(activity, R.id.animationtools_button);
        App.click(activity, R.id.animationwizard_button);
        App.press(AlertDialog.BUTTON_POSITIVE);
        App.press(AlertDialog.BUTTON_NEGATIVE);
        // The first options-menu item opens the file menu; the test then takes the menu as a child
        // of the activity.
        shadowOf(activity).clickMenuItem(Menu.FIRST);
        menu = App.child(activity, FilePreferences.class);
        App.choose(menu.activity, "blank_picture");
        // The positive answer saves first, and with no file yet that goes through the browser
        // before the size dialog.
        App.press(AlertDialog.BUTTON_POSITIVE);
        App.browse(menu, "before");
        setSize("50", "40");
        menu.returnTo(activity);
        App.finishFileOperation(activity);
        // The save adds the .pbx extension to the name given in the browser.
        assertTrue(App.file("before.pbx").exists());
        assertEquals(50, layers.getBitmapWidth());
        // The new picture's active layer has no painted pixel.
        assertEquals(0, App.painted(layers.getActiveLayer()));
        App.fileCommand(activity, "open_picture", "before");
        // The saved file restores both layers visible ("3"), not the "1" of the wizard frame that
        // was showing when the save was made.
        assertEquals("3", layers.getLayersVisibility());
    }

    @Test
    public void saveAndSaveAsWithOverwritePrompt() throws Exception {
        CalsaNo activity = App.start();
        LayersManager layers = App.layers(activity);
        App.line(activity, Color.BLUE, 60);
        App.Child<FilePreferences> menu = App.fileMenu(activity);
        App.choose(menu.activity, "save_picture");
        // A first Save on a picture with no file asks the browser for a name.
        App.browse(menu, "First");
        menu.returnTo(activity);
        App.finishFileOperation(activity);
        assertTrue(App.file("First.pbx").exists());
        assertTrue(layers.isSaved());
        // isSavedFirstTime becomes true once the picture has a file of its own.
        assertTrue(layers.isSavedFirstTime());
        assertEquals("Picture saved", ShadowToast.getTextOfLatestToast());

        // Once it has a file, Save goes there at once.
        App.line(activity, Color.RED, 100);
        long before = App.file("First.pbx").length();
        menu = App.fileMenu(activity);
        App.choose(menu.activity, "save_picture");
        // With a file already known, Save starts no browser and writes straight to that file.
        assertNull(shadowOf(menu.activity).getNextStartedActivityForResult());
        menu.returnTo(activity);
        App.finishFileOperation(activity);
        assertTrue(layers.isSaved());
        // The red line changes the file, so a different length shows it was rewritten.
        assertTrue(App.file("First.pbx").length() != before);

        App.line(activity, Color.GREEN, 140);
        menu = App.fileMenu(activity);
        App.choose(menu.activity, "saveas_picture");
        App.browse(menu, "First");
        // Save as to an existing name asks first, and the positive answer overwrites the file.
        assertEquals("File exists", App.title());
        App.press(AlertDialog.BUTTON_POSITIVE);
        menu.returnTo(activity);
        App.finishFileOperation(activity);
        assertTrue(layers.isSaved());
    }

    @Test
    public void fileNamesWithOtherCharactersAreRefused() {
        CalsaNo activity = App.start();
        App.Child<FilePreferences> menu = App.fileMenu(activity);
        App.choose(menu.activity, "saveas_picture");
        // A space in the name is refused.
        App.browse(menu, "my picture");
        assertEquals("Wrong file name", App.title());
        App.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(FileBrowser.class.getName(),
                shadowOf(menu.activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // This result is fed straight to the menu, bypassing the browser, with a plain file name
        // in a folder whose name holds a dot; that is refused too.
        Intent folder = new Intent().putExtra("foldername", App.home() + "a.b/").putExtra("filename", "name");
        shadowOf(menu.activity).callOnActivityResult(501, Activity.RESULT_OK, folder);
        App.idle();
        assertEquals("Wrong file name", App.title());
    }

    @Test
    public void openReadsASavedPictureAndReportsAMissingName() throws Exception {
        CalsaNo activity = App.start();
        LayersManager layers = App.layers(activity);
        App.line(activity, Color.BLUE, 60);
        App.fileCommand(activity, "saveas_picture", "MyPic");
        App.line(activity, Color.RED, 120);
        App.Child<FilePreferences> menu = App.fileMenu(activity);
        App.choose(menu.activity, "open_picture");
        // The red line made the picture unsaved, and the neutral answer opens without saving it.
        App.press(AlertDialog.BUTTON_NEUTRAL);
        // A name with no file behind it gives the same error as a bad name.
        App.browse(menu, "nothing");
        assertEquals("Wrong file name", App.title());
        App.press(AlertDialog.BUTTON_POSITIVE);
        App.browse(menu, "MyPic");
        menu.returnTo(activity);
        App.finishFileOperation(activity);
        // The blue line at y 60 is back and the red one at y 120 is gone, so the saved state was
        // read in.
        assertEquals(Color.BLUE, layers.getActiveLayer().getPixel(120, 60));
        assertEquals(0, layers.getActiveLayer().getPixel(120, 120));
        assertTrue(layers.isSaved());
        // The picture's file name is kept without its .pbx extension.
        assertEquals("MyPic", layers.getSaveFileName());
    }

    @Test
    public void pictureFileReadsBackAllThePictureIs() throws Exception {
        CalsaNo activity = App.start();
        PencilBoxView view = App.view(activity);
        LayersManager layers = view.Layers;
        App.line(activity, Color.BLUE, 60);
        App.addLayer(activity);
        App.Child<LayersSettings> screen = App.layersScreen(activity);
        App.row(screen.activity, 1).setChecked(true);
        // Makes layer 1 active, as App.setActive does.
        App.click(screen.activity, R.id.ls_btn7);
        App.row(screen.activity, 1).setChecked(true);
        // With row 1 checked, ls_btn4 sets what the test later reads back as draw order {1, 0}.
        App.click(screen.activity, R.id.ls_btn4);
        App.click(screen.activity, R.id.ls_btn1);
        screen.returnTo(activity);
        App.line(activity, Color.RED, 64);
        // The palette, background and frame rate are set directly, so only the file can bring them
        // back after the blank picture replaces them.
        layers.paletteColors[3] = 0xFF123456;
        activity.backgroundColor = Color.YELLOW;
        layers.setFpsValue(7);
        App.click(activity, R.id.animationtools_button);
        // Adds one frame, which the file has to keep as well.
        App.click(activity, R.id.newframe_button);
        App.click(activity, R.id.exitanimationtools_button);
        // A new picture brings the pan within it, as a pan does; then the views compare alike.
        view.checkYShift();
        // Takes the screen before saving, to compare with the one after reopening.
        Bitmap shown = App.screen(view);
        App.fileCommand(activity, "saveas_picture", "whole");

        App.Child<FilePreferences> menu = App.fileMenu(activity);
        App.choose(menu.activity, "blank_picture");
        setSize("30", "30");
        menu.returnTo(activity);
        App.finishFileOperation(activity);
        // Resets the background, so restoring yellow has to come from the file.
        activity.backgroundColor = Color.WHITE;
        App.fileCommand(activity, "open_picture", "whole");

        // sameAs compares every pixel, so layers, draw order, visibility, background and pan must
        // all come back alike.
        assertTrue(shown.sameAs(App.screen(view)));
        assertEquals(2, layers.getLayersNumber());
        assertEquals(1, layers.getActiveLayerIndex());
        assertEquals("3", layers.getLayersVisibility());
        // The checked draw order is {1, 0}.
        assertArrayEquals(new byte[] {1, 0}, layers.getLayersDrawOrder());
        assertEquals(0xFF123456, layers.paletteColors[3]);
        assertEquals(Color.YELLOW, activity.backgroundColor);
        assertEquals(7, layers.getFpsValue());
        assertEquals(1, layers.getFramesNumber());
        assertEquals(Color.RED, layers.getActiveLayer().getPixel(120, 64));
    }

    @Test
    public void pictureFromAJpgFile() throws Exception {
        CalsaNo activity = App.start();
        LayersManager layers = App.layers(activity);
        Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        // Writes a 40 × 30 red JPEG into the app's folder.
        FileOutputStream out = new FileOutputStream(App.file("PHOTO.JPG"));
        photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
        out.close();
        App.Child<FilePreferences> menu = App.fileMenu(activity);
        App.choose(menu.activity, "file_picture");
        App.Child<FileBrowser> browser = App.child(menu.activity, FileBrowser.class);
        ListView list = (ListView) ((LinearLayout) browser.activity.findViewById(R.id.folderviewscontainer)).getChildAt(0);
        // Finds the file's row in the folder list by its name.
        int row = ((FolderAdapter) list.getAdapter()).getItemPosition("PHOTO.JPG");
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        // Picking a JPG keeps its full name with its extension, unlike picking a .pbx file.
        assertEquals("PHOTO.JPG", ((EditText) browser.activity.findViewById(R.id.savefilename)).getText().toString());
        App.click(browser.activity, R.id.fbrowser_ok_btn);
        browser.returnTo(menu.activity);
        menu.returnTo(activity);
        App.finishFileOperation(activity);
        assertEquals(40, layers.getBitmapWidth());
        assertEquals(30, layers.getBitmapHeight());
        assertTrue(near(Color.RED, layers.getActiveLayer().getPixel(20, 15)));
        // A picture made from a JPG is neither saved nor saved first time, as it has no .pbx file.
        assertFalse(layers.isSaved());
        assertFalse(layers.isSavedFirstTime());
    }

    @Test
    public void pictureFromAFileTooLargeIsRefused() throws Exception {
        CalsaNo activity = App.start();
        LayersManager layers = App.layers(activity);
        FileOutputStream out = new FileOutputStream(App.file("big.jpg"));
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 95, out);
        out.close();
        // 40 × 30 is 1200 pixels, above this limit of 1000, so the picture is refused.
        activity.maxPixelsAmount = 1000;
        App.Child<FilePreferences> menu = App.fileMenu(activity);
        App.choose(menu.activity, "file_picture");
        App.browse(menu, "big.jpg");
        menu.returnTo(activity);
        App.finishFileOperation(activity);
        // Refusal shows a toast and leaves the old picture as it was: default width and still
        // saved.
        assertEquals("The picture could not be made", ShadowToast.getTextOfLatestToast());
        assertEquals(activity.defaultPicWidth, layers.getBitmapWidth());
        assertTrue(layers.isSaved());
    }

    @Test
    public void pictureInfo() throws Exception {
        CalsaNo activity = App.start();
        App.fileCommand(activity, "saveas_picture", "info");
        App.Child<FilePreferences> menu = App.fileMenu(activity);
        App.choose(menu.activity, "picture_info");
        // Returning the menu opens the info dialog on CalsaNo, and there is no file work to wait
        // for.
        menu.returnTo(activity);
        assertEquals("Picture info", App.title());
        assertEquals("File name: info", ((TextView) App.dialog().findViewById(R.id.filename_info)).getText().toString());
        assertEquals("Folder: " + App.home(), ((TextView) App.dialog().findViewById(R.id.filepath_info)).getText().toString());
        assertEquals("Width: " + activity.defaultPicWidth, ((TextView) App.dialog().findViewById(R.id.width_info)).getText().toString());
        assertEquals("Layers: 1", ((TextView) App.dialog().findViewById(R.id.layersnumber_info)).getText().toString());
        // The expected label has two spaces after the colon, as the dialog writes it.
        assertEquals("Layer limit:  " + App.layers(activity).getMaxLayersAmount(),
                ((TextView) App.dialog().findViewById(R.id.maxlayersnumber_info)).getText().toString());
    }

    @Test
    public void visibleLayersToOneJpg() throws Exception {
        CalsaNo activity = App.start();
        App.line(activity, Color.BLUE, 60);
        App.addLayer(activity);
        App.setActive(activity, 1);
        App.line(activity, Color.RED, 120);
        App.Child<LayersSettings> screen = App.layersScreen(activity);
        App.row(screen.activity, 0).setChecked(true);
        // With row 0 checked, ls_btn3 leaves layer 0 out of the visible layers, as the JPG below
        // shows.
        App.click(screen.activity, R.id.ls_btn3);
        App.click(screen.activity, R.id.ls_btn1);
        screen.returnTo(activity);

        App.Child<FilePreferences> menu = App.fileMenu(activity);
        App.choose(menu.activity, "convert_visiblelayers");
        App.browse(menu, "visible");
        menu.returnTo(activity);
        App.finishFileOperation(activity);
        assertEquals("Visible layers converted", ShadowToast.getTextOfLatestToast());
        Bitmap image = jpg("visible.jpg");
        assertTrue(near(Color.RED, image.getPixel(120, 120)));
        // Layer 0's blue line is absent, and the pixel there is near white.
        assertTrue(near(Color.WHITE, image.getPixel(120, 60)));
    }

    @Test
    public void allLayersToNumberedJpgs() throws Exception {
        CalsaNo activity = App.start();
        App.line(activity, Color.BLUE, 60);
        App.addLayer(activity);
        App.Child<FilePreferences> menu = App.fileMenu(activity);
        // This entry asks for no name and writes one JPG per layer, numbered from 01 with two
        // digits.
        App.choose(menu.activity, "convert_alllayers");
        menu.returnTo(activity);
        App.finishFileOperation(activity);
        assertEquals("All layers converted", ShadowToast.getTextOfLatestToast());
        assertTrue(near(Color.BLUE, jpg("picture_layer01.jpg").getPixel(120, 60)));
        // The second file is layer 1, which has no line, so the pixel is near white.
        assertTrue(near(Color.WHITE, jpg("picture_layer02.jpg").getPixel(120, 60)));
    }

    /** Two layers, a line on each, and the wizard's two frames, one showing each layer. */
    private static CalsaNo withWizardFrames() {
        // A fresh activity: frame 1 shows layer 0 with the blue line at y 60, and frame 2 shows
        // layer 1, which is empty.
        CalsaNo activity = App.start();
        App.line(activity, Color.BLUE, 60);
        App.addLayer(activity);
        App.click(activity, R.id.animationtools_button);
        App.click(activity, R.id.animationwizard_button);
        App.press(AlertDialog.BUTTON_POSITIVE);
        App.press(AlertDialog.BUTTON_NEGATIVE);
        return activity;
    }

    @Test
    public void allFramesToNumberedJpgsOrTheOutOfFramesMessage() throws Exception {
        CalsaNo activity = App.start();
        App.Child<FilePreferences> menu = App.fileMenu(activity);
        // With no frames, the entry shows a "No frames" dialog instead of starting work.
        App.choose(menu.activity, "convert_allframes");
        menu.returnTo(activity);
        assertEquals("No frames", App.title());

        activity = withWizardFrames();
        // The file menu is opened from the first options-menu item, as in animation mode, and
        // taken as a child of the new activity.
        shadowOf(activity).clickMenuItem(Menu.FIRST);
        menu = App.child(activity, FilePreferences.class);
        App.choose(menu.activity, "convert_allframes");
        menu.returnTo(activity);
        App.finishFileOperation(activity);
        assertEquals("All frames converted", ShadowToast.getTextOfLatestToast());
        assertTrue(near(Color.BLUE, jpg("picture_frame01.jpg").getPixel(120, 60)));
        assertTrue(near(Color.WHITE, jpg("picture_frame02.jpg").getPixel(120, 60)));
    }

    @Test
    public void framesToAnimatedGifOrTheOutOfFramesMessage() throws Exception {
        CalsaNo activity = App.start();
        App.Child<FilePreferences> menu = App.fileMenu(activity);
        App.choose(menu.activity, "convert_togif");
        // Even after a name is given, having no frames still ends in the "No frames" dialog.
        App.browse(menu, "anim");
        menu.returnTo(activity);
        assertEquals("No frames", App.title());

        activity = withWizardFrames();
        shadowOf(activity).clickMenuItem(Menu.FIRST);
        menu = App.child(activity, FilePreferences.class);
        App.choose(menu.activity, "convert_togif");
        App.browse(menu, "anim");
        menu.returnTo(activity);
        App.finishFileOperation(activity);
        assertEquals("Animated GIF saved", ShadowToast.getTextOfLatestToast());
        // The file must start with the GIF89a header and hold a NETSCAPE2.0 application extension.
        byte[] gif = Files.readAllBytes(App.file("anim.gif").toPath());
        assertEquals("GIF89a", new String(gif, 0, 6, "US-ASCII"));
        assertTrue(new String(gif, "ISO-8859-1").contains("NETSCAPE2.0"));
        int frames = 0;
        // Counts Graphic Control Extensions: 0x21, then label 0xF9, then block size 4. Each one
        // belongs to a frame, and its low delay byte, in hundredths of a second, sits at offset 4.
        for (int i = 0; i + 5 < gif.length; i++) {
            if (gif[i] == 0x21 && (gif[i + 1] & 0xFF) == 0xF9 && gif[i + 2] == 4) {
                frames++;
                // The expected delay is 100 / fps; for example, 8 fps gives 12.
                assertEquals(100 / App.layers(activity).getFpsValue(), gif[i + 4] & 0xFF);
            }
        }
        // Two control blocks, one for each of the wizard's frames.
        assertEquals(2, frames);
        // The first frame shows layer 0's blue line.
        assertTrue(near(Color.BLUE, jpg("anim.gif").getPixel(120, 60)));
    }

    @Test
    public void fileBrowserListsFiltersEntersAndMakesFolders() throws Exception {
        CalsaNo activity = App.start();
        new File(App.home() + "b").mkdir();
        new File(App.home() + "A").mkdir();
        // y.txt has neither folder nor .pbx form, so it checks the list's filter.
        for (String name : new String[] {"x.pbx", "Z.PBX", "y.txt"}) {
            new File(App.home() + name).createNewFile();
        }
        App.Child<FilePreferences> menu = App.fileMenu(activity);
        App.choose(menu.activity, "save_picture");
        FileBrowser browser = App.child(menu.activity, FileBrowser.class).activity;
        LinearLayout container = (LinearLayout) browser.findViewById(R.id.folderviewscontainer);
        ListView list = (ListView) container.getChildAt(0);
        // Expected order: the parent entry, then folders, then .pbx files, each sorted regardless
        // of case; "settings" is already in the app's folder.
        String[] expected = {"..", "A", "b", "settings", "x.pbx", "Z.PBX"};
        assertEquals(expected.length, list.getAdapter().getCount());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], list.getAdapter().getItem(i));
            // The first four rows are folders.
            assertEquals(i < 4, ((FolderView) list.getAdapter().getView(i, null, list)).isFolder());
        }
        // Picking Z.PBX puts just "Z", without the extension, in the name field.
        list.performItemClick(list.getAdapter().getView(5, null, list), 5, 5);
        assertEquals("Z", ((EditText) browser.findViewById(R.id.savefilename)).getText().toString());

        // Row 1 is folder A, and the list is rebuilt for it.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertEquals("Folder: " + App.home() + "A/", ((TextView) browser.findViewById(R.id.foldername)).getText().toString());
        list = (ListView) container.getChildAt(0);
        // The empty folder lists only its parent entry.
        assertEquals(1, list.getAdapter().getCount());
        // The parent entry goes back to the app's folder.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals("Folder: " + App.home(), ((TextView) browser.findViewById(R.id.foldername)).getText().toString());

        // Each case is a folder name and what the browser reports: a new name, the same name
        // again, and a path under a folder that does not exist.
        String[][] folders = {{"made", "Folder created"}, {"made", "The folder exists already."},
                {"no/such", "The folder could not be created."}};
        for (String[] folder : folders) {
            // Resets both, so the latest dialog and the toast count reflect this attempt only.
            ShadowDialog.reset();
            ShadowToast.reset();
            // The first options-menu item of the browser opens the new-folder dialog.
            assertTrue(shadowOf(browser).clickMenuItem(Menu.FIRST));
            ((EditText) App.dialog().findViewById(R.id.newfodlername_value)).setText(folder[0]);
            App.press(AlertDialog.BUTTON_POSITIVE);
            // Success is reported by a toast and failure by a dialog message, so whichever
            // appeared is compared.
            String said = ShadowToast.shownToastCount() > 0 ? ShadowToast.getTextOfLatestToast()
                    : String.valueOf(shadowOf(App.dialog()).getMessage());
            assertEquals(folder[1], said);
        }
        list = (ListView) container.getChildAt(0);
        // The new folder shows up in the rebuilt list.
        assertTrue(((FolderAdapter) list.getAdapter()).getItemPosition("made") > 0);

        // Cancel sets RESULT_CANCELED.
        App.click(browser, R.id.fbrowser_cancel_btn);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(browser).getResultCode());
        ((EditText) browser.findViewById(R.id.savefilename)).setText("name");
        // OK with a name sets RESULT_OK.
        App.click(browser, R.id.fbrowser_ok_btn);
        assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
        // The folder comes back with a trailing slash, and the name as typed, in the extras the
        // menu reads.
        assertEquals(App.home(), shadowOf(browser).getResultIntent().getStringExtra("foldername"));
        assertEquals("name", shadowOf(browser).getResultIntent().getStringExtra("filename"));
    }
}
