/*
 * Robolectric tests for the animation tools of CalsaNo, driven only through App's helpers: a test
 * clicks toolbar buttons, presses dialog buttons and idles the main looper, then reads toolbar
 * visibility, the frame counter text and LayersManager state. The private helpers build on each
 * other. animating starts the app with two layers in animation mode, and framed then runs the
 * wizard, which here yields two frames, each showing one layer. Every press acts on the dialog
 * shown last, so the order of presses follows the order in which the dialogs open. The assertions
 * treat getLayersVisibility as one bit per layer: "1" is layer 0, "2" is layer 1, "3" is both and
 * "4" is layer 2.
 */
package com.calsano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The animation tools. */
@RunWith(RobolectricTestRunner.class)
public class AnimationTest {

    /**
     * Reads the frame counter as a plain string, so tests compare it with "No frames" or "Frame
     * i/n".
     */
    private static String frameText(CalsaNo activity) {
        return ((TextView) activity.findViewById(R.id.framenumber_text)).getText().toString();
    }

    /** Two layers, in animation mode. */
    private static CalsaNo animating() {
        // start has already closed the new-features dialog, so App.dialog() later finds only this
        // test's dialogs.
        CalsaNo activity = App.start();
        // The new layer goes on top and layer 0 stays active, giving the two layers the wizard
        // turns into two frames.
        App.addLayer(activity);
        App.click(activity, R.id.animationtools_button);
        return activity;
    }

    /** The wizard's frames, one a layer, without playing them. */
    private static void wizard() {
        // Accepts the wizard dialog; with frames already present, this press answers the deletion
        // question instead.
        App.press(AlertDialog.BUTTON_POSITIVE);
        // Declines the "Play the animation?" prompt that follows, so playback never starts.
        App.press(AlertDialog.BUTTON_NEGATIVE);
    }

    /** Two layers in animation mode, with the wizard's two frames. */
    private static CalsaNo framed() {
        CalsaNo activity = animating();
        App.click(activity, R.id.animationwizard_button);
        wizard();
        return activity;
    }

