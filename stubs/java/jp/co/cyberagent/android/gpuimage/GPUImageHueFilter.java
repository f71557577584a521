/*
 * Stand-in for GPUImage's hue filter (jp.co.cyberagent.android.gpuimage, 1.x layout), on the CPU:
 * turns the hue by the given degrees, keeping the luminance (0 leaves the image as it is).
 */
package jp.co.cyberagent.android.gpuimage;

import android.graphics.ColorMatrix;

public class GPUImageHueFilter extends GPUImageFilter {

    private float hue;

    public GPUImageHueFilter(float hue) {
        this.hue = hue;
    }

    public void setHue(float hue) {
        this.hue = hue;
    }

    @Override
    protected ColorMatrix getColorMatrix() {
        // Rotation about the grey axis with luminance weights 0.213, 0.715, 0.072 (the hue-rotate
        // matrix of the SVG/CSS filter specs).
        double angle = Math.toRadians(hue);
        float c = (float) Math.cos(angle);
        float s = (float) Math.sin(angle);
        return new ColorMatrix(new float[]{
                0.213f + c * 0.787f - s * 0.213f, 0.715f - c * 0.715f - s * 0.715f, 0.072f - c * 0.072f + s * 0.928f, 0, 0,
                0.213f - c * 0.213f + s * 0.143f, 0.715f + c * 0.285f + s * 0.140f, 0.072f - c * 0.072f - s * 0.283f, 0, 0,
                0.213f - c * 0.213f - s * 0.787f, 0.715f - c * 0.715f + s * 0.715f, 0.072f + c * 0.928f + s * 0.072f, 0, 0,
                0, 0, 0, 1, 0});
    }
}
