/*
 * Shows every photo and video held by the GpsStampCamFileManager singleton as a grid of square
 * cells, and opens GpsStampCamPhotoViewActivity with a shared-element transition when a cell is
 * tapped. The grid has 3 columns, or 5 when the display is rotated 90 or 270 degrees, and each
 * cell is the screen width divided by the column count. The first fully visible position is saved
 * when the activity is recreated. When the viewer returns, the page it ended on arrives as
 * "newPosition"; onActivityReenter scrolls there, and the exit callback maps the "photo" shared
 * element to that cell. onResume refreshes the grid when the manager's fileDeleted flag is set,
 * and clears the flag.
 */
package com.normerex.tacticalnavigation.gps_stamp_cam;

import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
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
import com.normerex.tacticalnavigation.gps_stamp_cam.utils.GpsStampCamFileManager;
import com.normerex.tacticalnavigation.compass_utm.utils.GridSpacingItemDecoration;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public class GpsStampCamGalleryActivity extends AppCompatActivity {

    private GalleryAdapter adapter;
    private GridLayoutManager manager;
    /**
     * Display width in pixels. It is read in onCreate before the adapter exists, because every
     * view holder sizes its image from it.
     */
    private int screenWidth;

    private static final String LAST_POS = "lastPos";

    /**
     * -1 means no position was restored. onResume then replaces it with a position near the end of
     * the list.
     */
    private int lastFirstVisiblePosition = -1;
    /**
     * Grid index to use as the shared element on the return transition; -1 means none.
     * onActivityReenter sets it, and the exit callback resets it after one use so later exits do
     * not reuse a stale cell.
     */
    private int newSharedPos = -1;
    /**
     * Also read by the RegularViewHolder constructor, so it must be final before the adapter
     * creates holders.
     */
    private int spanCount = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.not_cam_pro_activity_gallery);

        // Must run before the adapter creates holders, since holders divide screenWidth by
        // spanCount.
        initScreenWidth();
        findViewById(R.id.btnClose).setOnClickListener(v -> finish());

        if(savedInstanceState!=null)
            lastFirstVisiblePosition = savedInstanceState.getInt(LAST_POS,-1);

        spanCount = 3;
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        int rotation = windowManager.getDefaultDisplay().getRotation();
        // Example: a 1080 px wide portrait screen gives 3 columns of 360 px cells. In landscape
        // there are 5 columns, each one fifth of the then wider screen.
        if(rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
            spanCount = 5;
        }

        RecyclerView recView = findViewById(R.id.recView);
        recView.setHasFixedSize(true);
        manager = new GridLayoutManager(this, spanCount);
        recView.setLayoutManager(manager);

        adapter = new GalleryAdapter();
        recView.setAdapter(adapter);
        recView.addItemDecoration(new GridSpacingItemDecoration(spanCount, 10, false));

        // Restores the saved scroll position after recreation. On a fresh start onResume picks the
        // position instead.
        manager.scrollToPosition(lastFirstVisiblePosition);

        // During the return transition, swaps the "photo" shared element for the cell at
        // newSharedPos, so the animation lands on the item the user paged to in the viewer rather
        // than the one first tapped.
        setExitSharedElementCallback(new SharedElementCallback() {
            @Override
            public void onMapSharedElements(List<String> names, Map<String, View> sharedElements) {
                if(newSharedPos > -1){
                    sharedElements.put("photo",manager.findViewByPosition(newSharedPos));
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
    protected void onResume() {
        super.onResume();

        // The flag lives on the shared singleton and is set by the viewer after an OK activity
        // result. It is cleared here so each change refreshes the grid once.
        if(GpsStampCamFileManager.getInstance().fileDeleted){
            GpsStampCamFileManager.getInstance().fileDeleted = false;
            adapter.notifyDataSetChanged();
        }

        if(lastFirstVisiblePosition == -1){
            // Example: with 10 files the grid scrolls to position 7, showing the last items.
            lastFirstVisiblePosition = GpsStampCamFileManager.getInstance().getFilesCount() - 3;
            manager.scrollToPosition(lastFirstVisiblePosition);
        }
    }

    @Override
    public void onActivityReenter(int resultCode, Intent data) {
        super.onActivityReenter(resultCode, data);

        // The viewer puts its current pager index under "newPosition" on back press. Scrolling
        // first makes the cell view exist when onMapSharedElements looks it up by position.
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
        // Taken from the layout manager at save time instead of being tracked while scrolling, and
        // read back in onCreate.
        lastFirstVisiblePosition = manager.findFirstCompletelyVisibleItemPosition();
        outState.putInt(LAST_POS, lastFirstVisiblePosition);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // The retriever belongs to the adapter and is shared by all video bindings. It is
            // released once here, and any exception is ignored.
            adapter.retriever.release();
        } catch (Exception e) {
        }
    }

    public class GalleryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * A single retriever is reused for every video cell, each bind pointing it at a new data
         * source.
         */
        private MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.not_cam_pro_item_gallery, parent, false);
            return new RegularViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            RegularViewHolder regularViewHolder = (RegularViewHolder) holder;
            // The same URI string drives the thumbnail load for photos and videos alike.
            String imgUrl = GpsStampCamFileManager.getInstance().getUriForPosition(position);
            ImageLoader.getInstance().displayImage(imgUrl, regularViewHolder.img);

            // The file type is judged by suffix alone: names ending in jpg or png are photos.
            // Anything else is treated as video and shows the play icon and the duration.
            if (imgUrl.endsWith("jpg") || imgUrl.endsWith("png")) {
                regularViewHolder.iconVideo.setVisibility(View.GONE);
                regularViewHolder.txtLength.setVisibility(View.GONE);
            } else {
                regularViewHolder.iconVideo.setVisibility(View.VISIBLE);
                regularViewHolder.txtLength.setVisibility(View.VISIBLE);
                // If the duration cannot be read or does not parse as a number, the exception is
                // caught and "00:00" stays.
                regularViewHolder.txtLength.setText("00:00");
                try {
                    Uri videoUri = Uri.parse(imgUrl);
                    retriever.setDataSource(Application.getContext(), videoUri);
                    String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);

                    // Milliseconds are truncated to whole seconds and split. Example: 3725000 ms
                    // gives 3725 s, so hours 1, minutes 2, seconds 5, shown as "01:02:05". 65000
                    // ms gives "01:05".
                    long dur = Long.parseLong(duration) / 1000;
                    long hours = (dur / 3600);
                    long minutes = (dur - hours * 3600) / 60;
                    long seconds = dur - (hours * 3600 + minutes * 60);


                    String strMints;
                    if (minutes < 10)
                        strMints = String.format(Locale.US, "0%d", minutes);
                    else
                        strMints = String.valueOf(minutes);

                    String strSeconds;
                    if (seconds < 10)
                        strSeconds = String.format(Locale.US, "0%d", seconds);
                    else
                        strSeconds = String.valueOf(seconds);

                    if (hours == 0)
                        regularViewHolder.txtLength.setText(String.format("%s:%s", strMints, strSeconds));
                    else
                        regularViewHolder.txtLength.setText(String.format(Locale.US, "%02d:%s:%s", hours, strMints, strSeconds));

                } catch (Exception e) {
                }
            }

            // The listener reads the index from the tag, which is rewritten on every bind, so a
            // recycled view opens the item it currently shows.
            regularViewHolder.img.setTag(position);
            regularViewHolder.img.setOnClickListener(v -> {
                Intent intent = new Intent(GpsStampCamGalleryActivity.this, GpsStampCamPhotoViewActivity.class);
                intent.putExtra("pos", (Integer) v.getTag());
                // On API 23 and later, the viewer opens for a result (request code 100) with a
                // scene transition named "photo", matching the name the exit callback remaps.
                // Older versions start it plainly, with no transition.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    ActivityOptionsCompat compat = ActivityOptionsCompat.makeSceneTransitionAnimation(GpsStampCamGalleryActivity.this, v, "photo");
                    startActivityForResult(intent, 100, compat.toBundle());
                } else {
                    startActivity(intent);
                }
            });
        }

        @Override
        public int getItemCount() {
            // The count is queried from the singleton each time, so the grid follows the manager's
            // current list after notifyDataSetChanged.
            return GpsStampCamFileManager.getInstance().getFilesCount();
        }

        private class RegularViewHolder extends RecyclerView.ViewHolder {

            TextView txtLength;
            ImageView img;
            ImageView iconVideo;

            RegularViewHolder(View itemView) {
                super(itemView);
                img = itemView.findViewById(R.id.img);
                iconVideo = itemView.findViewById(R.id.iconVideo);
                txtLength = itemView.findViewById(R.id.txtLength);

                // Width and height are both set to screenWidth / spanCount, which makes every cell
                // square.
                img.getLayoutParams().width = screenWidth / spanCount;
                img.getLayoutParams().height = img.getLayoutParams().width;
            }
        }
    }
}
