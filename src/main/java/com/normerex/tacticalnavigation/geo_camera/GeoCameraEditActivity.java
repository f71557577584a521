/*
 * Loads one stored photo into a GPU-filtered preview, lets a single seek bar tune brightness,
 * contrast, saturation or hue, offers cropping through UCrop, and saves the filtered result as a
 * JPEG in the public Pictures folder. The photo comes from the file manager at the "pos" intent
 * index, or from a URI restored after recreation or returned by a crop. The four progress values
 * and the selected-button tag are the shared state: button clicks choose which value the seek bar
 * edits, and onSaveInstanceState carries them all across recreation. onCreate must build the
 * filter group before initListeners, because initListeners decodes the image and setBitmap
 * attaches that group to a freshly created view. Saving runs on a background task, then the file
 * is registered with the file manager and the media store before the activity closes.
 */
package com.normerex.tacticalnavigation.geo_camera;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.normerex.tacticalnavigation.R;
import com.normerex.tacticalnavigation.geo_camera.utils.GPUImageFilterTools;
import com.normerex.tacticalnavigation.geo_camera.utils.GeoCameraFileManager;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import jp.co.cyberagent.android.gpuimage.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageHueFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageView;
import jp.co.cyberagent.android.gpuimage.GPUImageView.OnPictureSavedListener;

public class GeoCameraEditActivity extends AppCompatActivity {

    /**
     * Recreated by every setBitmap call; it stays null when no bitmap could be decoded, which the
     * seek bar listener treats as a reason to finish.
     */
    private GPUImageView img;
    private SeekBar seekBar;
    /**
     * Index into GeoCameraFileManager taken from the "pos" extra; used only while sourceUri is
     * still null.
     */
    private int position;
    private Bitmap originalBitmap;
    private TextView btnBrightness, btnContrast, btnSaturation, btnHue;
    private RelativeLayout layRoot;
    private int screenWidth, screenHeight;
    /**
     * Progress value btnRefresh restores; each adjustment button sets it to that adjustment's
     * starting value (50, 25, 50 or 0).
     */
    private int resetValue;
    /**
     * Current image URI, either the FileProvider URI of the stored photo or the latest crop
     * output; it is saved in the instance state so a cropped image survives recreation.
     */
    private Uri sourceUri;
    private TextView btnCrop;
    /**
     * Chain of the four adjustment filters, reused on each new GPUImageView.
     */
    private GPUImageFilterGroup mFilter;


    private GPUImageFilterTools.FilterAdjuster brightnessFilterAdjuster;
    private GPUImageFilterTools.FilterAdjuster contrastFilterAdjuster;
    private GPUImageFilterTools.FilterAdjuster saturationFilterAdjuster;
    private GPUImageFilterTools.FilterAdjuster hueFilterAdjuster;

    /**
     * Starting values match the reset values of the matching buttons, so a fresh screen and a
     * refresh agree.
     */
    private int brightnessProgress = 50;
    private int contrastProgress = 25;
    private int saturationProgress = 50;
    private int hueProgress = 0;
    private View layProgress;


    /**
     * 0 brightness, 1 contrast, 2 saturation, 3 hue; used after recreation to reselect the same
     * button.
     */
    private int selectedButtonTag = 0;


    /**
     * Screen size in pixels, read once and used by setBitmap to fit the preview.
     */
    public void initScreenSize() {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        screenWidth = displaymetrics.widthPixels;
        screenHeight = displaymetrics.heightPixels;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt("brightnessProgress", brightnessProgress);
        outState.putInt("contrastProgress", contrastProgress);
        outState.putInt("saturationProgress", saturationProgress);
        outState.putInt("hueProgress", hueProgress);
        outState.putInt("selectedButtonTag", selectedButtonTag);
        // Stored only when set; onCreate reads it back as null otherwise, and initListeners then
        // rebuilds it from the position.
        if (sourceUri != null) outState.putParcelable("sourceUri", sourceUri);

        super.onSaveInstanceState(outState);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The no-title feature must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.geo_camera_activity_edit);

        // Defaults to the first photo when no extras are passed.
        position = 0;
        if (getIntent() != null && getIntent().getExtras() != null) {
            position = getIntent().getIntExtra("pos", 0);
        }

        // Restores the slider state before the views and filters are built, so the clicks and
        // adjust calls below use the saved numbers.
        if (savedInstanceState != null) {
            brightnessProgress = savedInstanceState.getInt("brightnessProgress", brightnessProgress);
            contrastProgress = savedInstanceState.getInt("contrastProgress", contrastProgress);
            saturationProgress = savedInstanceState.getInt("saturationProgress", saturationProgress);
            hueProgress = savedInstanceState.getInt("hueProgress", hueProgress);
            selectedButtonTag = savedInstanceState.getInt("selectedButtonTag", selectedButtonTag);
            sourceUri = savedInstanceState.getParcelable("sourceUri");
        }


