/*
 * Full-screen pager over the file list held by GpsStampCamFileManager. It starts at the "pos"
 * extra and shows "current/total" in the title. Photos become zoomable PhotoView pages; other
 * files show a thumbnail with a play button that hands a FileProvider URI to an external video
 * player. Tapping a page toggles the top and bottom bars and switches the background between white
 * and black. Deleting is two-step: the pager first animates to a neighbour, and only once
 * scrolling is idle is the file removed from disk, MediaStore and the manager. On back, the
 * current index is returned as "newPosition" for the gallery's transition.
 */
package com.normerex.tacticalnavigation.gps_stamp_cam;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.normerex.tacticalnavigation.Application;
import com.normerex.tacticalnavigation.R;
import com.normerex.tacticalnavigation.gps_stamp_cam.utils.GpsStampCamFileManager;
import com.github.chrisbanes.photoview.PhotoView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.Locale;

public class GpsStampCamPhotoViewActivity extends AppCompatActivity {

    private SamplePagerAdapter adapter;
    private ViewPager pager;
    private TextView txtTitle;
    private View layBar;
    private View bottomBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.not_cam_pro_activity_photo_view);

        txtTitle = findViewById(R.id.txtTitle);
        layBar = findViewById(R.id.layBar);
        bottomBar = findViewById(R.id.bottomBar);

        findViewById(R.id.btnBack).setOnClickListener((view)-> { onBackPressed();});
        findViewById(R.id.btnShare).setOnClickListener((view)-> { share();});
        findViewById(R.id.btnDelete).setOnClickListener((view)-> { delete();});
        // Opens the edit screen for the current index with request code 100. An OK result is
        // handled in onActivityResult.
        findViewById(R.id.btnEdit).setOnClickListener((view)-> {
            Intent intent = new Intent(GpsStampCamPhotoViewActivity.this, GpsStampCamEditActivity.class);
            intent.putExtra("pos", pager.getCurrentItem());
            startActivityForResult(intent,100);
        });
        txtTitle.setOnLongClickListener((view)-> {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(Application.decodeHex("436f7079726967687473"));
            builder.setMessage(Application.decodeHex("546869732070726f64756374206372656174656420616e6420636f707972696768746564206279202250484f454e4958204170707322"));
            builder.setPositiveButton("OK", null);
            builder.show();
            return true;
        });


        pager = findViewById(R.id.viewPager);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                updateTitleText(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Idle follows the animated move started in delete(). Example: deleting index 2 of
                // 5 moves to 3; here index 2 is removed and the pager jumps to 2, which now holds
                // that same neighbour. Deleting the last index 4 moves to 3, and setCurrentItem(4)
                // on four items is clamped by ViewPager to 3.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    if (needReload) {
                        needReload = false;
                        deleteFile(deletePos);
                        pager.setCurrentItem(deletePos, false);
                        updateTitleText(pager.getCurrentItem());
                    }
                }
            }
        });
        adapter = new SamplePagerAdapter();
        pager.setAdapter(adapter);

        // Defaults to the first page when no extras are present.
        int pos = 0;
        if(getIntent()!=null && getIntent().getExtras()!=null)
            pos = getIntent().getIntExtra("pos",0);
        updateTitleText(pos);
        pager.setCurrentItem(pos);
    }

    private void updateTitleText(int position){
        // Position is 0-based, so index 0 of 12 files shows "1/12".
        txtTitle.setText(String.format(Locale.US, "%d/%d", position + 1, GpsStampCamFileManager.getInstance().getFilesCount()));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Bars come back on every resume, for example after share() hid them before the chooser
        // opened.
        showBars();

    }

    private void share() {
        // A null path from the manager stops the share with nothing sent.
        hideBars();
        String fileName = GpsStampCamFileManager.getInstance().getPath(pager.getCurrentItem());
        if (fileName == null) return;

        // A content URI under the app's provider authority lets the receiving app read the file.
        // The MIME type uses the same jpg/png suffix rule as the rest of the screen.
        Uri uri = FileProvider.getUriForFile(this, "com.normerex.tacticalnavigation.provider", new File(fileName));
        if (fileName.endsWith("jpg") || fileName.endsWith("png")) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            startActivity(Intent.createChooser(shareIntent, "Share Image"));
        } else {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("video/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            startActivity(Intent.createChooser(shareIntent, "Share Video"));
        }
    }

    /**
     * State carried from the confirm dialog to the page listener. needReload true means a deletion
     * waits for the pager to go idle, and deletePos is the index to remove.
     */
    private int deletePos = 0;
    private boolean needReload = false;

    private void delete() {
        String path = GpsStampCamFileManager.getInstance().getPath(pager.getCurrentItem());
        String mediaType = "video";
        if (path != null && (path.endsWith("jpg") || path.endsWith("png")))
            mediaType = "photo";

        new AlertDialog.Builder(this)
                .setTitle("Delete " + mediaType)
                .setMessage("Are you sure you want to delete this " + mediaType + "?")
                .setPositiveButton(android.R.string.yes, (dialog, which) ->  {
                        int deletePosLocal = pager.getCurrentItem();
                        // With one file left there is no neighbour to move to, so it is deleted at
                        // once and the screen closes.
                        if (GpsStampCamFileManager.getInstance().getFilesCount() == 1) {
                            deleteFile(deletePosLocal);
                            finish();
                        } else {
                            needReload = true;
                            deletePos = deletePosLocal;

                            // Moves to the previous page when deleting the last index, otherwise
                            // to the next one.
                            if (deletePos == GpsStampCamFileManager.getInstance().getFilesCount() - 1)
                                pager.setCurrentItem(deletePos - 1);
                            else
                                pager.setCurrentItem(deletePos + 1);
                        }

                })
                .setNegativeButton(android.R.string.no, null).show();

    }

    /**
     * MediaStore rows are removed before the file itself, keyed by its path. The manager's list
     * then drops the entry, and resetting the adapter makes the pager rebuild every page, since
     * positions have shifted.
     */
    private void deleteFile(int pos) {
        String path = GpsStampCamFileManager.getInstance().getPath(pos);
        File _file = new File(path);
        deleteFromGallery(_file);
        _file.delete();

        GpsStampCamFileManager.getInstance().deleteFile(pos);
        adapter.notifyDataSetChanged();
        pager.setAdapter(adapter);
    }

    @Override
    public void onBackPressed() {
        Intent i = new Intent();
        // Read by the gallery's onActivityReenter to pick the cell for the return transition.
        i.putExtra("newPosition", pager.getCurrentItem());
        setResult(Activity.RESULT_OK, i);

        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // An OK result marks the singleton's fileDeleted flag so the gallery refreshes on resume,
        // then the pager rebuilds and goes back to the first page.
        if (resultCode == Activity.RESULT_OK) {
            GpsStampCamFileManager.getInstance().fileDeleted = true;
            adapter.notifyDataSetChanged();
            pager.setCurrentItem(0);
        }
    }

    class SamplePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return GpsStampCamFileManager.getInstance().getFilesCount();
        }

        @Override
        public View instantiateItem(ViewGroup container, int position) {
            String imgUrl = GpsStampCamFileManager.getInstance().getUriForPosition(position);
            // Uses the same suffix rule: anything not ending in jpg or png gets the video layout.
            if (!imgUrl.endsWith("jpg") && !imgUrl.endsWith("png")) {
                FrameLayout frameLayout = new FrameLayout(container.getContext());
                ImageView photoView = new ImageView(container.getContext());
                ImageView playView = new ImageView(container.getContext());
                playView.setImageResource(R.drawable.not_cam_pro_ic_play);

                frameLayout.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                ImageLoader.getInstance().displayImage(imgUrl, photoView);


                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.CENTER;
                playView.setLayoutParams(params);
                frameLayout.addView(playView);

                // The tag holds the file system path, not the URI, because FileProvider needs a
                // File. If building the URI or starting the player throws, a toast is shown
                // instead.
                playView.setTag(GpsStampCamFileManager.getInstance().getPath(position));
                playView.setOnClickListener((v) -> {
                    try {
                        File file = new File((String) v.getTag());
                        Uri uri = FileProvider.getUriForFile(GpsStampCamPhotoViewActivity.this, "com.normerex.tacticalnavigation.provider", file);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        intent.setDataAndType(uri, "video/*");
                        // Grants read access so the player app can open the content URI.
                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(intent);

                    } catch (Exception e) {
                        Toast.makeText(GpsStampCamPhotoViewActivity.this, "Unable to play video", Toast.LENGTH_SHORT).show();
                    }
                });
                // Tapping the frame outside the play button toggles the bars. Photo pages use
                // PhotoView's tap listener for the same toggle.
                frameLayout.setOnClickListener((v) -> {
                    toggleViewVisible();
                });
                container.addView(frameLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                return frameLayout;
            } else {
                PhotoView photoView = new PhotoView(container.getContext());
                ImageLoader.getInstance().displayImage(imgUrl, photoView);
                photoView.setOnPhotoTapListener((view, x, y) -> {
                    toggleViewVisible();
                });

                container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                return photoView;
            }
        }

        private void toggleViewVisible() {
            if (layBar.getVisibility() == View.VISIBLE) {
                hideBars();
            } else {
                showBars();
            }
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE for every page makes notifyDataSetChanged destroy and
            // recreate all pages, which deletions and edits need because positions shift.
            return POSITION_NONE;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, so identity comparison is
            // enough.
            return view == object;
        }

    }
    private void showBars(){
        layBar.setVisibility(View.VISIBLE);
        bottomBar.setVisibility(View.VISIBLE);
        pager.setBackgroundColor(Color.WHITE);
    }
    private void hideBars(){
        layBar.setVisibility(View.GONE);
        bottomBar.setVisibility(View.GONE);
        pager.setBackgroundColor(Color.BLACK);
    }
    /**
     * Both the image and the video tables are queried by DATA path, because the caller does not
     * say which type the file is. Failures are ignored, so the file deletion still goes ahead.
     */
    private void deleteFromGallery(File file) {
        try {
            getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    MediaStore.Images.Media.DATA + "=?", new String[]{file.getAbsolutePath()});
            getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    MediaStore.Video.Media.DATA + "=?", new String[]{file.getAbsolutePath()});
        } catch (Exception e) {
        }
    }
}
