/*
 * Stand-in for GPUImage's transform filter (jp.co.cyberagent.android.gpuimage, 1.x layout), on the
 * CPU: the 4x4 transform (OpenGL column order, as android.opengl.Matrix builds it) moves the image in
 * the view's -1..1 coordinates around its centre, e.g. a scale of 2 shows the middle half twice as
 * large. Its x/y part is turned into a Matrix in pixels; parts moved out of the image stay black.
 */
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class GPUImageTransformFilter extends GPUImageFilter {

    private float[] transform3D = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};

    public void setTransform3D(float[] transform3D) {
        this.transform3D = transform3D.clone();
    }

    @Override
    public Bitmap apply(Bitmap source) {
        int width = source.getWidth();
        int height = source.getHeight();
        float[] t = transform3D;
        float cx = width / 2f, cy = height / 2f;
        // Pixel y runs down where GL's runs up, and GL's units are half the width/height.
        float a = t[0], b = -t[4] * width / height, d = -t[1] * height / width, e = t[5];
        Matrix matrix = new Matrix();
        matrix.setValues(new float[]{
                a, b, cx + t[12] * cx - (a * cx + b * cy),
                d, e, cy - t[13] * cy - (d * cx + e * cy),
                0, 0, 1});
        if (matrix.isIdentity()) {
            return source;
        }
        Matrix inverse = new Matrix();
        if (!matrix.invert(inverse)) {
            return Bitmap.createBitmap(new int[width * height], width, height, Bitmap.Config.ARGB_8888);
        }
        float[] v = new float[9];
        inverse.getValues(v);
        int[] in = new int[width * height];
        int[] out = new int[width * height];
        source.getPixels(in, 0, width, 0, 0, width, height);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Nearest source pixel for this pixel's centre.
                float px = x + 0.5f, py = y + 0.5f;
                int sx = (int) Math.floor(v[0] * px + v[1] * py + v[2]);
                int sy = (int) Math.floor(v[3] * px + v[4] * py + v[5]);
                out[y * width + x] = sx >= 0 && sx < width && sy >= 0 && sy < height
                        ? in[sy * width + sx] : 0xff000000;
            }
        }
        return Bitmap.createBitmap(out, width, height, Bitmap.Config.ARGB_8888);
    }
}
