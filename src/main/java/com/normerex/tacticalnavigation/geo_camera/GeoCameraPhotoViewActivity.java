/*
 * Shows the gallery files one per page in a swipeable fullscreen pager, starting at the "pos"
 * extra or at the position restored from saved state. SamplePagerAdapter builds a zoomable
 * PhotoView for photos and a thumbnail with a centred play button for videos, reading count, paths
 * and URIs live from GeoCameraFileManager; because getItemPosition returns POSITION_NONE, every
 * notifyDataSetChanged rebuilds all pages. The position field tracks the current page and drives
 * the title counter, sharing and deleting, while a tap on a page toggles the top and bottom bars.
 * Orientation is handled as in the gallery: a sensor listener snaps the angle, stores it in
 * GeoCameraAppManager and locks the requested orientation.
 */
package com.normerex.tacticalnavigation.geo_camera;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.normerex.tacticalnavigation.R;
import com.normerex.tacticalnavigation.geo_camera.utils.GeoCameraAppManager;
import com.normerex.tacticalnavigation.geo_camera.utils.GeoCameraFileManager;
import com.github.chrisbanes.photoview.PhotoView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.Locale;

/**
 * This activity is called when the user taps on a particular file from the gallery view
 */
public class GeoCameraPhotoViewActivity extends AppCompatActivity {

    private ViewPager pager;//handles the photo swipe
    private int position = 0;//represents position of the item from recycler view
    private TextView txtTitle;//tittle displays the file count
    private View layBar;//upper bar containing number of files and close button
    private View bottomBar;//lower bar containing delete, share and edit functionality button for photo view
    private ImageView btnEdit;//for button visibility

    /**
     * Kept so deleteFile and onActivityResult can refresh the pages.
     */
    private SamplePagerAdapter adapter;

    /**
     * screenDegree of the device
     */
    private int screenDegree = 0;
    /**
     * -1 matches no snapped angle, so the first rotateViews call always applies.
     */
    private int lastScreenDegree = -1;

