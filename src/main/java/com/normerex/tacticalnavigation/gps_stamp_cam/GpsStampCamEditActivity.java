/*
 * Shows one photo under a chain of brightness, contrast, saturation and hue GPU filters, lets the
 * user tune them with a single slider and crop the photo, then saves the filtered result as a
 * JPEG. The photo comes from a file looked up by the "pos" extra or, after a crop or recreation,
 * from sourceUri. The four selectable buttons decide which filter the slider drives. Their
 * selected state, the per-filter progress fields and the shared filter group must stay in step.
 * Saving renders off the main thread, writes into the public Pictures folder, registers the file,
 * then closes with RESULT_OK.
 */
package com.normerex.tacticalnavigation.gps_stamp_cam;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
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
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.normerex.tacticalnavigation.R;
import com.normerex.tacticalnavigation.geo_camera.utils.GPUImageFilterTools;
import com.normerex.tacticalnavigation.gps_stamp_cam.utils.GpsStampCamFileManager;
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

public class GpsStampCamEditActivity extends AppCompatActivity {

    /**
     * The last decoded, unfiltered bitmap; it is replaced when a crop result loads.
     */
    private Bitmap originalBitmap;
    /**
     * Each adjuster wraps one filter that also sits inside mFilter, so adjusting it changes what
     * img renders.
     */
    private GPUImageFilterTools.FilterAdjuster brightnessFilterAdjuster;
    private GPUImageFilterTools.FilterAdjuster contrastFilterAdjuster;
    private GPUImageFilterTools.FilterAdjuster saturationFilterAdjuster;
    private GPUImageFilterTools.FilterAdjuster hueFilterAdjuster;
    private TextView btnBrightness;
    private TextView btnContrast;
    private TextView btnSaturation;
    private TextView btnHue;
    private TextView btnCrop;
    private SeekBar seekBar;
    private GPUImageView img;
    private GPUImageFilterGroup mFilter;
    private Uri sourceUri;
    /**
     * The progress the refresh button restores for the selected control: 50, 25, 50 or 0 for
     * brightness, contrast, saturation and hue.
     */
    private int resetValue;
    /**
     * The defaults equal the reset values. selectedButtonTag is 0 to 3 in brightness, contrast,
     * saturation, hue order, and all five survive recreation through the bundle.
     */
    private int brightnessProgress = 50, contrastProgress = 25, saturationProgress = 50, hueProgress = 0, selectedButtonTag;
    /**
     * The index handed to GpsStampCamFileManager.getPath, used only when sourceUri is still null.
     */
    private int position;

    private RelativeLayout layRoot;

    private View layProgress;

