package camera;

import android.media.ImageReader;
import android.view.Surface;

/**
 * Holds the JPEG ImageReader. refCount counts the users beside the camera screen; the reader is
 * closed when the count falls below zero.
 */
public class ImageReaderHolder {
    public long refCount;
    public ImageReader reader;

    public synchronized ImageReader getReader() {
        return reader;
    }

    /** The reader's surface, or null once the reader is closed. */
    public synchronized Surface getSurfaceOrNull() {
        return reader == null ? null : reader.getSurface();
    }

    public synchronized void close() {
        if (reader != null && --refCount < 0) {
            reader.close();
            reader = null;
        }
    }
}