    private OrientationEventListener myOrientationEventListener;//responsible for device orientation

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.geo_camera_activity_photo_view);
        // Saved state wins over the intent so the page survives recreation; without either the
        // viewer starts at page 0.
        if (savedInstanceState != null) {
            position = savedInstanceState.getInt("pos");
        } else {
            if (getIntent() != null) {
                position = getIntent().getIntExtra("pos", 0);
            }
        }

        txtTitle = (TextView) findViewById(R.id.txtTitle);
        layBar = findViewById(R.id.layBar);
        bottomBar = findViewById(R.id.bottomBar);
        btnEdit = (ImageView) findViewById(R.id.btnEdit);

        findViewById(R.id.btnClose).setOnClickListener(v -> finish());

        /**
         * pager is a viewpager containing the photo they are swipeable
         */
        pager = (ViewPager) findViewById(R.id.viewPager);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the field in step with swipes; share and deleteFile read it, while delete
                // reads pager.getCurrentItem.
                GeoCameraPhotoViewActivity.this.position = position;
                updateTitleText();
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });
        // The adapter must be set before setCurrentItem so the requested page exists.
        pager.setAdapter(adapter = new SamplePagerAdapter());

        // May finish the activity when the file manager has no path for the starting position.
        updateTitleText();
        pager.setCurrentItem(position);

        // A long press on the counter shows a dialog whose title and message are produced by
        // decodeHex from hex literals.
        txtTitle.setOnLongClickListener(v -> {
            AlertDialog.Builder alert = new AlertDialog.Builder(GeoCameraPhotoViewActivity.this);
            alert.setTitle(decodeHex("436f7079726967687473"));
            alert.setMessage(decodeHex("546869732070726f64756374206372656174656420616e6420636f7079726967687465642062792022496e74726f2d5622"));
            alert.setPositiveButton("OK", null);
            alert.show();

            return true;
        });

        /**
         * Button Listeners
         */
        findViewById(R.id.btnShare).setOnClickListener(v -> share());

        findViewById(R.id.btnDelete).setOnClickListener(v -> delete());

        findViewById(R.id.btnEdit).setOnClickListener(v -> {
            Intent intent = new Intent(GeoCameraPhotoViewActivity.this,
                    GeoCameraEditActivity.class);
            // Passes the visible page; onActivityResult reacts to any OK result without checking
            // request code 100.
            intent.putExtra("pos", pager.getCurrentItem());
            startActivityForResult(intent, 100);
        });
        // Starts locked in whatever orientation the gallery or an earlier viewer stored.
        rotateViews(GeoCameraAppManager.getInstance().currentScreenOriantation);
        myOrientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {

            /**
             * This method checks the orientation of the device
             * @param orientation shows the orientation of the device
             */
            @Override
            public void onOrientationChanged(int orientation) {
                if (orientation == ORIENTATION_UNKNOWN) {
                    return;
                }

                // Same snapping bands as the gallery: 340 to 19 and 160 to 199 give 0, 70 to 109
                // gives 90, 250 to 289 gives 270, and angles in the gaps keep the previous value.
                if (!(orientation < 340 && orientation >= 20)) {
                    screenDegree = 0;
                }
                else if (orientation >= 70 && orientation < 110) {
                    screenDegree = 90;
                }
                else if (orientation >= 160 && orientation < 200) {
                    screenDegree = 0;
                }
                else if (orientation >= 250 && orientation < 290) {
                    screenDegree = 270;
                }
                // Stored so the gallery opens in the same orientation when the user returns.
                GeoCameraAppManager.getInstance().currentScreenOriantation = screenDegree;
                rotateViews(screenDegree);
            }
        };
    }

    /**
     * This method checks the device orientation on certain point of time and rotate the views accordingly
     * @param screenDegree screenDegree of device
     */
    private void rotateViews(final int screenDegree) {
        // The listener fires continually; only a change of snapped angle touches the requested
        // orientation.
        if (screenDegree == lastScreenDegree) {
            return;
        }
        lastScreenDegree = screenDegree;
        if (screenDegree == 90) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        } else if (screenDegree == 270) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * This method sets the title based on the current files selected
     */
    private void updateTitleText() {
        // With no path for the position there is nothing to show, so the activity closes instead
        // of setting a counter.
        String path = GeoCameraFileManager.getInstance().getPath(position);
        if (path == null) {
            finish();
            return;
        }
        // The edit button is offered only for photos.
        if (GeoCameraFileManager.isPhoto(path)) {
            btnEdit.setVisibility(View.VISIBLE);
        } else {
            btnEdit.setVisibility(View.GONE);
        }
        // One-based counter, e.g. page index 4 of 12 files shows "5/12".
        txtTitle.setText(String.format(Locale.US, "%d/%d", position + 1, GeoCameraFileManager.getInstance().getFilesCount()));
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (myOrientationEventListener.canDetectOrientation()) {
            myOrientationEventListener.enable();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        myOrientationEventListener.disable();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Bars reappear each time the activity returns, e.g. after the share chooser, which hid
        // them.
        showBars();
    }

    /**
     * This method is used to get results and data
     * @param requestCode identifies the calling activity
     * @param resultCode if started activity was successful or not
     * @param data returns the data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any OK result sets the shared flag so the gallery rebinds in its onResume, then rebuilds
        // all pages and returns to the first.
        if (resultCode == RESULT_OK) {
            GeoCameraFileManager.getInstance().fileDeleted = true;
            adapter.notifyDataSetChanged();
            pager.setCurrentItem(0);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saved under the same "pos" key that onCreate reads.
        savedInstanceState.putInt("pos", position);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs after onCreate has already read the same value, and refreshes the counter for it.
        position = savedInstanceState.getInt("pos");
        updateTitleText();
    }

    /**
     * This method is used to share the current selected photo
     */
    private void share() {
        // Bars are hidden before the chooser opens; onResume shows them again afterwards.
        hideBars();
        String path = GeoCameraFileManager.getInstance().getPath(position);
        File file = new File(path);
        // The share uses a content URI from FileProvider rather than a raw file path, which other
        // apps cannot be handed directly.
        Uri uri = FileProvider.getUriForFile(this, "com.normerex.tacticalnavigation.provider", file);
        // The MIME type and chooser title follow whether the file is a photo or a video.
        if (GeoCameraFileManager.isPhoto(file.getAbsolutePath())) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_STREAM,
                    uri);
            startActivity(Intent.createChooser(intent, "Share Image"));
        } else {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("video/*");
            intent.putExtra(Intent.EXTRA_STREAM,
                    uri);
            startActivity(Intent.createChooser(intent, "Share Video"));
        }
    }

    /**
     * Reads the input two hex digits at a time and appends each pair's value as one character,
     * e.g. "7a" gives code 122. A trailing odd digit is ignored because the loop stops at length -
     * 1, and a non-hex pair makes parseInt throw.
     */
    public String decodeHex(String input) {
        StringBuilder sb = new StringBuilder();
        StringBuilder temp = new StringBuilder();

        for(int i = 0; i < input.length()- 1; i +=2) {
            String output = input.substring(i, (i + 2));
            int decimal = Integer.parseInt(output, 16);
            sb.append((char) decimal);
            temp.append(decimal);
        }

        return sb.toString();
    }

    /**
     * This method is used for delete function of the app
     */
    private void delete() {
        // Looks up the current page only to word the confirmation; the file itself is removed in
        // deleteFile once the user answers yes.
        String path = GeoCameraFileManager.getInstance().getPath(pager.getCurrentItem());
        if (path == null) {
            return;
        }
        // Only the dialog wording depends on the type.
        final String type = GeoCameraFileManager.isPhoto(path) ? "photo" : "video";

        new AlertDialog.Builder(this)
                .setTitle("Delete " + type)
                .setMessage("Are you sure you want to delete this " + type + "?")
                .setPositiveButton(android.R.string.yes, (dialog, which) -> deleteFile())
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    private void deleteFile() {
        GeoCameraFileManager instance = GeoCameraFileManager.getInstance();
        // Uses the position field, which onPageSelected keeps equal to the current page.
        String path = instance.getPath(position);
        File fileToDelete = new File(path);
        // The media store rows and the list entry are removed only when the file really left the
        // disk; otherwise the list is unchanged but the pager still refreshes below.
        if (fileToDelete.delete()) {
            deleteFromGallery(fileToDelete);
            GeoCameraFileManager.getInstance().deleteFile(position);
        }
        // Removing the last file leaves nothing to show, so the viewer closes.
        if (instance.getFilesCount() == 0) {
            finish();
            return;
        }
        // Clamps when the last page was removed, e.g. deleting index 4 of 5 files leaves 4, so
        // position becomes 3.
        if (position >= instance.getFilesCount()) {
            position = instance.getFilesCount() - 1;
        }
        // Setting the adapter again and notifying, with POSITION_NONE, recreates every page so the
        // removed file disappears.
        pager.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        pager.setCurrentItem(position);
        updateTitleText();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void toggleViewVisible() {
        // The top bar's visibility stands for both bars, since they are always shown and hidden
        // together.
        if (layBar.getVisibility() == View.VISIBLE) {
            hideBars();
        } else {
            showBars();
        }
    }

    private void showBars() {
        layBar.setVisibility(View.VISIBLE);
        bottomBar.setVisibility(View.VISIBLE);
        // A white background behind the pager with bars, black without.
        pager.setBackgroundColor(Color.WHITE);
    }

    private void hideBars() {
        layBar.setVisibility(View.GONE);
        bottomBar.setVisibility(View.GONE);
        pager.setBackgroundColor(Color.BLACK);
    }

    private void deleteFromGallery(File fileToDelete) {
        try {
            // Deletes rows whose DATA column equals the file's absolute path from both the image
            // and video tables, since only one can match; errors are only logged.
            String where = MediaStore.Images.Media.DATA + "=?";
            getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, where,
                    new String[]{fileToDelete.getAbsolutePath()});
            getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    MediaStore.Video.Media.DATA + "=?", new String[]{fileToDelete.getAbsolutePath()});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sample pager adapter component
     */
    class SamplePagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            // Read live, so page count follows deletions after notifyDataSetChanged.
            return GeoCameraFileManager.getInstance().getFilesCount();
        }

        @Override
        public View instantiateItem(ViewGroup container, int position) {
            // The URI string feeds the image loader, while the play button below uses the plain
            // path for FileProvider.
            String path = GeoCameraFileManager.getInstance().getUriForPosition(position);
            if (GeoCameraFileManager.isPhoto(path)) {
                PhotoView view = new PhotoView(container.getContext());
                ImageLoader.getInstance().displayImage(path, view);
                // A tap on a photo toggles the bars.
                view.setOnClickListener(v -> toggleViewVisible());
                container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                return view;
            } else {
                FrameLayout layout = new FrameLayout(container.getContext());
                ImageView image = new ImageView(container.getContext());
                ImageView imgPlay = new ImageView(container.getContext());
                imgPlay.setImageResource(R.drawable.geo_camera_ic_play);
                layout.addView(image, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                ImageLoader.getInstance().displayImage(path, image);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.CENTER;
                imgPlay.setLayoutParams(params);
                layout.addView(imgPlay);
                // The tag carries the file path to the click handler, which reads it back when the
                // button is pressed.
                imgPlay.setTag(GeoCameraFileManager.getInstance().getPath(position));
                imgPlay.setOnClickListener(v -> {
                    try {
                        File videoFile = new File((String) v.getTag());
                        Uri uri = FileProvider.getUriForFile(GeoCameraPhotoViewActivity.this,
                                "com.normerex.tacticalnavigation.provider", videoFile);
                        // The read grant lets the chosen player open the content URI; if anything
                        // throws, the user sees a toast instead.
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        intent.setDataAndType(uri, "video/*");
                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(GeoCameraPhotoViewActivity.this, "Unable to play video", Toast.LENGTH_SHORT).show();
                    }
                });
                // A tap outside the play button toggles the bars, as on photo pages.
                layout.setOnClickListener(v -> toggleViewVisible());
                container.addView(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                return layout;
            }
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Pages are added to the container in instantiateItem, so they are removed from it
            // here.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key, so identity comparison
            // suffices.
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            // Makes the pager treat every existing page as gone on each notifyDataSetChanged, so
            // all pages are rebuilt from fresh file data.
            return POSITION_NONE;
        }
    }

}
