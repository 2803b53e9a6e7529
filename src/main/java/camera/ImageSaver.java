/*
 * Turns one finished capture into a stored picture in a fixed order. The bytes are copied out and
 * the Image is released first. Then the file is written, and after that the orientation column is
 * set. Only then is the screen told.
 */
package camera;

import android.content.ContentValues;
import android.media.Image;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import com.calretro.makeit3d.free.Camera2Activity;

/**
 * Writes a captured JPEG into its MediaStore entry, records its orientation there and tells the
 * camera screen that the picture is saved.
 */
public class ImageSaver implements Runnable {
    private final Image image;
    private final Uri uri;
    private final Camera2Activity activity;
    private final int rotation;

    public ImageSaver(Image image, Uri uri, Camera2Activity activity, int rotation) {
        this.image = image;
        this.uri = uri;
        this.activity = activity;
        this.rotation = rotation;
    }

    @Override
    public void run() {
        // A JPEG Image has one plane holding the compressed bytes; remaining() is their length.
        ByteBuffer buffer = image.getPlanes()[0].getBuffer();
        byte[] jpeg = new byte[buffer.remaining()];
        buffer.get(jpeg);
        // Closed as soon as the bytes are copied, which hands its buffer back to the ImageReader
        // before the slower write.
        image.close();
        try (OutputStream out = activity.getContentResolver().openOutputStream(uri)) {
            out.write(jpeg);
        } catch (IOException e) {
            Log.e("ImageSaver", "Failed to write " + uri, e);
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.ORIENTATION, rotation);
        activity.getContentResolver().update(uri, values, null, null);
        // The UiHandler posts the Uri to its looper, so the views change on that thread and not on
        // this one.
        activity.mainHandler.imageSaved(uri);
    }
}
