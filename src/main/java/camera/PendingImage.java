package camera;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureResult;
import android.media.Image;
import android.net.Uri;

import com.calretro.makeit3d.free.Camera2Activity;

/**
 * What one still capture needs before it can be saved: the image, the Uri of its MediaStore entry,
 * the capture result and the camera's characteristics. Fields are read and written under this
 * object's lock.
 */
public class PendingImage {
    public Camera2Activity activity;
    public Image image;
    public Uri uri;
    public CaptureResult captureResult;
    public CameraCharacteristics characteristics;
    /** The JPEG orientation of the capture, in degrees. */
    public int rotation;
}
