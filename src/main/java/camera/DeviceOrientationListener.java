package camera;

import android.content.Context;
import android.view.OrientationEventListener;
import android.view.Surface;

import com.calretro.makeit3d.free.Camera2Activity;

/**
 * Keeps the screen's displayRotation in step with how the device is held, for the JPEG
 * orientation of the next capture.
 */
public class DeviceOrientationListener extends OrientationEventListener {
    // The device turned clockwise by 0, 90, 180 and 270 degrees.
    private static final int[] ROTATIONS = {Surface.ROTATION_0, Surface.ROTATION_90, Surface.ROTATION_180, Surface.ROTATION_270};

    private final Camera2Activity activity;

    public DeviceOrientationListener(Context context, Camera2Activity activity) {
        super(context);
        this.activity = activity;
    }

    @Override
    public void onOrientationChanged(int degrees) {
        if (degrees != ORIENTATION_UNKNOWN) {
            activity.displayRotation = ROTATIONS[(degrees + 45) / 90 % 4];
        }
    }
}
