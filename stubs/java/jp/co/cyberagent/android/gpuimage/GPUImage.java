/*
 * Stand-in for GPUImage (jp.co.cyberagent.android.gpuimage, 1.x layout), whose OpenGL renderer can't
 * run here. It holds the image a GPUImageView shows: the latest preview frame of the camera given to
 * setUpCamera (NV21 frames of the camera's preview size, turned upright by the given degrees and
 * flipped as asked), or the bitmap given to setImage. The filter chain is applied on the CPU.
 */
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.util.Log;

public class GPUImage {

    private static final String TAG = "GPUImage";

    private final GPUImageView view;
    private GPUImageFilter filter = new GPUImageFilter();
    private Bitmap image;

    GPUImage(GPUImageView view) {
        this.view = view;
    }

    /**
     * Shows the camera's preview frames from now on and starts its preview. degrees turns each frame
     * clockwise (0, 90, 180 or 270); the flips mirror it afterwards (a front camera's selfie view).
     */
    public void setUpCamera(final Camera camera, final int degrees, final boolean flipHorizontal,
                            final boolean flipVertical) {
        camera.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera frameCamera) {
                try {
                    Camera.Size size = camera.getParameters().getPreviewSize();
                    Bitmap frame = decodeNv21(data, size.width, size.height);
                    if (frame == null) {
                        return;
                    }
                    setImage(orient(frame, degrees, flipHorizontal, flipVertical));
                } catch (RuntimeException e) {
                    // A camera released while a frame was on its way.
                    Log.w(TAG, "preview frame dropped", e);
                }
            }
        });
        camera.startPreview();
    }

    /** The image shown, with the current filter values applied; null before any image came. */
    public Bitmap getBitmapWithFilterApplied() {
        Bitmap source;
        GPUImageFilter current;
        synchronized (this) {
            source = image;
            current = filter;
        }
        if (source == null) {
            return null;
        }
        Bitmap result = current.apply(source);
        // The caller owns what it gets: never the kept source itself.
        return result == source ? source.copy(Bitmap.Config.ARGB_8888, false) : result;
    }

    void setFilter(GPUImageFilter filter) {
        synchronized (this) {
            this.filter = filter;
        }
        view.requestRender();
    }

    void setImage(Bitmap bitmap) {
        synchronized (this) {
            image = bitmap;
        }
        view.requestRender();
    }

    /** NV21 (the camera's default preview format): a Y plane, then interleaved V/U at half size. */
    static Bitmap decodeNv21(byte[] data, int width, int height) {
        int frameSize = width * height;
        if (data == null || width <= 0 || height <= 0 || data.length < frameSize + frameSize / 2) {
            return null;
        }
        int[] pixels = new int[frameSize];
        for (int y = 0; y < height; y++) {
            int uvRow = frameSize + (y >> 1) * width;
            for (int x = 0; x < width; x++) {
                int lum = data[y * width + x] & 0xff;
                int uvIndex = uvRow + (x & ~1);
                int v = (data[uvIndex] & 0xff) - 128;
                int u = (data[uvIndex + 1] & 0xff) - 128;
                // Full-range (JFIF) YUV to RGB.
                int r = clamp(lum + 1.402f * v);
                int g = clamp(lum - 0.344136f * u - 0.714136f * v);
                int b = clamp(lum + 1.772f * u);
                pixels[y * width + x] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /** Turns the image clockwise by degrees (taken to the nearest quarter turn), then mirrors it. */
    static Bitmap orient(Bitmap source, int degrees, boolean flipHorizontal, boolean flipVertical) {
        int turns = Math.round(degrees / 90f) & 3;
        if (turns == 0 && !flipHorizontal && !flipVertical) {
            return source;
        }
        int width = source.getWidth();
        int height = source.getHeight();
        int[] in = new int[width * height];
        source.getPixels(in, 0, width, 0, 0, width, height);
        int outWidth = turns % 2 == 0 ? width : height;
        int outHeight = turns % 2 == 0 ? height : width;
        int[] out = new int[in.length];
        for (int y = 0; y < outHeight; y++) {
            for (int x = 0; x < outWidth; x++) {
                int tx = flipHorizontal ? outWidth - 1 - x : x;
                int ty = flipVertical ? outHeight - 1 - y : y;
                int sx, sy;
                switch (turns) {
                    case 1:
                        sx = ty;
                        sy = height - 1 - tx;
                        break;
                    case 2:
                        sx = width - 1 - tx;
                        sy = height - 1 - ty;
                        break;
                    case 3:
                        sx = width - 1 - ty;
                        sy = tx;
                        break;
                    default:
                        sx = tx;
                        sy = ty;
                }
                out[y * outWidth + x] = in[sy * width + sx];
            }
        }
        return Bitmap.createBitmap(out, outWidth, outHeight, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(float value) {
        return value <= 0 ? 0 : value >= 255 ? 255 : Math.round(value);
    }
}
