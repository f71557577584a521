package com.normerex.tacticalnavigation.geo_camera.utils;

import android.graphics.ColorMatrix;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * Tints the image in one colour: each pixel's luminance times the colour (r, g, b, a in 0..1),
 * blended with the original by intensity (0 leaves the image as it is, 1 is fully tinted). Used for
 * the night-vision green and the binoculars' red/green/yellow modes.
 */
public class GPUImageMonochromeFilter extends GPUImageFilter {

    private float intensity;
    private float[] color;

    /**
     * Full intensity in neutral grey, i.e. a black-and-white image.
     */
    public GPUImageMonochromeFilter() {
        this(1.0f, new float[]{1.0f, 1.0f, 1.0f, 1.0f});
    }

    public GPUImageMonochromeFilter(float intensity, float[] color) {
        this.intensity = intensity;
        this.color = color;
    }

    public void setIntensity(float intensity) {
        this.intensity = intensity;
    }

    public void setColor(float[] color) {
        this.color = color;
    }

    @Override
    protected ColorMatrix getColorMatrix() {
        // Rec. 709 luminance weights.
        float[] weights = {0.2125f, 0.7154f, 0.0721f};
        float keep = 1.0f - intensity;
        float[] m = new float[20];
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                m[row * 5 + col] = intensity * color[row] * weights[col] + (row == col ? keep : 0);
            }
        }
        m[18] = 1;
        return new ColorMatrix(m);
    }
}
