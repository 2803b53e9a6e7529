package camera;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.view.View;

import com.calretro.makeit3d.free.Camera2Activity;

/**
 * Shows the direction label that reads upright: the portrait one, or the landscape one for the
 * side the device is turned to, from the accelerometer.
 */
public class SensorListener implements SensorEventListener {
    private final Camera2Activity activity;

    public SensorListener(Camera2Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        boolean portrait = Math.abs(y) >= Math.abs(x);
        activity.directionPortraitText.setVisibility(portrait ? View.VISIBLE : View.GONE);
        activity.directionLandscapeLeftText.setVisibility(!portrait && x > 0 ? View.VISIBLE : View.GONE);
        activity.directionLandscapeRightText.setVisibility(!portrait && x <= 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
