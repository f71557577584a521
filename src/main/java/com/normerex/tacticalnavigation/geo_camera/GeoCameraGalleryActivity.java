/*
 * Shows the camera's saved photos and videos as a fullscreen grid, three columns when the display
 * is rotated a quarter turn at creation and five otherwise reversed: three in portrait, five in
 * landscape, with square cells sized from the screen width. GalleryAdapter reads the item count
 * and each position's URI live from the shared GeoCameraFileManager, loads thumbnails through
 * ImageLoader and, for videos, reads the duration with one shared MediaMetadataRetriever. Tapping
 * a cell opens GeoCameraPhotoViewActivity at that position. An OrientationEventListener, enabled
 * from onStart to onStop, snaps the sensor angle to 0, 90 or 270, stores it in GeoCameraAppManager
 * and locks the requested screen orientation to match.
 */
package com.normerex.tacticalnavigation.geo_camera;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.SensorManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.normerex.tacticalnavigation.Application;
import com.normerex.tacticalnavigation.R;
import com.normerex.tacticalnavigation.geo_camera.utils.GeoCameraAppManager;
import com.normerex.tacticalnavigation.geo_camera.utils.GeoCameraFileManager;
import com.normerex.tacticalnavigation.compass_utm.utils.GridSpacingItemDecoration;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Locale;

/**
 * This class creates gallery view activity
 */
public class GeoCameraGalleryActivity extends AppCompatActivity {
    /**
     * Bundle key for the first fully visible grid position, saved in onSaveInstanceState and read
     * back in onCreate.
     */
    private static String LASTPOS = "lastPos";
    /**
     * -1 means no position is known yet; onResume then replaces it with a position near the end of
     * the list.
     */
    private int lastFirstVisiblePosition = -1;

    private GalleryAdapter adapter;
    private GridLayoutManager manager;
    /**
     * RegularViewHolder divides screenWidth by this, so onCreate must settle it before the adapter
     * inflates any cell.
     */
    private int spanCount = 3;
    private int screenWidth;
    /**
     * One retriever serves every video cell; each bind replaces its data source, and onDestroy
     * releases it.
     */
    private MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    /**
     * Latest snapped sensor angle: 0, 90 or 270.
     */
    private int screenDegree = 0;
    /**
     * Angle last applied by rotateViews; -1 matches no snapped angle, so the first call always
     * applies.
     */
    private int lastScreenDegree = -1;

