package base;

import android.app.Activity;

/**
 * The base of the camera screens: a plain Activity.
 */
public class BaseCameraActivity extends Activity {
}
