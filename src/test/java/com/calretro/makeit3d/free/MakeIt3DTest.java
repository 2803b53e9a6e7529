/*
 * Drives the MakeIt3D activity under Robolectric through its pages: the main page, the gallery
 * page where a left and right picture are picked, and the adjust page with its preview, arrows,
 * settings dialog and save. Pictures, the click, pick and preview helpers and the temporary folder
 * all come from a MainActivityTest instance, so both activities are checked the same way.
 * adjustPage gives most tests their common start on the adjust page. Tests that change the static
 * MakeIt3D.mode3D set it back to 1, the type the settings test expects to find checked.
 */
package com.calretro.makeit3d.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** MakeIt3D started as itself; its ClickHandler does what MainActivity's listener does. */
@RunWith(RobolectricTestRunner.class)
public class MakeIt3DTest {

    final MainActivityTest pictures = new MainActivityTest();

    /**
     * The helper's folder is reused as this class's rule, so JUnit creates and deletes it around
     * each test here as well.
     */
    @Rule
    public TemporaryFolder folder = pictures.folder;

    /**
     * Set by adjustPage so a test can compare the preview against the decoded files.
     */
    Uri left;
    Uri right;

    /**
     * Makes two 120 x 80 pictures with different patterns, picks them as left and right on the
     * gallery page and confirms, leaving the activity on the adjust page.
     */
    MakeIt3D adjustPage() throws Exception {
        left = pictures.picture("l", 120, 80, pictures.bars);
        right = pictures.picture("r", 120, 80, pictures.waves);
        MakeIt3D activity = Robolectric.setupActivity(MakeIt3D.class);
        MainActivityTest.click(activity, R.id.btn_main_gal);
        MainActivityTest.pick(activity, R.id.iv_gal_l, left);
        MainActivityTest.pick(activity, R.id.iv_gal_r, right);
        MainActivityTest.click(activity, R.id.btn_gal_confirm);
        return activity;
    }

    @Test
    public void startShowsATalkLineThatATapChanges() {
        MakeIt3D activity = Robolectric.setupActivity(MakeIt3D.class);
        TextView talk = activity.findViewById(R.id.textView_Talk);
        String first = talk.getText().toString();
        assertFalse(first.isEmpty());
        // A tap may show the same line again, so this taps until the text differs, at most 20
        // times; the assertion fails only if it never changes.
        for (int i = 0; i < 20 && first.equals(talk.getText().toString()); i++) {
            MainActivityTest.click(activity, R.id.imageView_Talk);
        }
        assertNotEquals(first, talk.getText().toString());
    }

    @Test
    public void galleryPicksAndSwap() throws Exception {
        MakeIt3D activity = Robolectric.setupActivity(MakeIt3D.class);
        MainActivityTest.click(activity, R.id.btn_main_gal);
        MainActivityTest.pick(activity, R.id.iv_gal_l, pictures.picture("l", 120, 80, pictures.bars));
        MainActivityTest.pick(activity, R.id.iv_gal_r, pictures.picture("r", 60, 40, pictures.bars));
        assertEquals(120, MainActivityTest.shown(activity, R.id.iv_gal_l).getWidth());
        // The right picture is 60 wide, so after the swap the widths trade places: 60 on the left,
        // 120 on the right.
        MainActivityTest.click(activity, R.id.btn_gal_swap);
        assertEquals(60, MainActivityTest.shown(activity, R.id.iv_gal_l).getWidth());
        assertEquals(120, MainActivityTest.shown(activity, R.id.iv_gal_r).getWidth());
    }

