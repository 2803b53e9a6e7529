/*
 * Shrinks the measured size to the preview's ratio within the space the parent offers, using
 * integer arithmetic.
 */
package com.calretro.makeit3d.free;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * A TextureView that keeps the aspect ratio ratioWidth : ratioHeight of the camera preview, as
 * large as it fits.
 */
public class AutoFitTextureView extends TextureView {
    public int ratioWidth = 0;
    public int ratioHeight = 0;

    public AutoFitTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // A ratio not yet set, 0 in either field, takes the whole offered space.
        if (ratioWidth == 0 || ratioHeight == 0) {
            setMeasuredDimension(width, height);
        } else if (width < height * ratioWidth / ratioHeight) {
            setMeasuredDimension(width, width * ratioHeight / ratioWidth);
        } else {
            // Height limits: for 1920 x 1080 and ratio 4:3, 1080*4/3 = 1440 < 1920, so the size is
            // 1440 x 1080.
            setMeasuredDimension(height * ratioWidth / ratioHeight, height);
        }
    }
}
