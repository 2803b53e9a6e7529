package camera;

import android.media.Image;
import android.media.ImageReader;

import java.util.Map;

import com.calretro.makeit3d.free.Camera2Activity;

/**
 * Gives each JPEG the camera delivers to the oldest capture still waiting for its image, then
 * tries to save that capture.
 */
public class ImageAvailableListener implements ImageReader.OnImageAvailableListener {
    private final Camera2Activity activity;

    public ImageAvailableListener(Camera2Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onImageAvailable(ImageReader reader) {
        Image image = reader.acquireNextImage();
        for (Map.Entry<Integer, PendingImage> entry : activity.pendingImages.entrySet()) {
            PendingImage pendingImage = entry.getValue();
            synchronized (pendingImage) {
                if (pendingImage.image != null) {
                    continue;
                }
                pendingImage.image = image;
            }
            Camera2Activity.saveImage(entry.getKey(), pendingImage, activity.pendingImages);
            return;
        }
        // no capture is waiting for it
        image.close();
    }
}