    /**
     * Must run before setBitmap, which sizes the image view from these fields; onCreate calls it
     * before initListeners for that reason.
     */
    public void initScreenSize() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
    }

    private int screenWidth;
    private int screenHeight;

    /**
     * sourceUri is stored so a cropped image survives recreation instead of being reloaded from
     * position.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt("brightnessProgress", brightnessProgress);
        outState.putInt("contrastProgress", contrastProgress);
        outState.putInt("saturationProgress", saturationProgress);
        outState.putInt("hueProgress", hueProgress);
        outState.putInt("selectedButtonTag", selectedButtonTag);
        if (sourceUri != null)
            outState.putParcelable("sourceUri", sourceUri);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.not_cam_pro_activity_edit);
        position = 0;
        if (getIntent() != null && getIntent().getExtras() != null) {
            position = getIntent().getIntExtra("pos", 0);
        }
        // Restored before initListeners, because initListeners builds a URI from position only
        // when sourceUri is null.
        if (savedInstanceState != null) {
            brightnessProgress = savedInstanceState.getInt("brightnessProgress", brightnessProgress);
            contrastProgress = savedInstanceState.getInt("contrastProgress", contrastProgress);
            saturationProgress = savedInstanceState.getInt("saturationProgress", saturationProgress);
            hueProgress = savedInstanceState.getInt("hueProgress", hueProgress);
            selectedButtonTag = savedInstanceState.getInt("selectedButtonTag", selectedButtonTag);
            sourceUri = savedInstanceState.getParcelable("sourceUri");
        }
        // Views and screen size must exist before initListeners, which calls setBitmap and needs
        // layRoot and the dimensions.
        initScreenSize();
        connectViews();
        GPUImageBrightnessFilter brightnessFilter = new GPUImageBrightnessFilter();
        GPUImageContrastFilter contrastFilter = new GPUImageContrastFilter(1.0F);
        GPUImageSaturationFilter saturationFilter = new GPUImageSaturationFilter();
        GPUImageHueFilter hueFilter = new GPUImageHueFilter(0F);

        brightnessFilterAdjuster = new GPUImageFilterTools.FilterAdjuster(brightnessFilter);
        contrastFilterAdjuster = new GPUImageFilterTools.FilterAdjuster(contrastFilter);
        saturationFilterAdjuster = new GPUImageFilterTools.FilterAdjuster(saturationFilter);
        hueFilterAdjuster = new GPUImageFilterTools.FilterAdjuster(hueFilter);

        // The group applies the filters in this order: brightness, then contrast, saturation and
        // hue. It is built before initListeners so setBitmap can attach it.
        List<GPUImageFilter> filterList = new LinkedList<>();
        filterList.add(brightnessFilter);
        filterList.add(contrastFilter);
        filterList.add(saturationFilter);
        filterList.add(hueFilter);
        mFilter = new GPUImageFilterGroup(filterList);
        initListeners();

        // The seek bar listener is not attached yet, so performClick only restores the tab and
        // slider position. The stored values are therefore applied to the filters explicitly
        // below.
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
            if (img != null)
                img.requestRender();
        } else {
            // On a fresh start the slider moves to 50 without a listener, so every filter keeps
            // its constructed value until the user moves the slider.
            btnBrightness.performClick();
        }
        // It is attached after the initial clicks. From now on, a button click's setProgress fires
        // this callback whenever the value actually changes.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // At most one button is selected. If none is, the progress is ignored and only a
                // re-render happens.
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
                // img stays null until a bitmap has loaded successfully.
                if (img != null)
                    img.requestRender();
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

    private void connectViews() {
        btnBrightness = (TextView) findViewById(R.id.btnBrightness);
        btnContrast = (TextView) findViewById(R.id.btnContrast);
        btnSaturation = (TextView) findViewById(R.id.btnSaturation);
        btnHue = (TextView) findViewById(R.id.btnHue);
        btnCrop = (TextView) findViewById(R.id.btnCrop);
        seekBar = (SeekBar) findViewById(R.id.seekBar);
        layRoot = findViewById(R.id.layRoot);
        layProgress = findViewById(R.id.layProgress);
    }

    private void initListeners() {

        findViewById(R.id.btnBack).setOnClickListener(v -> onBackPressed());
        // The name has the form yyyyMMdd_HHmmss.jpg. Two saves within the same second get the same
        // name, and the later write replaces the earlier file.
        findViewById(R.id.btnSave).setOnClickListener(v -> {
            String formatDate = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
            String path = formatDate + ".jpg";
            // A rotation of 0 skips the rotation step. This callback runs on the main thread, and
            // only after the JPEG was written.
            saveToPictures(getString(R.string.not_cam_pro_folder_name), path, 0, file -> {
                GpsStampCamFileManager.getInstance().addPhoto(file);
                try {
                    ContentValues image = new ContentValues();
                    image.put(MediaStore.Images.Media.TITLE, getString(R.string.app_name));
                    image.put(MediaStore.Images.Media.DESCRIPTION, getString(R.string.app_name));
                    image.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
                    // The bucket id is the hash of the lowercased full path, while the bucket name
                    // is the lowercased file name. Any failure here is ignored, and the result is
                    // still set and the screen closed.
                    image.put(MediaStore.Images.Media.BUCKET_ID, file.toString().toLowerCase(Locale.US).hashCode());
                    image.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, file.getName().toLowerCase(Locale.US));
                    image.put("_data", file.getAbsolutePath());
                    addToGallery(file, image);
                }catch (Exception e){}
                setResult(RESULT_OK);
                onBackPressed();
            });
        });
        // If the slider already sits at resetValue, setProgress fires no change and nothing needs
        // redoing. Otherwise the listener re-applies the value to the selected filter.
        findViewById(R.id.btnRefresh).setOnClickListener(v -> {
            seekBar.setProgress(resetValue);
        });


        // A failed lookup or decode is swallowed. No image view is created then, and a later save
        // reports failure through its toast.
        try {
            if (sourceUri == null) {
                File newFile = new File(GpsStampCamFileManager.getInstance().getPath(position));
                sourceUri = FileProvider.getUriForFile(this, "com.normerex.tacticalnavigation.provider", newFile);
            }
            originalBitmap = decodeUri(sourceUri);
            setBitmap(originalBitmap);
        } catch (Exception e) {

        }


        // Each button is marked selected before setProgress, so the resulting onProgressChanged
        // goes to this button's filter and not to the previously selected one.
        btnBrightness.setOnClickListener(v -> {
            btnBrightness.setSelected(true);
            btnContrast.setSelected(false);
            btnSaturation.setSelected(false);
            btnHue.setSelected(false);

            resetValue = 50;
            seekBar.setProgress(brightnessProgress);
            selectedButtonTag = 0;
        });

        btnContrast.setOnClickListener(v -> {
            btnBrightness.setSelected(false);
            btnContrast.setSelected(true);
            btnSaturation.setSelected(false);
            btnHue.setSelected(false);

            resetValue = 25;
            seekBar.setProgress(contrastProgress);
            selectedButtonTag = 1;
        });

        btnSaturation.setOnClickListener(v -> {
            btnBrightness.setSelected(false);
            btnContrast.setSelected(false);
            btnSaturation.setSelected(true);
            btnHue.setSelected(false);

            resetValue = 50;
            seekBar.setProgress(saturationProgress);
            selectedButtonTag = 2;
        });

        btnHue.setOnClickListener(v -> {
            btnBrightness.setSelected(false);
            btnContrast.setSelected(false);
            btnSaturation.setSelected(false);
            btnHue.setSelected(true);

            resetValue = 0;
            seekBar.setProgress(hueProgress);
            selectedButtonTag = 3;
        });
        // On API level 30 and above the crop target is a millisecond-stamped file in public
        // Downloads. Below that it is one fixed file in the storage root, overwritten by each
        // crop. The result arrives in onActivityResult.
        btnCrop.setOnClickListener(v -> {
            Uri destinationUri;
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                String currentTimeMillis = String.valueOf(System.currentTimeMillis());
                destinationUri = Uri.fromFile(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), currentTimeMillis+"tmp00_avatar.jpg"));
            }else {
                destinationUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "tmp00_avatar.jpg"));
            }
            UCrop.Options options = new UCrop.Options();
            options.setToolbarWidgetColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
            options.setToolbarColor(ContextCompat.getColor(getApplicationContext(), R.color.black));
            options.setStatusBarColor(ContextCompat.getColor(getApplicationContext(), R.color.black));
            UCrop.of(sourceUri, destinationUri)
                    .withOptions(options)
                    .start(this);
        });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Other results, including a cancelled crop, leave the current image untouched.
        if (resultCode == RESULT_OK && requestCode == UCrop.REQUEST_CROP) {
            Uri uri = UCrop.getOutput(data);

            try {
                originalBitmap = decodeUri(uri);
                setBitmap(originalBitmap);
                // It is assigned only if decoding and setBitmap returned without throwing, so the
                // next crop starts from the cropped image. The filter group is reused, which keeps
                // the current adjustments.
                sourceUri = uri;
            } catch (Exception e) {

            }
        }
    }

    /**
     * The image is both inserted into MediaStore and handed to the media scanner. Any failure is
     * swallowed, and the scan callback does nothing.
     */
    private void addToGallery(File file, ContentValues image) {
        try {
            ContentResolver cr = getContentResolver();
            cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
            MediaScannerConnection.scanFile(this, new String[]{file.getAbsolutePath()}, null, (path, uri) -> {

            });
        }catch (Exception e){}
    }

    /**
     * Decodes at full size with no options and returns null for undecodable data. It throws
     * FileNotFoundException if the URI cannot be opened, and the stream is always closed.
     */
    private Bitmap decodeUri(Uri selectedImage) throws FileNotFoundException {
        InputStream inputStream = getContentResolver().openInputStream(selectedImage);
        try {
            return BitmapFactory.decodeStream(inputStream, null, null);
        } finally {
            try {
                if (inputStream != null) inputStream.close();
            } catch (IOException ignored) {
            }
        }
    }

    // Scales the image view to fill the screen's shorter side and centres it along the longer one.
    private void setBitmap(Bitmap bmp) {
        if (bmp == null)
            return;

        // These are integer half-sizes, so odd sizes lose half a pixel. Only their ratio matters
        // below.
        float x = bmp.getWidth() / 2;
        float y = bmp.getHeight() / 2;

        float newwidth;
        float newheight;
        float padding;
        // For example, on a 1920x1080 screen a 4000x3000 bitmap gives x=2000, y=1500,
        // newwidth=1080/1500*2000=1440, newheight=1080 and padding=(1920-1440)/2=240 on each side.
        if (screenWidth > screenHeight) {
            newwidth = screenHeight / y * x;
            newheight = screenHeight;
            padding = (screenWidth - newwidth) / 2.0f;
            // The padding is clamped when the scaled image is wider than the screen, so the image
            // starts at the edge and overflows rather than shifting left.
            if (padding < 0)
                padding = 0;
        } else {
            // For example, on a 1080x1920 screen the same bitmap gives
            // newheight=1500*(1080/2000.0)=810 and padding=(1920-810)/2=555.
            newwidth = screenWidth;
            newheight = y * (screenWidth / x);
            padding = (screenHeight - newheight) / 2.0f;
            if (padding < 0)
                padding = 0;
        }
        // The old view is removed so only one GPUImageView exists. The new one goes in at index 0,
        // so it draws beneath the other children.
        if (img != null) {
            layRoot.removeView(img);
        }

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) newwidth, (int) newheight);
        img = new GPUImageView(this);

        layRoot.addView(img, 0, params);
        img.setX((float) (screenWidth > screenHeight ? padding : 0));
        img.setY((float) (screenWidth > screenHeight ? 0 : padding));
        img.setImage(bmp);
        img.setFilter(mFilter);
    }

    /**
     * Saves the currently shown image to the public pictures directory.
     *
     * @param folderName the folder name inside the public pictures directory
     * @param fileName   the file name for the stored picture
     * @param rotation   the rotation in degrees applied before saving
     * @param listener   the listen to get notified about finished saving
     */
    public void saveToPictures(final String folderName, final String fileName, final int rotation,
                               final GPUImageView.OnPictureSavedListener listener) {

        // Hidden again in onPostExecute whether or not saving succeeded, since doInBackground
        // catches every exception and only shows a toast for it.
        layProgress.setVisibility(View.VISIBLE);
        new SaveTask(folderName, fileName, rotation, listener).execute();
    }

    /**
     * Task for saving the current image to external storage.
     */
    private class SaveTask extends AsyncTask<Void, Void, Void> {

        private final String mFolderName;
        private final String mFileName;
        private final int mWidth;
        private final int mHeight, mRotation;
        private final GPUImageView.OnPictureSavedListener mListener;
        /**
         * It is created in the constructor, which saveToPictures calls on the main thread, so
         * posted toasts and callbacks run there.
         */
        private final Handler mHandler;

        public SaveTask(final String folderName, final String fileName, int rotation,
                        final GPUImageView.OnPictureSavedListener listener) {
            this(folderName, fileName, 0, 0, rotation, listener);
        }

        public SaveTask(final String folderName, final String fileName, final int width, final int height, int rotation,
                        final GPUImageView.OnPictureSavedListener listener) {
            mFolderName = folderName;
            mFileName = fileName;
            mWidth = width;
            mHeight = height;
            mRotation = rotation;
            mListener = listener;
            mHandler = new Handler();
        }

        @Override
        protected Void doInBackground(final Void... params) {
            try {
                // Reads img when the task runs. If no bitmap ever loaded, img is null, the
                // exception is caught, nothing is saved and a toast says so.
                Bitmap result = img.getGPUImage().getBitmapWithFilterApplied();
                // Rotation makes a new bitmap through a Matrix, with bilinear filtering enabled.
                if (mRotation != 0) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(mRotation);
                    result = Bitmap.createBitmap(result, 0, 0, result.getWidth(), result.getHeight(), matrix, true);
                }
                saveImage(mFolderName, mFileName, result);
            } catch (Exception e) {
                mHandler.post(() -> Toast.makeText(GpsStampCamEditActivity.this, "The photo could not be saved.", Toast.LENGTH_LONG).show());
            }
            return null;
        }

        /**
         * Saves a Bitmap as JPEG to a file in the public pictures directory.
         *
         * @param folderName the folder name
         * @param fileName   the file name
         * @param image      the image to save
         */
        private void saveImage(final String folderName, final String fileName, final Bitmap image) {
            // The file goes to Pictures/folderName/fileName under public external storage.
            File dstFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), folderName + "/" + fileName);
            try {
                // The mkdirs result is ignored. If the folder is still missing, FileOutputStream
                // throws, and the error ends in the failure toast.
                dstFile.getParentFile().mkdirs();
                FileOutputStream outputStream = new FileOutputStream(dstFile);
                // JPEG at quality 100.
                image.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                outputStream.close();

                if (mListener != null) {
                    // Posted only after compress returns. An IOException skips the
                    // callback.
                    mHandler.post(() -> mListener.onPictureSaved(dstFile));
                }
            } catch (IOException ex) {
                // Wrapped as unchecked so the catch in doInBackground shows the failure toast.
                throw new RuntimeException(ex);
            }
        }

        /**
         * This runs on the main thread after doInBackground has returned.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            layProgress.setVisibility(View.GONE);
        }
    }
}
