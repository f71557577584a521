/*
 * Shows the app's saved photos and videos as a square-cell grid, reading every item on demand from
 * the CompassUtmFileManager singleton and loading thumbnails through ImageLoader. Video cells also
 * show a duration read with one shared MediaMetadataRetriever, which is released in onDestroy.
 * Tapping a cell opens CompassUtmPhotoViewActivity with a shared-element transition named "photo".
 * On return, onActivityReenter scrolls to the position the viewer reports, and the exit callback
 * maps "photo" to that cell. The scroll position is saved in the instance state, and on a fresh
 * start onResume scrolls near the end of the list.
 */
package com.normerex.tacticalnavigation.compass_utm;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.app.SharedElementCallback;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.normerex.tacticalnavigation.Application;
import com.normerex.tacticalnavigation.R;
import com.normerex.tacticalnavigation.compass_utm.utils.CompassUtmFileManager;
import com.normerex.tacticalnavigation.compass_utm.utils.GridSpacingItemDecoration;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CompassUtmGalleryActivity extends AppCompatActivity {
    private GalleryAdapter adapter;
    /**
     * Bundle key under which onSaveInstanceState stores the first fully visible position.
     */
    private static final String LAST_POS = "lastPos";
    /**
     * -1 means no position is known yet; onResume then replaces it once with getFilesCount() - 3,
     * after which it is never -1 again for this instance.
     */
    private int lastFirstVisiblePosition = -1;
    /**
     * Set by onActivityReenter and consumed once by the exit shared-element callback, which resets
     * it to -1 so later transitions are not remapped.
     */
    private int newSharedPos = -1;
    /**
     * 3 columns in portrait, 5 when the display is rotated 90 or 270 degrees; it also sets the
     * cell width in RegularViewHolder.
     */
    private int spanCount = 3;
    /**
     * Display width in pixels at creation, divided by spanCount to size each cell.
     */
    private int screenWidth;
    private GridLayoutManager manager;
    /**
     * A single retriever serves every video cell, each bind repointing it with setDataSource.
     */
    private MediaMetadataRetriever retriever = new MediaMetadataRetriever();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.compass_utm_activity_gallery);
        initScreenWidth();

        findViewById(R.id.btnClose).setOnClickListener(view -> onBackPressed());

        if (savedInstanceState != null) {
            lastFirstVisiblePosition = savedInstanceState.getInt(LAST_POS, -1);
        }

        spanCount = 3;

        // Column count is chosen from the display rotation, not the configuration, so both
        // landscape rotations give 5 columns.
        int rotation = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
            spanCount = 5;
        }

        RecyclerView recView = ((RecyclerView) findViewById(R.id.recView));
        recView.setHasFixedSize(true);
        manager = new GridLayoutManager(this, spanCount);
        adapter = new GalleryAdapter();
        recView.setLayoutManager(manager);
        recView.setAdapter(adapter);
        recView.addItemDecoration(new GridSpacingItemDecoration(spanCount, 10, false));

        // Restores a saved position before the first layout; on a fresh start the value is still
        // -1 here and onResume picks the real target.
        manager.scrollToPosition(lastFirstVisiblePosition);

        // When returning from the photo viewer, points the "photo" transition at the cell the
        // viewer ended on, so the return animation lands on that item rather than the one first
        // tapped.
        setExitSharedElementCallback(new SharedElementCallback() {
            @Override
            public void onMapSharedElements(List<String> names, Map<String, View> sharedElements) {
                if (newSharedPos > -1) {
                    // findViewByPosition only finds a laid-out view, which is why
                    // onActivityReenter scrolls to newSharedPos before this runs.
                    sharedElements.put("photo", manager.findViewByPosition(newSharedPos));
                    newSharedPos = -1;
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // A failing release is only logged, so destruction always completes.
            retriever.release();
        } catch (Exception e) {
            Log.e("Rub", "release", e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The grid holds no copy of the file list, so a deletion flagged by the file manager needs
        // a full rebind. Clearing the flag first stops repeated rebinds on later resumes.
        if (CompassUtmFileManager.getInstance().fileDeleted) {
            CompassUtmFileManager.getInstance().fileDeleted = false;
            adapter.notifyDataSetChanged();
        }

        if (lastFirstVisiblePosition == -1) {
            // Aims at the third item from the end, e.g. 20 files gives position 17, so the newest
            // items are in view on first open.
            lastFirstVisiblePosition = CompassUtmFileManager.getInstance().getFilesCount() - 3;
            manager.scrollToPosition(lastFirstVisiblePosition);
        }
    }

    @Override
    @SuppressLint("NewApi")
    public void onActivityReenter(int resultCode, Intent data) {
        super.onActivityReenter(resultCode, data);
        // Falls back to lastFirstVisiblePosition when the viewer sent no "newPosition" extra.
        newSharedPos = data.getIntExtra("newPosition", lastFirstVisiblePosition);
        manager.scrollToPosition(newSharedPos);
    }

    public void initScreenWidth() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Records the first fully visible item in the field too, so the value survives if the
        // activity is not recreated.
        lastFirstVisiblePosition = manager.findFirstCompletelyVisibleItemPosition();
        outState.putInt(LAST_POS, lastFirstVisiblePosition);
    }

    /**
     * Item count and URIs come straight from the file manager on each call, so positions always
     * match its current ordering.
     */
    private class GalleryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RegularViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.compass_utm_item_gallery, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            RegularViewHolder holder = (RegularViewHolder) viewHolder;

            String uri = CompassUtmFileManager.getInstance().getUriForPosition(position);
            ImageLoader.getInstance().displayImage(uri, holder.img);

            // Only URIs ending in "jpg" or "png" count as images; any other ending gets the video
            // icon and a duration label.
            if (uri.endsWith("jpg") || uri.endsWith("png")) {
                holder.iconVideo.setVisibility(View.GONE);
                holder.txtLength.setVisibility(View.GONE);
            }else{
                holder.iconVideo.setVisibility(View.VISIBLE);
                holder.txtLength.setVisibility(View.VISIBLE);
                try {
                    // The string resource is set first, so it stays visible if any step below
                    // throws.
                    holder.txtLength.setText(getString(R.string.compass_utm_time));
                    Uri videoURI = Uri.parse(uri);
                    retriever.setDataSource(Application.getContext(), videoURI);
                    String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    // Duration metadata is milliseconds, truncated to whole seconds, e.g. 3725000
                    // ms gives 3725 s, then hours 1, minutes (3725 - 3600) / 60 = 2, seconds 3725
                    // - 3720 = 5.
                    long timeLong = Long.parseLong(time) / 1000;
                    long hours = timeLong / 3600;
                    long minutes = (timeLong - hours * 3600) / 60;
                    long seconds = timeLong - (hours * 3600 + minutes * 60);
                    String strMinutes = "";
                    String strSeconds = "";
                    // Minutes and seconds below 10 get a leading zero, so 5 becomes "05".
                    if(minutes < 10){
                        strMinutes = String.format(Locale.US,"0%d", minutes);
                    }else{
                        strMinutes = String.valueOf(minutes);
                    }
                    if(seconds < 10){
                        strSeconds = String.format(Locale.US,"0%d", seconds);
                    }else{
                        strSeconds = String.valueOf(seconds);
                    }
                    // Hours are shown only when nonzero: 75 s prints "01:15", while 3725 s prints
                    // "01:02:05".
                    if(hours == 0){
                        holder.txtLength.setText(String.format("%s:%s", strMinutes, strSeconds));
                    }else{
                        holder.txtLength.setText(String.format(Locale.US,"%02d:%s:%s", hours, strMinutes, strSeconds));
                    }
                }
                catch (Exception e) {
                    Log.e("Rub", e.getLocalizedMessage());
                }
            }

            // The position is stored as a tag and read at click time, so a recycled view opens the
            // item it is currently bound to.
            holder.img.setTag(position);
            holder.img.setOnClickListener(view -> {
                int pos = (Integer) view.getTag();
                Intent galleryIntent = new Intent(CompassUtmGalleryActivity.this, CompassUtmPhotoViewActivity.class);
                galleryIntent.putExtra("pos", pos);
                // With the scene transition the viewer is started for a result (request code 100),
                // which is what triggers onActivityReenter on return.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(CompassUtmGalleryActivity.this, view, "photo");
                    startActivityForResult(galleryIntent, 100, options.toBundle());
                } else {
                    startActivity(galleryIntent);
                }
            });
        }

        @Override
        public int getItemCount() {
            return CompassUtmFileManager.getInstance().getFilesCount();
        }

        private class RegularViewHolder extends RecyclerView.ViewHolder {
            ImageView img;
            ImageView iconVideo;
            TextView txtLength;

            RegularViewHolder(View itemView) {
                super(itemView);

                img = (ImageView) itemView.findViewById(R.id.img);
                iconVideo = (ImageView) itemView.findViewById(R.id.iconVideo);
                txtLength = (TextView) itemView.findViewById(R.id.txtLength);

                // Square cells: width and height both equal screenWidth / spanCount, e.g. 1080 / 3
                // = 360 px.
                img.getLayoutParams().width = screenWidth / spanCount;
                img.getLayoutParams().height = img.getLayoutParams().width;
            }
        }
    }
}
