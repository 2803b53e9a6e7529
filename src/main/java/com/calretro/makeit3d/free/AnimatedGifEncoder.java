package com.calretro.makeit3d.free;

import android.graphics.Bitmap;

import com.squareup.gifencoder.GifEncoder;
import com.squareup.gifencoder.ImageOptions;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

/**
 * Writes an animated GIF, frame by frame, through com.squareup.gifencoder. The GIF takes its size
 * from the first frame; setRepeat(0) loops it for ever.
 */
public class AnimatedGifEncoder {

    private OutputStream out;
    private GifEncoder encoder;
    private int delay;
    private int repeat;

    public boolean start(String file) {
        try {
            out = new FileOutputStream(file);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Delay of each following frame, in milliseconds. */
    public void setDelay(int ms) {
        delay = ms;
    }

    /** How many times the animation repeats; 0 repeats it for ever. */
    public void setRepeat(int iter) {
        repeat = iter;
    }

    public boolean addFrame(Bitmap frame) {
        int width = frame.getWidth();
        int height = frame.getHeight();
        int[] rgb = new int[width * height];
        frame.getPixels(rgb, 0, width, 0, 0, width, height);
        try {
            if (encoder == null) {
                encoder = new GifEncoder(out, width, height, repeat);
            }
            encoder.addImage(rgb, width, new ImageOptions().setDelay(delay, TimeUnit.MILLISECONDS));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public boolean finish() {
        try {
            if (encoder != null) {
                encoder.finishEncoding();
            }
            out.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
