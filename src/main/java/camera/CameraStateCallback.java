package camera;

import android.hardware.camera2.CameraDevice;

import com.calretro.makeit3d.free.Camera2Activity;

/**
 * Takes the opened camera and starts the preview; gives back the open lock that openCamera took.
 */
public class CameraStateCallback extends CameraDevice.StateCallback {
    private final Camera2Activity activity;

    public CameraStateCallback(Camera2Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onOpened(CameraDevice camera) {
        synchronized (activity.stateLock) {
            activity.cameraDevice = camera;
            // 1: opened; configureTransform makes the session if the preview size comes later
            activity.captureState = 1;
            activity.cameraOpenCloseLock.release();
            if (activity.previewSize != null && activity.textureView.isAvailable()) {
                activity.createPreviewSession();
            }
        }
    }

    @Override
    public void onDisconnected(CameraDevice camera) {
        synchronized (activity.stateLock) {
            activity.captureState = 0;
            activity.cameraOpenCloseLock.release();
            camera.close();
            activity.cameraDevice = null;
        }
    }

    @Override
    public void onError(CameraDevice camera, int error) {
        onDisconnected(camera);
        activity.finish();
    }
}