        // Screen size must be known before initListeners calls setBitmap, and the views must be
        // found before any listener is attached.
        initScreenSize();
        connectViews();

        GPUImageBrightnessFilter brightnessFilter = new GPUImageBrightnessFilter();
        // Contrast starts at 1.0 and hue at 0, both neutral settings for these filters.
        GPUImageContrastFilter contrastFilter = new GPUImageContrastFilter(1.0f);
        GPUImageSaturationFilter saturationFilter = new GPUImageSaturationFilter();
        GPUImageHueFilter hueFilter = new GPUImageHueFilter(0f);

        brightnessFilterAdjuster = new GPUImageFilterTools.FilterAdjuster(brightnessFilter);
        contrastFilterAdjuster = new GPUImageFilterTools.FilterAdjuster(contrastFilter);
        saturationFilterAdjuster = new GPUImageFilterTools.FilterAdjuster(saturationFilter);
        hueFilterAdjuster = new GPUImageFilterTools.FilterAdjuster(hueFilter);

        List<GPUImageFilter> filters = new LinkedList<>();
        filters.add(brightnessFilter);
        filters.add(contrastFilter);
        filters.add(saturationFilter);
        filters.add(hueFilter);

        // Built before initListeners because setBitmap applies this group to the new view.
        mFilter = new GPUImageFilterGroup(filters);


        initListeners();

        // The seek bar listener is attached only afterwards, so the clicks here move the bar
        // without reaching any adjuster; restored values are therefore pushed into the filters
        // explicitly.
        if (savedInstanceState != null) {
            switch (selectedButtonTag) {
                case 0:
                    btnBrightness.performClick();
                    break;
                case 1:
                    btnContrast.performClick();
                    break;
                case 2:
                    btnSaturation.performClick();
                    break;
                case 3:
                    btnHue.performClick();
                    break;
            }


            brightnessFilterAdjuster.adjust(brightnessProgress);
            contrastFilterAdjuster.adjust(contrastProgress);
            saturationFilterAdjuster.adjust(saturationProgress);
            hueFilterAdjuster.adjust(hueProgress);

            // Null when decoding failed, in which case there is nothing to redraw.
            if (img != null) img.requestRender();
        } else {
            btnBrightness.performClick();
        }

