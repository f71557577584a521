/*
 * Stand-in for GPUImage's filter base class (jp.co.cyberagent.android.gpuimage, 1.x layout), whose
 * OpenGL shaders can't run here: a filter works on the CPU, on a bitmap's pixels. A filter that
 * changes colours gives a ColorMatrix; the base filter passes the image through unchanged.
 */
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;
import android.graphics.ColorMatrix;

public class GPUImageFilter {

    /** The colour change this filter makes, or null when it leaves colours alone. */
    protected ColorMatrix getColorMatrix() {
        return null;
    }

    /** Returns the image with this filter applied (the source itself when nothing changes). */
    public Bitmap apply(Bitmap source) {
        ColorMatrix colorMatrix = getColorMatrix();
        if (colorMatrix == null) {
            return source;
        }
        int width = source.getWidth();
        int height = source.getHeight();
        int[] pixels = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);
        // The 4x5 matrix works on 0..255 channel values, its fifth column being an offset.
        float[] m = colorMatrix.getArray();
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            int a = p >>> 24, r = (p >> 16) & 0xff, g = (p >> 8) & 0xff, b = p & 0xff;
            int nr = clamp(m[0] * r + m[1] * g + m[2] * b + m[3] * a + m[4]);
            int ng = clamp(m[5] * r + m[6] * g + m[7] * b + m[8] * a + m[9]);
            int nb = clamp(m[10] * r + m[11] * g + m[12] * b + m[13] * a + m[14]);
            int na = clamp(m[15] * r + m[16] * g + m[17] * b + m[18] * a + m[19]);
            pixels[i] = (na << 24) | (nr << 16) | (ng << 8) | nb;
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(float value) {
        return value <= 0 ? 0 : value >= 255 ? 255 : Math.round(value);
    }
}
