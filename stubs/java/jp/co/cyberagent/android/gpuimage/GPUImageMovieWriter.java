/*
 * Stand-in for the movie writer filter of the GPUImage fork the app was built with
 * (jp.co.cyberagent.android.gpuimage, 1.x layout; it encoded the filtered frames into a video file).
 * No encoder runs here: startRecording creates the file it is given and stopRecording closes it.
 * As a filter it passes the image through.
 */
package jp.co.cyberagent.android.gpuimage;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class GPUImageMovieWriter extends GPUImageFilter {

    private static final String TAG = "GPUImageMovieWriter";

    private FileOutputStream output;

    /** Width, height and degrees are those of the video the real writer would encode. */
    public void startRecording(String outputPath, int width, int height, int degrees) {
        stopRecording();
        try {
            File file = new File(outputPath);
            File parent = file.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            output = new FileOutputStream(file);
        } catch (IOException e) {
            Log.e(TAG, "cannot create " + outputPath, e);
        }
    }

    public void stopRecording() {
        if (output == null) {
            return;
        }
        try {
            output.close();
        } catch (IOException e) {
            Log.e(TAG, "cannot close the recording", e);
        }
        output = null;
    }
}
