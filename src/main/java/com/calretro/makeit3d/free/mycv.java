package com.calretro.makeit3d.free;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The stereo processor. It holds the left and right pictures, makes the red-cyan preview of the
 * adjusted pair and writes the 3D picture in one of the seven output types. The adjusted right
 * picture is the right one moved by (-tx, -ty) pixels and turned by angle degrees
 * counter-clockwise about its centre.
 */
public class mycv {

    private Bitmap left;
    private Bitmap right;
    private Bitmap adjusted;

    public boolean setSourceImageL(int[] pixels, int width, int height) {
        left = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        return true;
    }

    /** The left picture of the preview, whose red channel the preview shows. */
    public boolean setSourceImageLred(int[] pixels, int width, int height) {
        return setSourceImageL(pixels, width, height);
    }

    public boolean setSourceImageR(int[] pixels, int width, int height) {
        right = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        return true;
    }

    /** Keeps the right picture already moved by (-tx, -ty); saveStereoImage then only turns it. */
    public boolean setSourceImageRforStereo(int[] pixels, int width, int height, int tx, int ty) {
        Matrix move = new Matrix();
        move.setTranslate(-tx, -ty);
        right = transform(Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888), move, width, height);
        return true;
    }

    public void adjustImages(int tx, int ty, float angle) {
        Matrix matrix = new Matrix();
        // On screen y grows downwards, so a counter-clockwise turn is a negative angle.
        matrix.setRotate(-angle, right.getWidth() / 2f, right.getHeight() / 2f);
        matrix.postTranslate(-tx, -ty);
        if (adjusted != null) {
            adjusted.recycle();
        }
        adjusted = transform(right, matrix, left.getWidth(), left.getHeight());
    }

    /** The red-cyan preview of the last adjustImages, PNG-encoded. */
    public byte[] getAdjustedImage() {
        int[] pixels = pixels(left);
        anaglyph(pixels, pixels(adjusted));
        Bitmap preview = Bitmap.createBitmap(pixels, left.getWidth(), left.getHeight(), Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        preview.compress(Bitmap.CompressFormat.PNG, 100, out);
        preview.recycle();
        return out.toByteArray();
    }

    /**
     * Turns the right picture given by setSourceImageRforStereo about its moved centre, cuts both
     * views to the area they share and writes them to path in the given output type; type 3 (GIF)
     * writes the two views to pathL and pathR instead, for the caller to join.
     */
    public boolean saveStereoImage(String path, int tx, int ty, float angle, int mode, String pathL, String pathR) {
        Matrix turn = new Matrix();
        turn.setRotate(-angle, right.getWidth() / 2f - tx, right.getHeight() / 2f - ty);
        Bitmap turned = transform(right, turn, right.getWidth(), right.getHeight());
        int x0 = Math.max(0, -tx);
        int y0 = Math.max(0, -ty);
        int x1 = Math.min(Math.min(left.getWidth(), right.getWidth()), right.getWidth() - tx);
        int y1 = Math.min(Math.min(left.getHeight(), right.getHeight()), right.getHeight() - ty);
        if (x1 <= x0 || y1 <= y0) {
            return false;
        }
        int w = x1 - x0;
        int h = y1 - y0;
        Bitmap viewL = Bitmap.createBitmap(left, x0, y0, w, h);
        Bitmap viewR = Bitmap.createBitmap(turned, x0, y0, w, h);
        if (mode == 3) {
            return write(viewL, pathL) && write(viewR, pathR);
        }
        int[] l = pixels(viewL);
        int[] r = pixels(viewR);
        int[] out;
        int outW = w;
        int outH = h;
        switch (mode) {
            case 0:
                out = new int[w * h];
                for (int i = 0; i < out.length; i++) {
                    int greyR = grey(r[i]);
                    out[i] = Color.rgb(grey(l[i]), greyR, greyR);
                }
                break;
            case 2:
            case 4:
                outW = 2 * w;
                out = new int[outW * h];
                for (int y = 0; y < h; y++) {
                    System.arraycopy(mode == 2 ? l : r, y * w, out, y * outW, w);
                    System.arraycopy(mode == 2 ? r : l, y * w, out, y * outW + w, w);
                }
                break;
            case 5:
                outH = 2 * h;
                out = new int[w * outH];
                System.arraycopy(l, 0, out, 0, l.length);
                System.arraycopy(r, 0, out, l.length, r.length);
                break;
            case 6:
                out = l;
                for (int y = 1; y < h; y += 2) {
                    System.arraycopy(r, y * w, out, y * w, w);
                }
                break;
            default:
                out = l;
                anaglyph(out, r);
                break;
        }
        return write(Bitmap.createBitmap(out, outW, outH, Bitmap.Config.ARGB_8888), path);
    }

    public void releaseImages() {
        for (Bitmap bitmap : new Bitmap[] { left, right, adjusted }) {
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
        left = null;
        right = null;
        adjusted = null;
    }

    private static Bitmap transform(Bitmap source, Matrix matrix, int width, int height) {
        Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        canvas.drawColor(Color.BLACK);
        canvas.drawBitmap(source, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
        return out;
    }

    private static int[] pixels(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }

    /** Red from the left pixels, green and blue from the right ones, into the left array. */
    private static void anaglyph(int[] l, int[] r) {
        for (int i = 0; i < l.length; i++) {
            l[i] = (l[i] & 0xFFFF0000) | (r[i] & 0x0000FFFF);
        }
    }

    private static int grey(int color) {
        return (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
    }

    private static boolean write(Bitmap bitmap, String path) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        } catch (IOException e) {
            return false;
        }
    }
}
