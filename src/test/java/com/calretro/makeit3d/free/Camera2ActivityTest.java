/*
 * Drives the camera screen through Robolectric, with a front camera and a back camera registered
 * before every test, each offering two JPEG sizes and two sizes without a format. Two shadows
 * stand in for the capture session and the image reader. The session keeps the last still request,
 * so a test can read its JPEG orientation. The reader hands out whatever image the test stores in
 * Reader.next. Helpers start the screen with its preview running, drain the camera's background
 * looper and the main looper, and replay the device's callbacks for one shot in order: focus
 * settles, the capture starts, the capture completes, the image arrives.
 */
package com.calretro.makeit3d.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.media.Image;
import android.media.ImageReader;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Size;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.shadows.TotalCaptureResultBuilder;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { Camera2ActivityTest.Reader.class, Camera2ActivityTest.Session.class })
public class Camera2ActivityTest {

    /** The capture session, which keeps the last still request (the one with a JPEG orientation). */
    @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl")
    public static class Session extends ShadowCameraCaptureSessionImpl {
        /**
         * Static, so the tests read it without the shadow instance; each later still request
         * overwrites it, and nothing clears it between tests.
         */
        static CaptureRequest still;

        /**
         * Only requests carrying a JPEG orientation are kept, so other requests sent through
         * capture leave the stored still request alone; every request still goes on to the stock
         * shadow.
         */
        @Implementation
        @Override
        protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) throws CameraAccessException {
            if (request.get(CaptureRequest.JPEG_ORIENTATION) != null) {
                still = request;
            }
            return super.capture(request, callback, handler);
        }
    }

    /**
     * The JPEG reader, with no native buffers: the next image is the one the test's device
     * delivers. The readers are kept, so that none is finalized under another test's shadows.
     */
    @Implements(ImageReader.class)
    public static class Reader {
        /**
         * A static list holds a reference to every reader created in any test, so none becomes
         * unreachable and finalized while later tests run.
         */
        static final List<ImageReader> made = new ArrayList<>();
        /**
         * Set by deliverShot just before it signals an image, and returned by every
         * acquireNextImage until it is replaced.
         */
        static Image next;

        @RealObject
        ImageReader reader;

        /**
         * Replaces the native set-up: it only records the real reader, so no native buffers exist.
         */
        @Implementation
        protected void nativeInit(Object self, int width, int height, int maxImages, long usage, int format, int dataSpace) {
            made.add(reader);
        }

        @Implementation
        protected void nativeClose() {
        }

        /**
         * The reader has no native surface, so this shadow supplies null.
         */
        @Implementation
        protected Surface nativeGetSurface() {
            return null;
        }

        /**
         * Ignores any native queue and returns Reader.next, which is null until a test sets it.
         */
        @Implementation
        protected Image acquireNextImage() {
            return next;
        }
    }

    /** A camera service whose camera is in use by another app. */
    @Implements(CameraManager.class)
    public static class Busy extends ShadowCameraManager {
        /**
         * Fails every open with CAMERA_IN_USE, as a camera held by another app would.
         */
        @Implementation
        protected void openCamera(String id, CameraDevice.StateCallback callback, Handler handler) throws CameraAccessException {
            throw new CameraAccessException(CameraAccessException.CAMERA_IN_USE);
        }
    }

    /** A JPEG image as the camera delivers it. */
    static Image jpeg(byte[] bytes) {
        // The single plane wraps the given bytes; both strides are zero because the plane is one
        // compressed buffer with no pixel layout.
        Image.Plane plane = new Image.Plane() {
            public int getRowStride() { return 0; }
            public int getPixelStride() { return 0; }
            public ByteBuffer getBuffer() { return ByteBuffer.wrap(bytes); }
        };
        // Reports 1600 x 1200, the larger JPEG size that addCamera registers; close does nothing,
        // so the same image can be acquired again.
        return new Image() {
            public int getFormat() { return ImageFormat.JPEG; }
            public int getWidth() { return 1600; }
            public int getHeight() { return 1200; }
            public long getTimestamp() { return 0; }
            public int getTransform() { return 0; }
            public int getScalingMode() { return 0; }
            public Plane[] getPlanes() { return new Plane[] { plane }; }
            public void close() { }
        };
    }

    // The HAL format of JPEG streams.
    static final int BLOB = 0x21;

    // Registers a camera with the given lens facing, a sensor orientation of 90 degrees, a minimum
    // focus distance of 10 and the full hardware level.
    static void addCamera(String id, int facing) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadow.set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, 10f);
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        // The JPEG sizes are 1600 x 1200 and 640 x 360; 1440 x 1080 and 640 x 480 are added
        // without a format, and the preview test expects 1440 x 1080 to be chosen.
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(BLOB, new Size(1600, 1200)).addOutputSize(BLOB, new Size(640, 360))
                .addOutputSize(new Size(1440, 1080)).addOutputSize(new Size(640, 480)).build());
        // The camera goes into the shadow of the CameraManager that the application's system
        // service lookup returns.
        CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        shadowOf(manager).addCamera(id, characteristics);
    }

    // Camera 0 faces front and camera 1 faces back; the preview test expects camera 0 first, and
    // the switch test expects camera 1 after one switch.
    @Before
    public void cameras() {
        addCamera("0", CameraCharacteristics.LENS_FACING_FRONT);
        addCamera("1", CameraCharacteristics.LENS_FACING_BACK);
    }

    // Runs the background looper before the main looper, so work posted to the background thread
    // can post its results to the main thread and have them run in the same call.
    static void idle(Camera2Activity camera) {
        shadowOf(camera.backgroundThread.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the screen with its permissions granted and its preview texture ready. */
    static Camera2Activity preview() {
        // The permission is granted up front, so no permission request interrupts start-up.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Camera2Activity camera = Robolectric.buildActivity(Camera2Activity.class).setup().get();
        idle(camera);
        // A texture is set and onSurfaceTextureAvailable is called by hand with a portrait area of
        // 1080 x 1440, then both loopers are drained again so the camera set-up started from the
        // listener completes.
        SurfaceTexture texture = new SurfaceTexture(false);
        camera.textureView.setSurfaceTexture(texture);
        camera.textureListener.onSurfaceTextureAvailable(texture, 1080, 1440);
        idle(camera);
        return camera;
    }

    /** The device's answers to one shot: focus settles, the still capture starts and completes, the JPEG arrives. */
    static void deliverShot(Camera2Activity camera, byte[] bytes) throws Exception {
        // A result with focus locked and exposure converged; given to the focus callback, it must
        // return the state to 2, and the still request it sends is then read back from
        // Session.still.
        CaptureResult settled = TotalCaptureResultBuilder.newBuilder()
                .set(CaptureResult.CONTROL_AF_STATE, CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED)
                .set(CaptureResult.CONTROL_AE_STATE, CaptureResult.CONTROL_AE_STATE_CONVERGED).build();
        camera.focusCallback.onCaptureProgressed(camera.captureSession, camera.previewRequestBuilder.build(), settled);
        assertEquals(2, camera.captureState);
        CaptureRequest request = Session.still;
        // The still request's start and completion are replayed on the picture callback before the
        // image exists, in the order the device reports them.
        camera.pictureCallback.onCaptureStarted(camera.captureSession, request, 0, 0);
        camera.pictureCallback.onCaptureCompleted(camera.captureSession, request, TotalCaptureResultBuilder.newBuilder().build());
        // The image is staged in the reader shadow before the listener is told, because the
        // listener's acquire returns Reader.next.
        Reader.next = jpeg(bytes);
        camera.imageAvailableListener.onImageAvailable(camera.imageReaderHolder.getReader());
        // The real sleep lets the image be handled on another thread. The loop sleeps 10 ms and
        // drains the main looper until no image is pending and the progress bar is gone, giving up
        // after 500 rounds, about 5 seconds; the assertion below fails if the loop ran out.
        for (int i = 0; i < 500 && (!camera.pendingImages.isEmpty() || camera.progressBar.getVisibility() != View.GONE); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.GONE, camera.progressBar.getVisibility());
    }

    // With no permission granted, start-up requests it with code 1; a denial shows the permission
    // text as a toast and finishes the screen.
    @Test
    public void aDeniedPermissionShowsAToastAndFinishes() {
        Camera2Activity camera = Robolectric.buildActivity(Camera2Activity.class).setup().get();
        assertEquals(1, shadowOf(camera).getLastRequestedPermission().requestCode);
        camera.onRequestPermissionsResult(1, new String[] { Manifest.permission.CAMERA }, new int[] { PackageManager.PERMISSION_DENIED });
        assertEquals(camera.getString(R.string.request_permission_camera), ShadowToast.getTextOfLatestToast());
        assertTrue(camera.isFinishing());
    }

    // When a rationale should be shown, a fragment tagged dialog appears once the main looper
    // runs.
    @Test
    public void aPermissionThatNeedsExplainingShowsTheRationaleFirst() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        Camera2Activity camera = Robolectric.buildActivity(Camera2Activity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(camera.getFragmentManager().findFragmentByTag("dialog"));
    }

    // Expects front camera 0, an opened device, state 2, the 1440 x 1080 preview size for the 1080
    // x 1440 texture, and a reader 1600 px wide, the larger JPEG width.
    @Test
    public void withPermissionThePreviewRuns() {
        Camera2Activity camera = preview();
        assertEquals("0", camera.cameraId);
        assertNotNull(camera.cameraDevice);
        assertEquals(2, camera.captureState);
        assertEquals(new Size(1440, 1080), camera.previewSize);
        assertEquals(1600, camera.imageReaderHolder.getReader().getWidth());
    }

    // With the Busy shadow the open throws; the device stays null and the lock's single permit is
    // free again, so a later open is not blocked.
    @Test
    @Config(shadows = Busy.class)
    public void aCameraInUseLeavesTheOpenPermitFree() {
        Camera2Activity camera = preview();
        assertEquals(null, camera.cameraDevice);
        assertEquals(1, camera.cameraOpenCloseLock.availablePermits());
    }

    // The shutter starts the left shot in state 3 and disables itself. After the 3-byte JPEG is
    // written to content id 1, the screen asks for the right picture, shows the overlay and
    // enables the shutter again. A volume key then takes the right shot, stored at id 2, while the
    // left Uri stays.
    @Test
    public void shutterAndVolumeKeyTakeTheLeftThenTheRightPicture() throws Exception {
        Camera2Activity camera = preview();
        // Turned clockwise by 270 degrees: the front sensor's 90 less 270 gives 180.
        camera.orientationListener.onOrientationChanged(270);
        camera.onClickBtn(camera.shutterButton);
        assertEquals(3, camera.captureState);
        assertFalse(camera.shutterButton.isEnabled());
        // A volume key while the shot is being taken takes no second one.
        camera.onKeyUp(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        // A value of 1 here means the volume key started no second shot.
        assertEquals(1, Camera2Activity.shotIndex);
        ByteArrayOutputStream left = new ByteArrayOutputStream();
        Uri leftUri = Uri.parse(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1");
        // Inserts get database id 1, and the stream for that Uri is captured, so the written
        // length can be checked against the 3 bytes delivered.
        shadowOf(camera.getContentResolver()).setNextDatabaseIdForInserts(1);
        shadowOf(camera.getContentResolver()).registerOutputStream(leftUri, left);
        deliverShot(camera, new byte[] { 1, 2, 3 });
        assertEquals(180, (int) Session.still.get(CaptureRequest.JPEG_ORIENTATION));
        assertEquals(leftUri, camera.leftImageUri);
        assertEquals(3, left.size());
        assertEquals(camera.getString(R.string.right), camera.directionPortraitText.getText().toString());
        assertEquals(View.VISIBLE, camera.superImageView.getVisibility());
        assertTrue(camera.shutterButton.isEnabled());

        camera.onKeyUp(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        deliverShot(camera, new byte[] { 4, 5 });
        assertEquals(Uri.parse(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/2"), camera.rightImageUri);
        assertEquals(leftUri, camera.leftImageUri);
    }

    // While focus is still scanning, the shot waits in state 3 with nothing pending. After 1001 ms
    // on the main clock, the same scanning result no longer holds the shot back: the still is
    // taken, the state returns to 2 and one image is pending.
    @Test
    public void thePictureWaitsForFocusAndExposureOrASecond() {
        Camera2Activity camera = preview();
        camera.onClickBtn(camera.shutterButton);
        CaptureResult scanning = TotalCaptureResultBuilder.newBuilder()
                .set(CaptureResult.CONTROL_AF_STATE, CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN)
                .set(CaptureResult.CONTROL_AE_STATE, CaptureResult.CONTROL_AE_STATE_CONVERGED).build();
        camera.focusCallback.onCaptureProgressed(camera.captureSession, camera.previewRequestBuilder.build(), scanning);
        assertEquals(3, camera.captureState);
        assertTrue(camera.pendingImages.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1001));
        camera.focusCallback.onCaptureProgressed(camera.captureSession, camera.previewRequestBuilder.build(), scanning);
        assertEquals(2, camera.captureState);
        assertEquals(1, camera.pendingImages.size());
    }

    // Two toggles hide and then show the overlay; the switch button, once both loopers run, moves
    // to back camera 1 and opens it.
    @Test
    public void overlayToggleAndCameraSwitch() {
        Camera2Activity camera = preview();
        camera.onClickBtn(camera.toggleSuperButton);
        assertEquals(View.GONE, camera.superImageView.getVisibility());
        camera.onClickBtn(camera.toggleSuperButton);
        assertEquals(View.VISIBLE, camera.superImageView.getVisibility());
        camera.onClickBtn(camera.switchCamButton);
        idle(camera);
        assertEquals(CameraCharacteristics.LENS_FACING_BACK, camera.cameraFacing);
        assertEquals("1", camera.cameraId);
        assertNotNull(camera.cameraDevice);
    }

    // With both Uris set and shotIndex at 2, back returns RESULT_OK with the Uris under ltImageUri
    // and rtImageUri; after destroy, no content observer stays on the external images Uri.
    @Test
    public void backReturnsThePicturesUris() {
        ActivityController<Camera2Activity> controller = Robolectric.buildActivity(Camera2Activity.class).setup();
        Camera2Activity camera = controller.get();
        Uri left = Uri.parse("content://media/external/images/media/5");
        Uri right = Uri.parse("content://media/external/images/media/6");
        camera.leftImageUri = left;
        camera.rightImageUri = right;
        Camera2Activity.shotIndex = 2;
        camera.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        Intent result = shadowOf(camera).getResultIntent();
        assertEquals(left, result.getParcelableExtra("ltImageUri"));
        assertEquals(right, result.getParcelableExtra("rtImageUri"));
        controller.pause().stop().destroy();
        assertTrue(shadowOf(camera.getContentResolver()).getContentObservers(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).isEmpty());
    }
}
