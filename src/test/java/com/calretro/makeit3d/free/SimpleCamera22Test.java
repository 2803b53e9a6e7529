/*
 * Runs the SimpleCamera22 camera screen under Robolectric with Device as the camera's shadow, so
 * the tests decide the picture sizes, the JPEG a shot returns, what a release forgets and whether
 * the preview display fails. open builds and resumes the activity and then calls the static
 * preview's surface callbacks by hand, as Robolectric gives no real surface. Tests that reopen the
 * screen first pause, stop and destroy it and then call surfaceDestroyed, the order the system
 * would use. The tests cover choosing a resolution through ResolutionList, preview sizing, flash,
 * autofocus, the overlay switch and the two-shot capture whose result MainActivity takes.
 */
package com.calretro.makeit3d.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SimpleCamera22Test.Device.class)
public class SimpleCamera22Test {

    /**
     * The camera device: it also offers two picture sizes outside the screen's bounds,
     * takePicture hands the JPEG bytes that the test made to the picture callback, a release
     * drops the flash mode, and while noDisplay is set the surface can't take the preview.
     */
    @Implements(Camera.class)
    public static class Device extends ShadowCamera {
        /**
         * Bytes the next takePicture hands over; a test sets them before pressing the shutter.
         */
        static byte[] jpeg;
        /**
         * Static, so it outlives a test; the test that sets it clears it in a finally block.
         */
        static boolean noDisplay;

        @Implementation
        @Override
        protected void setPreviewDisplay(SurfaceHolder holder) {
            if (noDisplay) {
                // The type argument lets the checked IOException leave this override, which
                // declares none.
                Device.<RuntimeException>raise(new IOException("no preview display"));
            }
            super.setPreviewDisplay(holder);
        }

        /** Throws the IOException that the real setPreviewDisplay declares. */
        @SuppressWarnings("unchecked")
        static <E extends Exception> void raise(Exception e) throws E {
            // The cast is erased at run time, so the same exception object is thrown while the
            // compiler treats it as the unchecked type the caller named.
            throw (E) e;
        }

        @Implementation
        @Override
        protected Camera.Parameters getParameters() {
            Camera.Parameters parameters = super.getParameters();
            // Five sizes in ascending order; the resolution test expects three list entries with
            // 800 x 600 last, so two of them must be left out.
            parameters.set("picture-size-values", "176x144,320x240,640x480,800x600,1280x1024");
            return parameters;
        }

        @Implementation
        @Override
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback picture) {
            // Calls only the final picture callback, at once and on the calling thread, skipping
            // the shutter and raw callbacks.
            picture.onPictureTaken(jpeg, null);
        }

