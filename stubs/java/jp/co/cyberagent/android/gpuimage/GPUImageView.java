/*
 * Stand-in for GPUImage's view (jp.co.cyberagent.android.gpuimage, 1.x layout, in the variant the app
 * was built with, whose saveToPictures takes a rotation and calls back with the File). The OpenGL
 * surface is replaced by an ImageView showing the GPUImage's image with the filter applied
 * (centre-cropped to the view); saveToPictures writes that image as a JPEG to
 * Pictures/<folderName>/<fileName>.
 */
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class GPUImageView extends FrameLayout {

    private static final String TAG = "GPUImageView";

    public interface OnPictureSavedListener {
        void onPictureSaved(File file);
    }

    private final GPUImage gpuImage = new GPUImage(this);
    private final ImageView surface;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean paused;

    public GPUImageView(Context context) {
        this(context, null);
    }

    public GPUImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        surface = new ImageView(context);
        surface.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(surface, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public GPUImage getGPUImage() {
        return gpuImage;
    }

    public void setFilter(GPUImageFilter filter) {
        gpuImage.setFilter(filter);
    }

    public void setImage(Bitmap bitmap) {
        gpuImage.setImage(bitmap);
    }

    /** Draws the image again with the filters' current values (on the main thread). */
    public void requestRender() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(this::requestRender);
            return;
        }
        if (!paused) {
            surface.setImageBitmap(gpuImage.getBitmapWithFilterApplied());
        }
    }

    /** Stops showing new images until onResume. */
    public void onPause() {
        paused = true;
    }

    public void onResume() {
        paused = false;
        requestRender();
    }

    public void saveToPictures(String folderName, String fileName, int degrees,
                               OnPictureSavedListener listener) {
        saveToPictures(folderName, fileName, degrees, 1, listener);
    }

    /**
     * Writes the filtered image, turned clockwise by degrees and shrunk by sampleSize (1: full
     * size), as a JPEG, then calls the listener on the main thread with the file. Nothing is written
     * before the view has an image.
     */
    public void saveToPictures(String folderName, String fileName, int degrees, int sampleSize,
                               final OnPictureSavedListener listener) {
        Bitmap image = gpuImage.getBitmapWithFilterApplied();
        if (image == null) {
            Log.w(TAG, "no image to save yet");
            return;
        }
        image = GPUImage.orient(image, degrees, false, false);
        if (sampleSize > 1) {
            image = Bitmap.createScaledBitmap(image, Math.max(1, image.getWidth() / sampleSize),
                    Math.max(1, image.getHeight() / sampleSize), true);
        }
        final File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                folderName + "/" + fileName);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            Log.e(TAG, "cannot write " + file, e);
            return;
        }
        if (listener != null) {
            mainHandler.post(() -> listener.onPictureSaved(file));
        }
    }
}