    @Test
    public void enterAndLeaveAnimationModeKeepsThePictureSettings() {
        // The picture's own settings before animation mode are two layers, both visible, with
        // layer 0 active.
        CalsaNo activity = App.start();
        App.addLayer(activity);
        LayersManager layers = App.layers(activity);
        App.click(activity, R.id.animationtools_button);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.animationToolBar).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.mainToolBar).getVisibility());
        assertTrue(App.view(activity).animationMode);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.framenumber_text).getVisibility());
        assertEquals("No frames", frameText(activity));
        App.click(activity, R.id.animationwizard_button);
        wizard();
        // The wizard leaves frame 1 showing, and that frame shows only layer 0.
        assertEquals("1", layers.getLayersVisibility());

        App.click(activity, R.id.exitanimationtools_button);
        assertFalse(App.view(activity).animationMode);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mainToolBar).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.framenumber_text).getVisibility());
        // Leaving animation mode restores the picture's own visibility ("3", both layers) and
        // active layer, not those of the frame last shown.
        assertEquals("3", layers.getLayersVisibility());
        assertEquals(0, layers.getActiveLayerIndex());
    }

    @Test
    public void newFrameFirstDirectlyThenFromTheMenu() {
        CalsaNo activity = animating();
        LayersManager layers = App.layers(activity);
        // With no frames, the first click adds a frame at once, without a menu, and marks the
        // picture unsaved.
        App.click(activity, R.id.newframe_button);
        assertEquals("Frame 1/1", frameText(activity));
        assertFalse(layers.isSaved());
        // Expected counter after each menu item in turn, starting from 1/1. The totals go 2, 2, 3,
        // 4, so item 1 adds no frame here while items 0, 2 and 3 each add one, and only item 3
        // moves the position, to 3.
        String[] shown = {"Frame 2/2", "Frame 2/2", "Frame 2/3", "Frame 3/4"};
        for (int item = 0; item < 4; item++) {
            App.click(activity, R.id.newframe_button);
            // Once frames exist, every click opens a list dialog with four items.
            assertEquals(4, shadowOf(App.dialog()).getItems().length);
            shadowOf(App.dialog()).clickOnItem(item);
            // clickOnItem does not idle the looper the way App.click does, so work posted by the
            // choice runs only here.
            App.idle();
            assertEquals(shown[item], frameText(activity));
        }
        assertEquals(4, layers.getFramesNumber());
    }

    @Test
    public void editFrameBringsItsLayersToTheMainToolbar() {
        CalsaNo activity = framed();
        LayersManager layers = App.layers(activity);
        // The wizard leaves frame 1 showing, so this moves to frame 2, the one showing layer 1.
        App.click(activity, R.id.lastframe_button);
        App.click(activity, R.id.editframe_button);
        App.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mainToolBar).getVisibility());
        assertFalse(App.view(activity).animationMode);
        // Unlike the exit button, editing keeps the frame's settings: only layer 1 visible, and
        // layer 1 active.
        assertEquals("2", layers.getLayersVisibility());
        assertEquals(1, layers.getActiveLayerIndex());
    }

    @Test
    public void deleteFrame() {
        CalsaNo activity = framed();
        App.click(activity, R.id.lastframe_button);
        App.click(activity, R.id.deleteframe_button);
        App.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, App.layers(activity).getFramesNumber());
        assertEquals("Frame 1/1", frameText(activity));
        // The counter shows 1/1, so the one frame left is the current one, and it is deleted next.
        App.click(activity, R.id.deleteframe_button);
        App.press(AlertDialog.BUTTON_POSITIVE);
        // Deleting the only frame brings the counter back to its empty text.
        assertEquals("No frames", frameText(activity));
    }

    @Test
    public void firstPreviousNextLastShowTheFrameAndItsNumber() {
        CalsaNo activity = framed();
        LayersManager layers = App.layers(activity);
        App.click(activity, R.id.lastframe_button);
        assertEquals("Frame 2/2", frameText(activity));
        assertEquals("2", layers.getLayersVisibility());
        App.click(activity, R.id.prevframe_button);
        assertEquals("Frame 1/2", frameText(activity));
        assertEquals("1", layers.getLayersVisibility());
        // Previous does not go below frame 1; the counter stays at 1/2.
        App.click(activity, R.id.prevframe_button);
        assertEquals("Frame 1/2", frameText(activity));
        App.click(activity, R.id.nextframe_button);
        App.click(activity, R.id.nextframe_button);
        // From 1/2 the first Next reaches 2/2, and the second wraps around to 1/2, whereas
        // Previous stopped at frame 1.
        assertEquals("Frame 1/2", frameText(activity));
        // This Next reaches 2/2 again, so the Frame 1/2 read below comes from First.
        App.click(activity, R.id.nextframe_button);
        App.click(activity, R.id.firstframe_button);
        assertEquals("Frame 1/2", frameText(activity));
    }

    @Test
    public void playAndPauseAtTheSetFps() {
        CalsaNo activity = framed();
        LayersManager layers = App.layers(activity);
        // Playing disables frame editing and GIF creation, checked on the new-frame and create-GIF
        // buttons.
        App.click(activity, R.id.playpause_button);
        assertTrue(layers.getPlayMode());
        assertFalse(activity.findViewById(R.id.newframe_button).isEnabled());
        assertFalse(activity.findViewById(R.id.creategif_button).isEnabled());
        // One frame period is 1000 / fps milliseconds, for example 125 ms at 8 fps, and idling
        // that long advances exactly one frame.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000 / layers.getFpsValue()));
        assertEquals("Frame 2/2", frameText(activity));
        // A second period moves on from frame 2 of 2 back to frame 1, so playback loops.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000 / layers.getFpsValue()));
        assertEquals("Frame 1/2", frameText(activity));
        App.click(activity, R.id.playpause_button);
        assertFalse(layers.getPlayMode());
        assertTrue(activity.findViewById(R.id.newframe_button).isEnabled());
        // A full second of idling after the pause leaves the frame where it was, so the pause
        // stops the stepping.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("Frame 1/2", frameText(activity));
    }

    @Test
    public void setFpsDialogWithinOneToTwentyFour() {
        CalsaNo activity = animating();
        LayersManager layers = App.layers(activity);
        App.click(activity, R.id.settime_button);
        TextView value = (TextView) App.dialog().findViewById(R.id.setfps_textview);
        assertEquals(String.valueOf(layers.getFpsValue()), value.getText().toString());
        // Thirty presses go past the upper limit, and the value stops at 24 instead.
        for (int i = 0; i < 30; i++) {
            App.dialog().findViewById(R.id.fpsinc_button).performClick();
        }
        assertEquals("24", value.getText().toString());
        App.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(24, layers.getFpsValue());
        // Accepting a changed rate marks the picture unsaved.
        assertFalse(layers.isSaved());
        App.click(activity, R.id.settime_button);
        // A new dialog opens here, which is why the text view is looked up again below rather than
        // reusing value.
        for (int i = 0; i < 30; i++) {
            App.dialog().findViewById(R.id.fpsdec_button).performClick();
        }
        // Thirty decrements stop at the lower limit of 1.
        assertEquals("1", ((TextView) App.dialog().findViewById(R.id.setfps_textview)).getText().toString());
        App.press(AlertDialog.BUTTON_NEGATIVE);
        // Cancelling leaves the rate at 24, even though the dialog showed 1.
        assertEquals(24, layers.getFpsValue());
    }

    @Test
    public void wizardMakesAFrameALayerAndOffersToPlay() {
        CalsaNo activity = animating();
        LayersManager layers = App.layers(activity);
        App.click(activity, R.id.animationwizard_button);
        assertEquals("Animation wizard", App.title());
        // With two layers, accepting the wizard makes two frames, one per layer.
        App.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(2, layers.getFramesNumber());
        assertEquals("Play the animation?", App.title());
        App.press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(layers.getPlayMode());
        // Pauses playback before the wizard is opened again.
        App.click(activity, R.id.playpause_button);

        // With frames, it asks to delete them first.
        App.click(activity, R.id.animationwizard_button);
        // With frames present, the wizard first asks to delete them.
        assertEquals("All frames will be deleted first. Go on?", String.valueOf(shadowOf(App.dialog()).getMessage()));
        wizard();
        // The old frames are replaced rather than added to: the count is two again and the counter
        // is back at frame 1.
        assertEquals(2, layers.getFramesNumber());
        assertEquals("Frame 1/2", frameText(activity));
    }

    @Test
    public void createGifOpensTheFileMenuAtTheConvertEntries() {
        CalsaNo activity = animating();
        App.click(activity, R.id.creategif_button);
        FilePreferences menu = App.child(activity, FilePreferences.class).activity;
        // Position 7 of the root adapter is the nested screen of convert entries, so this index
        // follows the order of the file menu's entries.
        PreferenceScreen convert = (PreferenceScreen) menu.getPreferenceScreen().getRootAdapter().getItem(7);
        assertTrue(convert.getDialog().isShowing());
        // The screen opened already, with convert_togif as its fourth entry.
        assertEquals(menu.findPreference("convert_togif"), convert.getPreference(3));
        App.choose(menu, "convert_togif");
        // The browser opened for the GIF gets its title from this "title" extra.
        assertEquals("Frames to animated GIF",
                shadowOf(menu).getNextStartedActivityForResult().intent.getStringExtra("title"));
    }

    @Test
    public void framesIndexAfterDeletesAndLayersKeptValidWhenLayersChange() {
        CalsaNo activity = App.start();
        LayersManager layers = App.layers(activity);
        // Three layers, so the wizard makes three frames, frame n showing layer n - 1.
        App.addLayer(activity);
        App.addLayer(activity);
        App.click(activity, R.id.animationtools_button);
        App.click(activity, R.id.animationwizard_button);
        wizard();
        App.click(activity, R.id.nextframe_button);
        // Deletes frame 2, the one showing layer 1. The frames left show layer 0 and layer 2, and
        // the counter stays on the second of them ("4").
        App.click(activity, R.id.deleteframe_button);
        App.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Frame 2/2", frameText(activity));
        assertEquals("4", layers.getLayersVisibility());
        App.click(activity, R.id.exitanimationtools_button);

        // Layer 1 is deleted and one is added: the frames lose the one and hide the other.
        App.Child<LayersSettings> screen = App.layersScreen(activity);
        // Rows are counted from 0; row 1 selects layer 1 for ls_btn6 and its confirmation.
        App.row(screen.activity, 1).setChecked(true);
        App.click(screen.activity, R.id.ls_btn6);
        App.press(AlertDialog.BUTTON_POSITIVE);
        // Adds a new layer, the third, at index 2.
        App.click(screen.activity, R.id.ls_btn2);
        App.click(screen.activity, R.id.ls_btn1);
        screen.returnTo(activity);
        assertEquals(3, layers.getLayersNumber());
        App.click(activity, R.id.animationtools_button);
        App.click(activity, R.id.firstframe_button);
        // Frame 1 still shows only layer 0.
        assertEquals("1", layers.getLayersVisibility());
        App.click(activity, R.id.nextframe_button);
        // The frame that showed layer 2 now shows "2" with active layer 1: it follows its layer
        // down one index after the deletion, and the newly added layer stays hidden in it.
        assertEquals("2", layers.getLayersVisibility());
        assertEquals(1, layers.getActiveLayerIndex());
        // The new layer sits at position 2 of the draw order, on top of the other two.
        assertEquals(2, layers.getLayersDrawOrder()[2]);
    }
}
