/*
 * Runs the shutter sequence and feeds each still capture into the save path. The kind field picks
 * the role. The focus role reads and changes captureState under stateLock, the same lock the
 * camera and session callbacks use. The picture role fills a PendingImage under that object's own
 * lock and then calls saveImage. The image listener also calls saveImage, so the save can be set
 * off by whichever of image and result arrives.
 */
package camera;

import android.content.ContentValues;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.os.SystemClock;
import android.provider.MediaStore;

import com.calretro.makeit3d.free.Camera2Activity;

/**
 * The two capture callbacks of the camera screen. FOCUS follows the preview and precapture
 * requests: once focus and exposure have settled after a shutter press (captureState 3), or a
 * second has passed, it takes the pictures asked for. PICTURE follows the still captures: it makes
 * the picture's MediaStore entry when the capture starts and hands over the result when it is
 * done, so that the picture is saved once its image is there too.
 */
public class CaptureCallback extends CameraCaptureSession.CaptureCallback {
    /**
     * Role for the repeating preview and precapture requests; only this role looks at 3A states.
     */
    public static final int FOCUS = 0;
    /**
     * Role for the still requests, whose tags are keys into pendingImages.
     */
    public static final int PICTURE = 1;
    /**
     * Compared with captureStartTime in elapsedRealtime milliseconds, so pictures are taken on the
     * first result more than one second after the press, even if 3A never settles.
     */
    private static final long PRECAPTURE_TIMEOUT_MS = 1000;

    private final Camera2Activity activity;
    private final int kind;

    public CaptureCallback(Camera2Activity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request, long timestamp, long frameNumber) {
        // For the focus role getTag is never evaluated; for a still capture a tag with no map
        // entry gives null, and no MediaStore entry is made.
        PendingImage pendingImage = kind == PICTURE ? activity.pendingImages.get((int) request.getTag()) : null;
        if (pendingImage != null) {
            ContentValues values = new ContentValues();
            // The name carries the wall-clock millisecond at which the capture started.
            values.put(MediaStore.Images.Media.DISPLAY_NAME, "M3D_" + System.currentTimeMillis() + ".jpg");
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            // Locked because the image listener and onCaptureCompleted also read and write this
            // object under its lock.
            synchronized (pendingImage) {
                pendingImage.uri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            }
        }
    }

    @Override
    public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult) {
        // Partial results are checked too, so the pictures can go as soon as 3A settles rather
        // than at the full result.
        if (kind == FOCUS) {
            waitForFocus(partialResult);
        }
    }

    @Override
    public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
        if (kind == FOCUS) {
            waitForFocus(result);
            return;
        }
        int requestNo = (int) request.getTag();
        PendingImage pendingImage = activity.pendingImages.get(requestNo);
        if (pendingImage == null) {
            return;
        }
        // JPEG_ORIENTATION may be absent from the result, and 0 degrees is stored then.
        Integer orientation = result.get(CaptureResult.JPEG_ORIENTATION);
        synchronized (pendingImage) {
            pendingImage.captureResult = result;
            pendingImage.rotation = orientation == null ? 0 : orientation;
        }
        Camera2Activity.saveImage(requestNo, pendingImage, activity.pendingImages);
    }

    private void waitForFocus(CaptureResult result) {
        // captureState 3 means a shutter press is waiting; results in any other state are ignored
        // here.
        synchronized (activity.stateLock) {
            if (activity.captureState != 3) {
                return;
            }
            Integer af = result.get(CaptureResult.CONTROL_AF_STATE);
            Integer ae = result.get(CaptureResult.CONTROL_AE_STATE);
            // An unreported AF state, or autofocus turned off, counts as focused, and so does a
            // lock without focus, so a failed focus never holds the shot back.
            boolean focused = activity.noAutoFocus || af == null
                    || af == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED
                    || af == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED;
            // Exposure counts as ready when converged, locked or asking for flash, or when the
            // device reports no AE state.
            boolean exposed = ae == null || ae == CaptureResult.CONTROL_AE_STATE_CONVERGED
                    || ae == CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED
                    || ae == CaptureResult.CONTROL_AE_STATE_LOCKED;
            // With captureStartTime 5000 and now 6001, 1001 > 1000 times out; at 6000 it does not
            // yet.
            boolean timedOut = SystemClock.elapsedRealtime() - activity.captureStartTime > PRECAPTURE_TIMEOUT_MS;
            if ((focused && exposed) || timedOut) {
                // One takePicture per queued press; with captureCount 2 the loop takes two
                // pictures and leaves the count at 0.
                for (; activity.captureCount > 0; activity.captureCount--) {
                    Camera2Activity.takePicture(activity);
                }
                Camera2Activity.triggerAutoFocus(activity);
                // Back to 2, the value the session callback sets for a running preview, so later
                // results return early until a press sets 3 again.
                activity.captureState = 2;
            }
        }
    }
}
