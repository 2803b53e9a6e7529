/*
 * Takes a configured session and starts the live preview on it. captureSession and captureState
 * change under stateLock, the lock the camera and capture callbacks use.
 */
package camera;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.util.Log;

import com.calretro.makeit3d.free.Camera2Activity;

/**
 * Runs the repeating preview request once the session is configured (captureState 2); its
 * results go to the focus callback, which waits there for a pending capture.
 */
public class SessionStateCallback extends CameraCaptureSession.StateCallback {
    private final Camera2Activity activity;

    public SessionStateCallback(Camera2Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onConfigured(CameraCaptureSession session) {
        synchronized (activity.stateLock) {
            // The camera may have been disconnected, and cameraDevice nulled, before the session
            // finished configuring; the session is then left unused.
            if (activity.cameraDevice == null) {
                return;
            }
            activity.captureSession = session;
            try {
                // The 3A settings go into the builder before build, so every repeating preview
                // request carries them.
                activity.setup3AControls(activity.previewRequestBuilder);
                session.setRepeatingRequest(activity.previewRequestBuilder.build(), activity.focusCallback,
                        activity.backgroundHandler);
                // Set only after the repeating request started; on an exception captureState keeps
                // its old value.
                activity.captureState = 2;
            } catch (CameraAccessException | IllegalStateException e) {
                Log.e("Camera2Activity", "Failed to start the camera preview.", e);
            }
        }
    }

    @Override
    public void onConfigureFailed(CameraCaptureSession session) {
        // Only logged: captureSession stays unset and captureState is not changed.
        Log.e("Camera2Activity", "Failed to configure the capture session.");
    }
}
