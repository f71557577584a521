/*
 * Shows every file counted by AltimeterProToolsFileManager in a full-screen grid of square
 * thumbnails: three columns in portrait, five when the display is rotated 90 or 270 degrees.
 * Thumbnails come from the image loader. Entries not ending in jpg or png are treated as videos
 * and get a duration label, read through one MediaMetadataRetriever kept for the activity's
 * lifetime. Tapping a cell opens AltimeterProToolsPhotoViewActivity at that position. On return,
 * onActivityReenter stores the reported position, and the exit shared-element callback uses it to
 * animate back into the matching cell. The first visible position survives recreation through the
 * saved instance state.
 */
package com.normerex.tacticalnavigation.altimeter_pro_tools;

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
import com.normerex.tacticalnavigation.altimeter_pro_tools.utils.AltimeterProToolsFileManager;
import com.normerex.tacticalnavigation.compass_utm.utils.GridSpacingItemDecoration;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AltimeterProToolsGalleryActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.altimeter_pro_tools_activity_gallery);

        // Must run before the adapter creates view holders, because each holder sizes its cell
        // from screenWidth.
        initScreenWidth();

        findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() { // Close button
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // A value of -1 means no saved position; onResume then scrolls near the end of the list.
        if (savedInstanceState != null)  // Recall where we were in scrolling
            lastFirstVisiblePosition = savedInstanceState.getInt(LASTPOS, -1);


        // The display rotation decides the column count, which also feeds the cell size and the
        // spacing decoration.
        spanCount = 3;
        int rotation = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRotation();

        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)
            spanCount = 5;

        RecyclerView recView = (RecyclerView) findViewById(R.id.recView); // Prepare the recyclerview layout
        recView.setHasFixedSize(true);  // all items are same size

        manager = new GridLayoutManager(this, spanCount); // setup layout manager
        recView.setLayoutManager(manager);

        adapter = new GalleryAdapter(); // setup adapter
        recView.setAdapter(adapter);

        // The decoration receives the same column count as the layout manager.
        recView.addItemDecoration(new GridSpacingItemDecoration(spanCount, 10, false));

        manager.scrollToPosition(lastFirstVisiblePosition);

        // When returning from the photo viewer, maps the shared name photo to the cell at the
        // position the viewer reported. It then resets newSharedPos to -1 so later exits add no
        // mapping.
        setExitSharedElementCallback(new SharedElementCallback() {
            @Override
            public void onMapSharedElements(List<String> names, Map<String, View> sharedElements) {
                if (newSharedPos > -1) {
                    sharedElements.put("photo", manager.findViewByPosition(newSharedPos));
                    newSharedPos = -1;
                }
            }
        });
    }

    private static String LASTPOS = "lastPos";
    /**
     * The value -1 marks an unset position for both lastFirstVisiblePosition and newSharedPos.
     */
    private int screenWidth, lastFirstVisiblePosition = -1, newSharedPos = -1, spanCount = 3;
    private GridLayoutManager manager;
    private GalleryAdapter adapter;
    /**
     * Shared by every video cell bind and released once in onDestroy.
     */
    private MediaMetadataRetriever retriever = new MediaMetadataRetriever();

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            retriever.release();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A deletion flagged on the shared file manager forces a full rebind. The flag is cleared
        // so each deletion is handled once.
        if (AltimeterProToolsFileManager.getInstance().fileDeleted) {
            AltimeterProToolsFileManager.getInstance().fileDeleted = false;
            adapter.notifyDataSetChanged();
        }
        // With no saved position, the grid starts near the end: with 20 files it scrolls to
        // position 17.
        if (lastFirstVisiblePosition == -1) {
            lastFirstVisiblePosition = AltimeterProToolsFileManager.getInstance().getFilesCount() - 3;
            manager.scrollToPosition(lastFirstVisiblePosition);
        }
    }

    @Override
    public void onActivityReenter(int resultCode, Intent data) {
        super.onActivityReenter(resultCode, data);
        // Falls back to the last saved position if the viewer sent none. The same value is both
        // the scroll target and the position the exit callback looks up.
        newSharedPos = data.getIntExtra("newPosition", lastFirstVisiblePosition);
        manager.scrollToPosition(newSharedPos);
    }

    /**
     * For example, a 1080 px wide display with three columns gives 360 px square cells.
     */
    public void initScreenWidth() {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        screenWidth = displaymetrics.widthPixels;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Records the first fully visible item so a recreated grid reopens at that row.
        lastFirstVisiblePosition = manager.findFirstCompletelyVisibleItemPosition();
        outState.putInt(LASTPOS, lastFirstVisiblePosition);
    }

    private class GalleryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.altimeter_pro_tools_item_gallery, parent, false);
            return new RegularViewHolder(v);
        }

        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            RegularViewHolder normalHolder = (RegularViewHolder) holder;

            // Adapter positions map one to one onto file manager positions.
            String uri = AltimeterProToolsFileManager.getInstance().getUriForPosition(position);

            ImageLoader.getInstance().displayImage(uri, normalHolder.img); // Display the thumbnail

            // Only a jpg or png ending counts as a still image; anything else is handled as a
            // video.
            if (uri.endsWith("jpg") || uri.endsWith("png")) {
                normalHolder.iconVideo.setVisibility(View.GONE);
                normalHolder.txtLength.setVisibility(View.GONE);
            } else {
                normalHolder.iconVideo.setVisibility(View.VISIBLE);
                normalHolder.txtLength.setVisibility(View.VISIBLE);
                try {

                    // Placeholder text; if reading or parsing the duration throws, the label stays
                    // at 00:00.
                    normalHolder.txtLength.setText("00:00");
                    Uri videoUri = Uri.parse(uri);
                    retriever.setDataSource(Application.getContext(), videoUri);
                    String time = retriever
                            .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    long timeInmillisec = Long.parseLong(time);

                    // Split the duration into hours, minutes and seconds
                    long duration = timeInmillisec / 1000;
                    // For example, 3,725,000 ms is 3725 s, giving 1 hour, 2 minutes and 5 seconds,
                    // shown as 01:02:05. 95,000 ms has no hours and shows as 01:35.
                    long hours = duration / 3600;
                    long minutes = (duration - hours * 3600) / 60;
                    long seconds = duration - (hours * 3600 + minutes * 60);
                    String minutesStr, secondsStr;
                    if (minutes < 10)
                        minutesStr = String.format(Locale.US, "0%d", minutes);
                    else
                        minutesStr = String.valueOf(minutes);

                    if (seconds < 10)
                        secondsStr = String.format(Locale.US, "0%d", seconds);
                    else
                        secondsStr = String.valueOf(seconds);

                    if (hours == 0)
                        normalHolder.txtLength.setText(minutesStr + ":" + secondsStr);
                    else
                        normalHolder.txtLength.setText("0" + hours + ":" + minutesStr + ":" + secondsStr);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // The click listener reads the position back from this tag, so a recycled view opens
            // whatever position it was last bound to.
            normalHolder.img.setTag(position);   // Tag the imageview with its position in the filemanager
            normalHolder.img.setOnClickListener(new View.OnClickListener() {
                // Open image in a new activity
                public void onClick(View v) {
                    Intent intent = new Intent(AltimeterProToolsGalleryActivity.this, AltimeterProToolsPhotoViewActivity.class);
                    intent.putExtra("pos", (Integer) v.getTag());

                    // Set transition
                    if (Build.VERSION.SDK_INT >= 16) {
                        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(AltimeterProToolsGalleryActivity.this, v, "photo");
                        AltimeterProToolsGalleryActivity.this.startActivityForResult(intent, 100, options.toBundle());
                    } else {
                        startActivity(intent);
                    }
                }
            });
        }

        /**
         * The count is read from the file manager on each call.
         */
        public int getItemCount() {
            return AltimeterProToolsFileManager.getInstance().getFilesCount();
        }

        private class RegularViewHolder extends RecyclerView.ViewHolder {
            ImageView img, iconVideo;
            TextView txtLength;

            RegularViewHolder(View view) {
                super(view);
                img = view.findViewById(R.id.img);
                iconVideo = view.findViewById(R.id.iconVideo);
                txtLength = view.findViewById(R.id.txtLength);
                // Cell width is the screen width split evenly across the columns, and the height
                // is set equal to keep the cell square.
                img.getLayoutParams().width = screenWidth / spanCount;
                img.getLayoutParams().height = img.getLayoutParams().width; // Set the square size
            }
        }


    }

}
