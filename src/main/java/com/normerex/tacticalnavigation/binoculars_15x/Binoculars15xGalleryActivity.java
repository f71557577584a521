/*
 * Shows the photos and videos listed by Binoculars15xFileManager in a grid of square thumbnails:
 * three per row in portrait rotation, five in landscape. Each thumbnail opens
 * Binoculars15xPhotoViewActivity at its position. On Android M and later this uses a
 * shared-element transition named "photo", and on return the grid scrolls to the position reported
 * back and maps the transition to that item. Video items get a duration badge read with one
 * MediaMetadataRetriever, which all binds share and onDestroy releases. The scroll position
 * survives recreation through the saved instance state.
 */
package com.normerex.tacticalnavigation.binoculars_15x;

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
import com.normerex.tacticalnavigation.binoculars_15x.utils.Binoculars15xFileManager;
import com.normerex.tacticalnavigation.compass_utm.utils.GridSpacingItemDecoration;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Binoculars15xGalleryActivity extends AppCompatActivity {

    /**
     * Bundle key for the first fully visible grid position.
     */
    private static String LASTPOS = "lastPos";
    private int screenWidth;
    /**
     * -1 means no position is known yet; in that case onResume scrolls near the end of the list on
     * first load.
     */
    private int lastFirstVisiblePosition = -1;
    /**
     * Position reported by the viewer on return; -1 when no shared-element remap is pending.
     */
    private int newSharedPos = -1;
    private int spanCount = 3;
    private GridLayoutManager manager;
    private GalleryAdapter adapter;
    private MediaMetadataRetriever retriever = new MediaMetadataRetriever();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.binoculars_15x_activity_gallery);

        // Must run before the adapter creates any holder, since RegularViewHolder sizes thumbnails
        // from screenWidth.
        initScreenWidth();

        View btnClose = findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        if (savedInstanceState !=  null) {
            lastFirstVisiblePosition = savedInstanceState.getInt(LASTPOS, -1);
        }

        // Columns follow the display rotation at creation time: 90 or 270 degrees counts as
        // landscape and gets five columns.
        spanCount = 3;
        WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        int orientation = windowManager.getDefaultDisplay().getRotation();
        if (orientation == Surface.ROTATION_90 || orientation == Surface.ROTATION_270) {
            spanCount = 5;
        }

        RecyclerView recView = (RecyclerView) findViewById(R.id.recView);
        recView.setHasFixedSize(true);
        manager = new GridLayoutManager(this, spanCount);
        recView.setLayoutManager(manager);
        adapter = new GalleryAdapter();
        recView.setAdapter(adapter);
        recView.addItemDecoration(new GridSpacingItemDecoration(spanCount, 10, false));
        // Restores the position saved before recreation. With no saved state the value is still -1
        // here, and onResume picks the starting point.
        manager.scrollToPosition(lastFirstVisiblePosition);

        //Maps the shared "photo" element to the current item when returning from the viewer
        setExitSharedElementCallback(new SharedElementCallback() {
            @Override
            public void onMapSharedElements(List<String> names, Map<String, View> sharedElements) {
                if (newSharedPos > -1) {
                    View newSharedView = manager.findViewByPosition(newSharedPos);
                    sharedElements.put("photo", newSharedView);
                    // Cleared after one use so that later exits fall back to the default mapping.
                    newSharedPos = -1;
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        //Refresh the list if a file was deleted
        if (Binoculars15xFileManager.getInstance().fileDeleted) {
            Binoculars15xFileManager.getInstance().fileDeleted = false;
            adapter.notifyDataSetChanged();
        }

        if (lastFirstVisiblePosition == -1) {    //Initial loading
            // Scrolls so that the last three files are in view; with 10 files it targets position
            // 7. The value is no longer -1 afterwards, so later resumes keep the user's position.
            lastFirstVisiblePosition = Binoculars15xFileManager.getInstance().getFilesCount() - 3;
            manager.scrollToPosition(lastFirstVisiblePosition);
        }

    }

    @Override
    public void onActivityReenter(int resultCode, Intent data) {
        super.onActivityReenter(resultCode, data);

        // The viewer may report a different position from the one it was opened at. If it reports
        // none, the last saved position is used.
        newSharedPos = data.getIntExtra("newPosition", lastFirstVisiblePosition);
        manager.scrollToPosition(newSharedPos);
    }

    public void initScreenWidth(){
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Records the first fully visible item at save time so the same spot is restored after
        // recreation.
        lastFirstVisiblePosition = manager.findFirstCompletelyVisibleItemPosition();
        outState.putInt(LASTPOS, lastFirstVisiblePosition);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            retriever.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public class GalleryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.binoculars_15x_item_gallery, viewGroup, false);
            return new RegularViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            RegularViewHolder holder = (RegularViewHolder) viewHolder;
            // Items are identified by their URI string. A jpg or png suffix marks a still image,
            // and anything else is treated as a video.
            String s = Binoculars15xFileManager.getInstance().getUriForPosition(position);
            ImageLoader.getInstance().displayImage(s, holder.img);

            if (s.endsWith("jpg")  || s.endsWith("png")) {
                holder.iconVideo.setVisibility(View.GONE);
                holder.txtLength.setVisibility(View.GONE);
            } else {
                holder.iconVideo.setVisibility(View.VISIBLE);
                holder.txtLength.setVisibility(View.VISIBLE);
                try{
                    Uri uri = Uri.parse(s);

                    // Set before reading the duration so that a failed read shows 00:00, not text
                    // left over from the item this recycled holder showed before.
                    holder.txtLength.setText("00:00");
                    retriever.setDataSource(Application.getContext(), uri);
                    // The duration comes back as a millisecond string. A missing or non-numeric
                    // value makes parseLong throw, and the catch below handles it.
                    String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    long smillisecond = Long.parseLong(time);
                    smillisecond /= 1000;

                    // Worked example: 3,725,000 ms is 3725 s, giving hh 1, mm (3725 - 3600) / 60 =
                    // 2 and ss 5, shown as 01:02:05. A length of 95 s gives 01:35, with the hour
                    // part left out.
                    long hh = smillisecond / (60 * 60);
                    long mm = (smillisecond - hh * 60 * 60) / 60;
                    long ss = smillisecond - (hh * 60 * 60 + mm * 60);
                    String mms, sss;

                    // Minutes and seconds below ten get a leading zero so each field has two
                    // digits.
                    if (mm < 10) {
                        mms = String.format(Locale.US, "0%d", mm);
                    } else {
                        mms = String.valueOf(mm);
                    }

                    if (ss < 10) {
                        sss = String.format(Locale.US, "0%d", ss);
                    } else {
                        sss = String.valueOf(ss);
                    }

                    if (hh == 0) {
                        holder.txtLength.setText(mms + ":" + sss);
                    } else {
                        holder.txtLength.setText("0" + hh + ":" + mms + ":"
                                + sss);
                    }

                }catch(Exception e){
                    e.printStackTrace();
                }
            }

            // The tag carries the bound position to the click listener, which sends it as the
            // "pos" extra.
            holder.img.setTag(position);
            holder.img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Binoculars15xGalleryActivity.this, Binoculars15xPhotoViewActivity.class);
                    intent.putExtra("pos", (int)v.getTag());

                    // On M and later the viewer opens for a result with request code 100 and the
                    // "photo" transition. Below M it opens with plain startActivity and no
                    // transition.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        ActivityOptionsCompat options = ActivityOptionsCompat.
                                makeSceneTransitionAnimation(Binoculars15xGalleryActivity.this, v, "photo");
                        startActivityForResult(intent, 100, options.toBundle());
                    }
                    else {
                        startActivity(intent);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            // The count is read live from the file manager, so the notifyDataSetChanged in
            // onResume picks up deletions.
            return Binoculars15xFileManager.getInstance().getFilesCount();
        }

        private class RegularViewHolder extends RecyclerView.ViewHolder {
            ImageView img;
            TextView txtLength;
            ImageView iconVideo;

            RegularViewHolder(View itemView) {
                super(itemView);
                img = (ImageView) itemView.findViewById(R.id.img);
                iconVideo = (ImageView) itemView.findViewById(R.id.iconVideo);
                txtLength = (TextView) itemView.findViewById(R.id.txtLength);
                // Thumbnails are square and one column wide: on a 1080-pixel-wide screen with
                // three columns, each is 360 by 360.
                img.getLayoutParams().width = screenWidth / spanCount;
                img.getLayoutParams().height = img.getLayoutParams().width;
            }
        }
    }
}
