/*
 * Stand-in for GPUImage's exposure filter (jp.co.cyberagent.android.gpuimage, 1.x layout), on the
 * CPU: multiplies each colour channel by 2^exposure (exposure in stops, 0 leaves the image as it is).
 */
package jp.co.cyberagent.android.gpuimage;

import android.graphics.ColorMatrix;

public class GPUImageExposureFilter extends GPUImageFilter {

    private float exposure;

    public GPUImageExposureFilter(float exposure) {
        this.exposure = exposure;
    }

    public void setExposure(float exposure) {
        this.exposure = exposure;
    }

    @Override
    protected ColorMatrix getColorMatrix() {
        float gain = (float) Math.pow(2, exposure);
        ColorMatrix colorMatrix = new ColorMatrix();
        colorMatrix.setScale(gain, gain, gain, 1);
        return colorMatrix;
    }
}
