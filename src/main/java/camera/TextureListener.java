/*
 * Passes the texture's size to configureTransform whenever it becomes known or changes. The camera
 * callback relies on that call to start the preview session when the camera opened before the
 * texture was ready.
 */
package camera;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

import com.calretro.makeit3d.free.Camera2Activity;

/**
 * Sizes the preview once the texture is ready, and again when its size changes.
 */
public class TextureListener implements TextureView.SurfaceTextureListener {
    private final Camera2Activity activity;

    public TextureListener(Camera2Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        activity.configureTransform(width, height);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
        activity.configureTransform(width, height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }
}