        // Routes every progress change to the filter whose button is selected and records it, so
        // switching buttons and recreation can restore it.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (btnBrightness.isSelected()) {
                    brightnessFilterAdjuster.adjust(progress);
                    brightnessProgress = progress;
                } else if (btnContrast.isSelected()) {
                    contrastFilterAdjuster.adjust(progress);
                    contrastProgress = progress;
                } else if (btnSaturation.isSelected()) {
                    saturationFilterAdjuster.adjust(progress);
                    saturationProgress = progress;
                } else if (btnHue.isSelected()) {
                    hueFilterAdjuster.adjust(progress);
                    hueProgress = progress;
                }
                // With no preview view there is nothing to edit, so the screen closes.
                if (img != null) {
                    img.requestRender();
                } else {
                    finish();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });


    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Looks up the views used by the listeners; must run before initListeners and before any
     * performClick.
     */
    private void connectViews() {
        btnBrightness = findViewById(R.id.btnBrightness);
        btnContrast = findViewById(R.id.btnContrast);
        btnSaturation = findViewById(R.id.btnSaturation);
        btnHue = findViewById(R.id.btnHue);
        btnCrop = findViewById(R.id.btnCrop);
        seekBar = findViewById(R.id.seekBar);
        layRoot = findViewById(R.id.layRoot);
        layProgress = findViewById(R.id.layProgress);
    }

    private void initListeners() {
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Saves under a name built from the current time (year, month, day, then hour, minute,
        // second) in the folder named by the string resource, with no rotation.
        findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
                String strDate = sdf.format(new Date());
                String filename = strDate + ".jpg";
                saveToPictures(getString(R.string.geo_camera_folder_name), filename, 0, new GPUImageView.OnPictureSavedListener() {
                    // Posted to the main thread by SaveTask, only after the JPEG was written.
                    @Override
                    public void onPictureSaved(File file) {
                        GeoCameraFileManager.getInstance().addPhoto(file);
                        try {
                            ContentValues image = new ContentValues();
                            image.put(MediaStore.Images.ImageColumns.TITLE, getString(R.string.app_name));
                            image.put(MediaStore.Images.ImageColumns.DESCRIPTION, getString(R.string.app_name));
                            image.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
                            // Bucket id is the hash of the lowercased full path, and the raw
                            // "_data" column carries the absolute path for the media store row.
                            image.put(MediaStore.Images.Media.BUCKET_ID, file.toString().toLowerCase(Locale.US).hashCode());
                            image.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, file.getName().toLowerCase(Locale.US));
                            image.put("_data", file.getAbsolutePath());

                            addToGallery(file, image);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        setResult(RESULT_OK);
                        onBackPressed();
                    }
                });
            }
        });

        findViewById(R.id.btnRefresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moving the bar fires the listener, so the selected filter and its stored
                // progress are reset together.
                seekBar.setProgress(resetValue);
            }
        });

        try {

            // Builds a content URI for the photo at the given position through the app's
            // FileProvider authority; skipped when a URI was restored.
            if (sourceUri == null)
                sourceUri = FileProvider.getUriForFile(GeoCameraEditActivity.this, "com.normerex.tacticalnavigation.provider", new File(GeoCameraFileManager.getInstance().getPath(position)));
        } catch (Exception e) {
            // Without a source URI nothing can be shown, so the screen closes and the remaining
            // listeners are not attached.
            finish();
            e.printStackTrace();
            return;
        }

        try {
            // If the file cannot be opened the error is printed and no preview view is created.
            originalBitmap = decodeUri(sourceUri);
            setBitmap(originalBitmap);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        // Each adjustment button selects only itself before moving the bar, so when the move fires
        // the listener the stored value goes back to the right filter; it also sets the value
        // btnRefresh returns to.
        btnBrightness.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnBrightness.setSelected(true);
                btnContrast.setSelected(false);
                btnSaturation.setSelected(false);
                btnHue.setSelected(false);
                resetValue = 50;
                seekBar.setProgress(brightnessProgress);
                selectedButtonTag = 0;
            }
        });

        btnContrast.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnBrightness.setSelected(false);
                btnContrast.setSelected(true);
                btnSaturation.setSelected(false);
                btnHue.setSelected(false);
                resetValue = 25;
                seekBar.setProgress(contrastProgress);
                selectedButtonTag = 1;
            }
        });

        btnSaturation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnBrightness.setSelected(false);
                btnContrast.setSelected(false);
                btnSaturation.setSelected(true);
                btnHue.setSelected(false);
                resetValue = 50;
                seekBar.setProgress(saturationProgress);
                selectedButtonTag = 2;
            }
        });

        btnHue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnBrightness.setSelected(false);
                btnContrast.setSelected(false);
                btnSaturation.setSelected(false);
                btnHue.setSelected(true);
                resetValue = 0;
                seekBar.setProgress(hueProgress);
                selectedButtonTag = 3;
            }
        });

        btnCrop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri destinationUri;
                // On Android 11 and later the crop output goes to the public Downloads folder
                // under a name prefixed with the current milliseconds; older versions use one
                // fixed name at the storage root.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                    destinationUri = Uri.fromFile(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), String.valueOf(System.currentTimeMillis()) + "tmp00_avatar.jpg"));
                else
                    destinationUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "tmp00_avatar.jpg"));

                UCrop.Options options = new UCrop.Options();
                options.setToolbarWidgetColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                options.setToolbarColor(ContextCompat.getColor(getApplicationContext(), R.color.geo_camera_orange));
                options.setStatusBarColor(ContextCompat.getColor(getApplicationContext(), R.color.geo_camera_dark_orange));

                // Starts UCrop for a result; onActivityResult picks up the cropped file.
                UCrop.of(sourceUri, destinationUri)
                        .withOptions(options)
                        .start(GeoCameraEditActivity.this);
            }
        });

    }

    /**
     * Inserts the media store row, then asks the media scanner to index the file; the scan
     * callback does nothing and any exception here is swallowed.
     */
    private void addToGallery(File path, ContentValues image) {
        try {
            ContentResolver cr = getContentResolver();
            cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
            MediaScannerConnection.scanFile(GeoCameraEditActivity.this, new String[]{path.getAbsolutePath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String path, Uri uri) {
                }
            });
        } catch (Exception e) {

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful crop results are handled; a cancelled crop keeps the current image.
        if (resultCode == Activity.RESULT_OK && requestCode == UCrop.REQUEST_CROP) {
            Uri resultUri = UCrop.getOutput(data);
            try {
                originalBitmap = decodeUri(resultUri);
                setBitmap(originalBitmap);
                // Updated only after a successful decode, so a later crop or recreation starts
                // from the cropped image.
                sourceUri = resultUri;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the whole image at full size; openInputStream throws FileNotFoundException for a
     * missing source, and an undecodable stream yields null, which setBitmap ignores.
     */
    private Bitmap decodeUri(Uri selectedImage) throws FileNotFoundException {
        InputStream in = getContentResolver().openInputStream(selectedImage);
        try {
            return BitmapFactory.decodeStream(in, null, null);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }


    // Scales the image to fit the screen and centers it along the free axis
    private void setBitmap(Bitmap bmp) {
        if (bmp == null) return;

        // Halving both sides (integer division, so an odd size drops half a pixel) leaves the
        // aspect ratio as the only thing that matters below.
        float width = bmp.getWidth() / 2;
        float height = bmp.getHeight() / 2;
        float x = 0;
        float y = 0;
        // Landscape screen, for example 1920x1080 with a 4000x3000 photo: halves 2000x1500, width
        // 1080/1500*2000 = 1440, x = (1920-1440)/2 = 240, height 1080.
        if (screenWidth > screenHeight) {
            width = screenHeight / height * width;
            x = (screenWidth - width) / 2;
            if (x < 0) x = 0;

            height = screenHeight;
        } else {
            height = height * (screenWidth / width);
            y = (screenHeight - height) / 2;
            if (y < 0) y = 0;

            width = screenWidth;
        }
        // The old preview is removed so only one GPUImageView is in the layout at a time.
        if (img != null) layRoot.removeView(img);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) (width), (int) (height));
        img = new GPUImageView(this);
        // Added at index 0 so it is drawn beneath the other children of the root layout.
        layRoot.addView(img, 0, lp);

        img.setX(x);
        img.setY(y);
        img.setImage(bmp);

        // The same filter group is reattached, so the current adjustments carry over to a new or
        // cropped image.
        img.setFilter(mFilter);
    }


    /**
     * Shows the progress overlay, which SaveTask hides in onPostExecute whether or not the save
     * worked.
     */
    public void saveToPictures(final String folderName, final String fileName, final int rotation,
                               final OnPictureSavedListener listener) {

        layProgress.setVisibility(View.VISIBLE);

        final SaveTask saveTask = new SaveTask(folderName, fileName, rotation, listener);
        saveTask.execute();
    }

    /**
     * Renders the filtered preview off the main thread, optionally rotates it, writes it as a JPEG
     * and reports back through a handler.
     */
    private class SaveTask extends AsyncTask<Void, Void, Void> {

        private final String mFolderName;
        private final String mFileName;
        private final int mWidth;
        private final int mHeight;
        private final int mRotation;
        private final OnPictureSavedListener mListener;
        private final Handler mHandler;

        public SaveTask(final String folderName, final String fileName, int rotation,
                        final OnPictureSavedListener listener) {
            // Width and height default to 0 in this constructor.
            this(folderName, fileName, 0, 0, rotation, listener);
        }

        public SaveTask(final String folderName, final String fileName, int width, int height, int rotation,
                        final OnPictureSavedListener listener) {
            mFolderName = folderName;
            mFileName = fileName;
            mWidth = width;
            mHeight = height;
            mRotation = rotation;
            mListener = listener;

            // Created on the thread that builds the task, the main thread here, so posted toasts
            // and listener calls run on the UI thread.
            mHandler = new Handler();
        }

        @Override
        protected Void doInBackground(final Void... params) {
            try {
                Bitmap bitmap = null;
                // Reads the image from the current preview view with the whole filter group
                // applied.
                bitmap = img.getGPUImage().getBitmapWithFilterApplied();
                // A rotation of 0, as the save button passes, keeps the rendered bitmap as is.
                if (mRotation != 0) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(mRotation);

                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                            bitmap.getHeight(), matrix, true);
                }

                saveImage(mFolderName, mFileName, bitmap);
            } catch (Exception e) {
                e.printStackTrace();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(GeoCameraEditActivity.this, "The photo could not be saved.", Toast.LENGTH_LONG).show();
                    }
                });
            }

            return null;
        }

        private void saveImage(final String folderName, final String fileName, final Bitmap image) {
            File path = Environment
                    .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            // Target is Pictures/folderName/fileName in shared storage; the folder is created
            // first if missing.
            final File file = new File(path, folderName + "/" + fileName);

            try {
                file.getParentFile().mkdirs();
                FileOutputStream out = new FileOutputStream(file);
                try {
                    // JPEG at quality 100; the stream is closed even when compression throws.
                    image.compress(CompressFormat.JPEG, 100, out);
                } finally {
                    out.close();
                }

                // The listener is told only after the file is fully written and closed.
                if (mListener != null) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mListener.onPictureSaved(file);
                        }
                    });
                }
            } catch (IOException e) {
                e.printStackTrace();
                // Wrapped so the failure reaches the catch in doInBackground, which shows the
                // toast.
                throw new RuntimeException(e);
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Runs on the main thread after doInBackground returns, on success or failure.
            layProgress.setVisibility(View.GONE);


        }

    }


}
