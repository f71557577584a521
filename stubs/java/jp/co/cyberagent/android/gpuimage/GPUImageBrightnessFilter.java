/*
 * Stand-in for GPUImage's brightness filter (jp.co.cyberagent.android.gpuimage, 1.x layout), on the
 * CPU: adds brightness (-1..1, 0 leaves the image as it is) to each colour channel.
 */
package jp.co.cyberagent.android.gpuimage;

import android.graphics.ColorMatrix;

public class GPUImageBrightnessFilter extends GPUImageFilter {

    private float brightness;

    public GPUImageBrightnessFilter() {
        this(0.0f);
    }

    public GPUImageBrightnessFilter(float brightness) {
        this.brightness = brightness;
    }

    public void setBrightness(float brightness) {
        this.brightness = brightness;
    }

    @Override
    protected ColorMatrix getColorMatrix() {
        float offset = brightness * 255;
        return new ColorMatrix(new float[]{
                1, 0, 0, 0, offset,
                0, 1, 0, 0, offset,
                0, 0, 1, 0, offset,
                0, 0, 0, 1, 0});
    }
}
