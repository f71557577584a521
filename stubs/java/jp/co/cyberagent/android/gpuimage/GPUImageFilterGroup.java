/*
 * Stand-in for GPUImage's filter group (jp.co.cyberagent.android.gpuimage, 1.x layout): applies its
 * filters one after the other, in list order, each to the previous one's output.
 */
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public class GPUImageFilterGroup extends GPUImageFilter {

    private final List<GPUImageFilter> filters;

    public GPUImageFilterGroup(List<GPUImageFilter> filters) {
        this.filters = new ArrayList<>(filters);
    }

    @Override
    public Bitmap apply(Bitmap source) {
        Bitmap image = source;
        for (GPUImageFilter filter : filters) {
            image = filter.apply(image);
        }
        return image;
    }
}
