package camera;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import com.calretro.makeit3d.free.Camera2Activity;

/**
 * Watches the MediaStore's pictures: when the left picture's entry changes, the overlay shows it
 * anew.
 */
public class MediaObserver extends ContentObserver {
    private final Camera2Activity activity;

    public MediaObserver(Camera2Activity activity, Handler handler) {
        super(handler);
        this.activity = activity;
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        if (uri != null && uri.equals(activity.leftImageUri)) {
            activity.superImageView.setImageURI(null);
            activity.superImageView.setImageURI(uri);
        }
    }
}
