package base;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import com.calretro.makeit3d.free.Camera2Activity;

/**
 * Brings a saved picture back to the camera screen's thread: the first shot becomes the left
 * picture and the overlay shows it, a later one the right picture; the labels and buttons follow.
 */
public class UiHandler extends Handler {
    private final Camera2Activity activity;
    private final int what;

    /** @param what the code of the "picture saved" message that this handler takes */
    public UiHandler(Camera2Activity activity, Looper looper, int what) {
        super(looper);
        this.activity = activity;
        this.what = what;
    }

    /** Called from the saving thread once the picture is written to uri. */
    public void imageSaved(Uri uri) {
        sendMessage(obtainMessage(what, uri));
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what != what) {
            return;
        }
        Uri uri = (Uri) msg.obj;
        if (Camera2Activity.shotIndex <= 1) {
            activity.leftImageUri = uri;
            activity.superImageView.setImageURI(uri);
        } else {
            activity.rightImageUri = uri;
        }
        activity.progressBar.setVisibility(View.GONE);
        activity.updateDirectionLabels();
        activity.updateSuperImageVisibility();
    }
}