    private OrientationEventListener myOrientationEventListener;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        /**Following 2 lines hides the title and top status bar**/
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.geo_camera_activity_gallery);
        // screenWidth must be known before any view holder sizes its cell.
        initScreenWidth();
        View btnClose = findViewById(R.id.btnClose);
        btnClose.setOnClickListener(v -> finish());
        // Restores the scroll position written by onSaveInstanceState; a missing key gives -1.
        if (savedInstanceState != null) {
            lastFirstVisiblePosition = savedInstanceState.getInt(LASTPOS, -1);
        }

        /**More columns are shown when the device is in landscape mode**/
        spanCount = 3;
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
                .getDefaultDisplay();
        int rotation = display.getRotation();
        // A display turned a quarter turn is landscape, so the grid gets five columns instead of
        // three.
        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
            spanCount = 5;
        }
        RecyclerView recList = (RecyclerView) findViewById(R.id.recView);
        recList.setHasFixedSize(true);
        manager = new GridLayoutManager(this, spanCount);
        recList.setLayoutManager(manager);
        adapter = new GalleryAdapter();
        recList.setAdapter(adapter);
        recList.addItemDecoration(new GridSpacingItemDecoration(spanCount, 10, false));
        manager.scrollToPosition(lastFirstVisiblePosition);
        // Applies the angle last stored by either this activity or the viewer, so the gallery
        // opens locked the same way.
        rotateViews(GeoCameraAppManager.getInstance().currentScreenOriantation);

        /**OrientationEventListener is responsible for checking the orientation change**/
        myOrientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL){

            @Override
            public void onOrientationChanged(int orientation) {
                // The listener reports ORIENTATION_UNKNOWN when the device lies close to flat; the
                // current lock is kept.
                if (orientation == ORIENTATION_UNKNOWN) {
                    return;
                }

                // Angles from 340 through 19 snap to 0, 70 to 109 to 90, 160 to 199 to 0, and 250
                // to 289 to 270. Angles in the gaps, e.g. 45, leave screenDegree unchanged, so the
                // lock only flips once the device is clearly turned.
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
                // Shared so the viewer activity can start locked in the same orientation.
                GeoCameraAppManager.getInstance().currentScreenOriantation = screenDegree;
                rotateViews(screenDegree);
            }
            };
        }

    /**
     * this is the adapter for recyclerview
     */
    public class GalleryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.geo_camera_item_gallery, parent, false);
            return new RegularViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            final RegularViewHolder viewHolder = (RegularViewHolder) holder;
            // The same URI string feeds both the thumbnail loader and the duration lookup.
            String path = GeoCameraFileManager.getInstance().getUriForPosition(position);
            ImageLoader.getInstance().displayImage(path, viewHolder.img);
            if (GeoCameraFileManager.isPhoto(path)) {
                /**hide the video icon and length if the file is a photo type**/
                viewHolder.iconVideo.setVisibility(View.GONE);
                viewHolder.txtLength.setVisibility(View.GONE);
            } else {
                /**show the video icon and length if the file is a video type**/
                viewHolder.iconVideo.setVisibility(View.VISIBLE);
                viewHolder.txtLength.setVisibility(View.VISIBLE);
                // Placeholder that stays if the duration lookup below throws.
                viewHolder.txtLength.setText("00:00");
                try {
                    /**This block fetches the length(duration) of the file**/
                    Uri uri = Uri.parse(path);
                    retriever.setDataSource(Application.getContext(), uri);
                    String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    // Despite the name this holds whole seconds: milliseconds divided by 1000,
                    // e.g. 3725000 gives 3725.
                    long timeInmillisec = Long.parseLong(time) / 1000;
                    long duration = timeInmillisec / 3600;
                    duration *= 3600;
                    duration = (timeInmillisec - duration) / 60;
                    // Seconds left after removing whole hours and minutes: 3725 - (2 * 60 + 3600)
                    // = 5.
                    long seconds = timeInmillisec - (duration * 60 + (3600 * (timeInmillisec / 3600)));
                    String minutesStr;
                    // Pads single-digit values to two digits, e.g. 2 becomes "02".
                    if (duration < 10) {
                        minutesStr = String.format(Locale.US,"0%d", duration);
                    } else {
                        minutesStr = String.valueOf(duration);
                    }
                    String secondsStr;
                    if (seconds < 10) {
                        secondsStr = String.format(Locale.US,"0%d", seconds);
                    } else {
                        secondsStr = String.valueOf(seconds);
                    }
                    // Hours are shown only when at least one: 3725 s shows "01:02:05", 65 s shows
                    // "01:05".
                    if (timeInmillisec / 3600 == 0) {
                        viewHolder.txtLength.setText(String.format("%s:%s", minutesStr, secondsStr));
                    } else {
                        viewHolder.txtLength.setText(String.format(Locale.US, "%02d:%s:%s", timeInmillisec / 3600, minutesStr, secondsStr));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            viewHolder.img.setTag(position);
            viewHolder.img.setOnClickListener(view -> {
                 Intent intent = new Intent(GeoCameraGalleryActivity.this,
                        GeoCameraPhotoViewActivity.class);
                // Reads the holder's position when clicked rather than the bound position, so it
                // stays correct if the list shifted.
                intent.putExtra("pos", holder.getAdapterPosition());
                startActivity(intent);
            });
        }

        @Override
        public int getItemCount() {
            // Read live each time, which is why onResume calls notifyDataSetChanged after files
            // change.
            return GeoCameraFileManager.getInstance().getFilesCount();
        }

        private class RegularViewHolder extends RecyclerView.ViewHolder {
            ImageView img;
            ImageView iconVideo;
            TextView txtLength;

            RegularViewHolder (View itemView) {
                super(itemView);
                img = (ImageView) itemView.findViewById(R.id.img);
                iconVideo = (ImageView) itemView.findViewById(R.id.iconVideo);
                txtLength = (TextView) itemView.findViewById(R.id.txtLength);

                // Square cells one column wide of the full screen, e.g. 1080 / 3 = 360 pixels each
                // way.
                img.getLayoutParams().width = screenWidth / spanCount;
                img.getLayoutParams().height = img.getLayoutParams().width;
            }
        }
    }

    /**
     * Rotates the view based on the current screen orientation
     * @param screenDegree screenDegree of device
     */
    private void rotateViews(int screenDegree){
        // The listener fires continually; this skip means setRequestedOrientation is called only
        // when the snapped angle changes.
        if (screenDegree == lastScreenDegree) {
            return;
        }
        lastScreenDegree = screenDegree;
        // 90 requests reverse landscape, 270 landscape, and anything else portrait.
        if (screenDegree == 90) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        } else if (screenDegree == 270) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Method used onBackPressed
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The listener is enabled only where the device can report orientation.
        if (myOrientationEventListener.canDetectOrientation()) {
            myOrientationEventListener.enable();
        }
    }

    @Override
    protected  void onStop() {
        super.onStop();
        myOrientationEventListener.disable();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Frees the shared retriever; any failure is only logged.
            retriever.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Method that is called on activity resume
     */
    @Override
    protected void onResume() {
        super.onResume();
        // The viewer sets this flag after a delete or an edit; it is cleared here and the whole
        // grid rebound.
        if (GeoCameraFileManager.getInstance().fileDeleted) {
            GeoCameraFileManager.getInstance().fileDeleted = false;
            adapter.notifyDataSetChanged();
        }

        // With no saved position, the grid jumps to three items before the end, e.g. 20 files
        // scroll to index 17.
        if (lastFirstVisiblePosition == -1){
            lastFirstVisiblePosition = GeoCameraFileManager.getInstance().getFilesCount() - 3;
            manager.scrollToPosition(lastFirstVisiblePosition);
        }

    }

    /**
     * Method calculates screen width in pixels
     */
    public void initScreenWidth() {
        DisplayMetrics displayM = new DisplayMetrics();
        // Width in pixels for the orientation at creation, so cell size follows that orientation.
        getWindowManager().getDefaultDisplay().getMetrics(displayM);
        screenWidth = displayM.widthPixels;
    }

    /**
     * Method that is called when activity is saved
     * @param state for saved data of the activity
     */
    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Saves the first completely visible item; when none is fully visible this is -1, which
        // makes onResume pick its default again after recreation.
        lastFirstVisiblePosition = manager.findFirstCompletelyVisibleItemPosition();
        state.putInt(LASTPOS, lastFirstVisiblePosition);
    }
}