        /** Opened again, the camera is back at its default flash mode. */
        @Implementation
        @Override
        protected void release() {
            // With the stored mode gone, a flash mode seen after the camera is reopened must have
            // been set again by the activity.
            getParameters().remove("flash-mode");
            super.release();
        }
    }

    /**
     * A 2 x 2 picture compressed at quality 90; tests check for a drawable 2 pixels wide to see
     * that these bytes reached a screen.
     */
    static byte[] jpeg(int color) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(new int[] { color, color, color, color }, 2, 2, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    @Before
    public void mount() {
        // Shots are written under external storage, so each test starts with it mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Opens the camera screen and drives its preview surface as the system would. */
    static ActivityController<SimpleCamera22> open() {
        ActivityController<SimpleCamera22> controller = Robolectric.buildActivity(SimpleCamera22.class).setup();
        // The preview is static and set by the new activity, so these calls reach the surface that
        // activity made; 640 x 480 is the size the preview is fitted to, while the odd-surface
        // test passes 480 x 800 instead.
        SimpleCamera22.preview.surfaceCreated(SimpleCamera22.preview.getHolder());
        SimpleCamera22.preview.surfaceChanged(SimpleCamera22.preview.getHolder(), 0, 640, 480);
        return controller;
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Runs work the click posted to the main thread before the test checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static int icon(Activity activity, int id) {
        // Compares drawables by the resource they were created from, so icon changes read as
        // resource ids.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void previewOffersSizesWithinTheBoundsAndAChosenSizeIsKept() {
        ActivityController<SimpleCamera22> controller = open();
        SimpleCamera22 camera = controller.get();
        assertTrue(SimpleCamera22.preview.previewing);
        assertEquals(View.VISIBLE, camera.findViewById(R.id.relative_cameracontrol).getVisibility());
        TextView size = camera.findViewById(R.id.resolution);
        assertEquals("320 x 240", size.getText().toString());
        click(camera, R.id.resolution);
        // The click starts ResolutionList; its intent is taken and the list built by hand, since
        // Robolectric doesn't launch started activities.
        Intent intent = shadowOf(camera).getNextStartedActivity();
        // The camera screen is paused before the list comes up, as the system would do.
        controller.pause();
        ResolutionList list = Robolectric.buildActivity(ResolutionList.class, intent).setup().get();
        // The list covers the camera screen, whose surface goes away with the camera.
        controller.stop();
        SimpleCamera22.preview.surfaceDestroyed(SimpleCamera22.preview.getHolder());
        ListView view = list.getListView();
        assertEquals(3, view.getCount());
        assertEquals("800 x 600", view.getItemAtPosition(2));
        // Choosing an item finishes the list; restart and resume then bring the camera screen
        // back, and surfaceCreated runs again as the surface returns.
        shadowOf(view).performItemClick(2);
        assertTrue(list.isFinishing());
        controller.restart().resume();
        SimpleCamera22.preview.surfaceCreated(SimpleCamera22.preview.getHolder());
        assertEquals("800 x 600", size.getText().toString());
        // The chosen size must reach the camera itself, not only the label.
        assertEquals(800, SimpleCamera22.preview.camera.getParameters().getPictureSize().width);
        // Destroying the screen and opening a new one shows the choice was stored, not just held
        // by the old activity.
        controller.pause().stop().destroy();
        SimpleCamera22.preview.surfaceDestroyed(SimpleCamera22.preview.getHolder());
        TextView again = open().get().findViewById(R.id.resolution);
        assertEquals("800 x 600", again.getText().toString());
    }

    @Test
    public void anOddSurfaceKeepsTheCameraAndAFailedDisplayLeavesItClosed() {
        // No preview size is near 480 x 800's ratio: the camera keeps its own and stays usable.
        ActivityController<SimpleCamera22> controller = open();
        SimpleCamera22.preview.surfaceChanged(SimpleCamera22.preview.getHolder(), 0, 480, 800);
        assertTrue(SimpleCamera22.cameraAvailable);
        assertTrue(SimpleCamera22.preview.previewing);
        controller.pause().stop().destroy();
        SimpleCamera22.preview.surfaceDestroyed(SimpleCamera22.preview.getHolder());
        // With the display failing, opening must leave no camera and hide the controls.
        Device.noDisplay = true;
        try {
            SimpleCamera22 camera = open().get();
            assertEquals(null, SimpleCamera22.preview.camera);
            assertEquals(View.GONE, camera.findViewById(R.id.relative_cameracontrol).getVisibility());
        } finally {
            Device.noDisplay = false;
        }
    }

    @Test
    public void flashCyclesAndIsKeptFocusSignalsAndOverlayToggles() {
        ActivityController<SimpleCamera22> controller = open();
        SimpleCamera22 camera = controller.get();
        // Presses step from off, whose icon is flash3, to on, then auto, then off again.
        String[] modes = { Camera.Parameters.FLASH_MODE_ON, Camera.Parameters.FLASH_MODE_AUTO, Camera.Parameters.FLASH_MODE_OFF };
        int[] icons = { R.drawable.flash1, R.drawable.flash2, R.drawable.flash3 };
        assertEquals(R.drawable.flash3, icon(camera, R.id.flash));
        for (int i = 0; i < 3; i++) {
            click(camera, R.id.flash);
            assertEquals(modes[i], SimpleCamera22.preview.camera.getParameters().getFlashMode());
            assertEquals(icons[i], icon(camera, R.id.flash));
        }
        // A fourth press returns to on, which must come back after the screen is destroyed, even
        // though Device.release drops the camera's flash mode.
        click(camera, R.id.flash);
        controller.pause().stop().destroy();
        SimpleCamera22.preview.surfaceDestroyed(SimpleCamera22.preview.getHolder());
        controller = open();
        camera = controller.get();
        assertEquals(R.drawable.flash1, icon(camera, R.id.flash));
        assertEquals(Camera.Parameters.FLASH_MODE_ON, SimpleCamera22.preview.camera.getParameters().getFlashMode());
        click(camera, R.id.autof);
        assertEquals(R.drawable.af_proc, icon(camera, R.id.autof));
        ShadowCamera device = Shadow.extract(SimpleCamera22.preview.camera);
        // A failed focus shows af_no and plays the failure sound; after 200 ms of main-thread time
        // the icon goes back to af.
        device.invokeAutoFocusCallback(false, SimpleCamera22.preview.camera);
        assertEquals(R.drawable.af_no, icon(camera, R.id.autof));
        assertTrue(shadowOf(camera.soundPool).wasResourcePlayed(R.raw.focus_fail));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(R.drawable.af, icon(camera, R.id.autof));
        TextView status = camera.findViewById(R.id.on_off);
        assertEquals("ON", status.getText().toString());
        // The switch turns the overlay picture off and on, with the label saying OFF or ON.
        click(camera, R.id.linear_super_onoff);
        assertEquals("OFF", status.getText().toString());
        assertEquals(View.GONE, camera.findViewById(R.id.iv_image).getVisibility());
        click(camera, R.id.linear_super_onoff);
        assertEquals(View.VISIBLE, camera.findViewById(R.id.iv_image).getVisibility());
    }

    @Test
    public void shutterTakesTheLeftThenTheRightPictureAndHandsThePairToMainActivity() {
        SimpleCamera22 camera = open().get();
        // The first shot is the left picture; after it the screen asks for the right one and shows
        // the shot as an overlay 2 pixels wide.
        Device.jpeg = jpeg(Color.RED);
        click(camera, R.id.shutter);
        // Two seconds of looper time let the posted work after the shot finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        TextView direction = camera.findViewById(R.id.direction);
        assertEquals(camera.getString(R.string.rightpic), direction.getText().toString());
        assertEquals(2, ((ImageView) camera.findViewById(R.id.iv_image)).getDrawable().getIntrinsicWidth());
        assertFalse(camera.isFinishing());
        // A different colour gives the second shot other bytes; the right file having the cyan
        // JPEG's length shows it was written unchanged.
        Device.jpeg = jpeg(Color.CYAN);
        click(camera, R.id.shutter);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(camera.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        Intent pair = shadowOf(camera).getResultIntent();
        File left = new File(pair.getData().getPath());
        // The left file comes back as the intent's data and the right as a string extra holding a
        // URI.
        File right = new File(Uri.parse(pair.getStringExtra("right_pic")).getPath());
        assertEquals(new File(Environment.getExternalStorageDirectory(), "MakeIt3D_Camera"), left.getParentFile());
        assertEquals(Device.jpeg.length, right.length());
        assertFalse(left.equals(right));

        // MainActivity's camera button starts a request; feeding it this result must take
        // MainActivity to the gallery page with both 2-pixel pictures loaded.
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        click(main, R.id.btn_main_cam);
        Intent request = shadowOf(main).getNextStartedActivity();
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, pair);
        assertEquals(View.VISIBLE, main.findViewById(R.id.page_selgal).getVisibility());
        assertEquals(2, ((ImageView) main.findViewById(R.id.iv_gal_l)).getDrawable().getIntrinsicWidth());
        assertEquals(2, ((ImageView) main.findViewById(R.id.iv_gal_r)).getDrawable().getIntrinsicWidth());
    }
}