    @Test
    public void confirmShowsThePreviewAndAnArrowShiftsIt() throws Exception {
        MakeIt3D activity = adjustPage();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.page_adjpic).getVisibility());
        MainActivityTest.assertPreview(activity, MainActivityTest.decoded(left), MainActivityTest.decoded(right), 0, 0);
        // Starting from offsets 0, 0, the three presses must move the preview to 10, 9.
        MainActivityTest.click(activity, R.id.iv_arrow_left);
        MainActivityTest.click(activity, R.id.iv_arrow_down_small);
        MainActivityTest.click(activity, R.id.iv_arrow_up);
        MainActivityTest.assertPreview(activity, MainActivityTest.decoded(left), MainActivityTest.decoded(right), 10, 9);
    }

    @Test
    public void settingsSelectsATypeAtOnceAndKeepsIt() throws Exception {
        MakeIt3D activity = adjustPage();
        MainActivityTest.click(activity, R.id.iv_setting);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        RadioGroup group = dialog.findViewById(R.id.speed_radiogroup);
        // mode3D starts at 1, so the first type is checked when the dialog opens.
        assertEquals(R.id.speed_radio1, group.getCheckedRadioButtonId());
        // A click on the fifth row's blank layout, not on its radio button, must check button 5
        // and set mode3D at once, with no dialog button pressed.
        dialog.findViewById(R.id.speed_dlg_blank_linear5).performClick();
        assertEquals(R.id.speed_radio5, group.getCheckedRadioButtonId());
        assertEquals(5, MakeIt3D.mode3D);
        // mode3D is set back to 1 before a new activity starts, so reading 5 afterwards shows that
        // the type stored on pause was restored, not left in the static field.
        activity.onPause();
        MakeIt3D.mode3D = 1;
        Robolectric.setupActivity(MakeIt3D.class);
        assertEquals(5, MakeIt3D.mode3D);
        MakeIt3D.mode3D = 1;
    }

    @Test
    public void saveWritesTheAnimatedGif() throws Exception {
        MakeIt3D activity = adjustPage();
        // mode3D is reset right after the save and before the assertions, so a failing assertion
        // cannot leave type 3 behind.
        MakeIt3D.mode3D = 3;
        File gif = MainActivityTest.save(activity);
        MakeIt3D.mode3D = 1;
        assertTrue(gif.getName().endsWith(".gif"));
        // The first six bytes of a GIF file are its signature, here the 89a version.
        assertEquals("GIF89a", new String(Files.readAllBytes(gif.toPath()), 0, 6, "US-ASCII"));
        // The temporary left JPEG must not remain beside the GIF after the save.
        assertFalse(new File(gif.getParentFile(), "MAKEIT3D_TEMP_L.jpg").exists());
    }

    @Test
    public void aSaveWithNoViewerAppDoesNotCrashAndGivesTheControlsBack() throws Exception {
        MakeIt3D activity = adjustPage();
        // With checkActivities on, starting an activity that no app handles throws, as on a device
        // without a viewer.
        shadowOf(activity.getApplication()).checkActivities(true);
        List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions on threads the save starts would not fail the test by themselves, so this
        // handler collects them for the assertion below.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        // Threads alive before the click; the loop below waits only on threads started since then,
        // each for at most 10 seconds.
        Set<Thread> running = Thread.getAllStackTraces().keySet();
        MainActivityTest.click(activity, R.id.btn_adjust_confirm);
        for (Thread worker : Thread.getAllStackTraces().keySet()) {
            if (!running.contains(worker)) {
                worker.join(10000);
            }
        }
        Thread.setDefaultUncaughtExceptionHandler(handler);
        assertEquals(new ArrayList<Throwable>(), crashes);
        // Exactly one file in the MakeIt3D folder shows the save still finished.
        assertEquals(1, new File(Environment.getExternalStorageDirectory(), "MakeIt3D").list().length);
        // Running queued main-thread work lets the dialog close and the arrows be enabled again
        // before they are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(activity.findViewById(R.id.iv_arrow_left).isEnabled());
    }

    @Test
    public void backGoesFromAdjustToGalleryToMain() throws Exception {
        // Each back press steps one page back, and the third, on the main page, finishes the
        // activity.
        MakeIt3D activity = adjustPage();
        activity.onBackPressed();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.page_selgal).getVisibility());
        activity.onBackPressed();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.page_main).getVisibility());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
