/*
 * Shows the photos of the shared CompassUtmFileManager list in a ViewPager, one zoomable PhotoView
 * per page, with a "n/total" title and share and delete buttons that act on the page on screen.
 * The adapter reads the count and each image from the file manager on every call, so that list is
 * the shared state. A delete removes the file from the media store, the disk and the list, then
 * sets the adapter again so the pager rebuilds its pages from the shorter list. Tapping a photo
 * hides or shows both bars.
 */
package com.normerex.tacticalnavigation.compass_utm;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.github.chrisbanes.photoview.PhotoView;
import com.normerex.tacticalnavigation.R;
import com.normerex.tacticalnavigation.compass_utm.utils.CompassUtmFileManager;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.Locale;

/**
 * Full-screen pager over CompassUtmFileManager's photos, opened at extra "pos", with share and
 * delete. On back it reports the current index as "newPosition" to the gallery.
 */
public class CompassUtmPhotoViewActivity extends AppCompatActivity {

    private PhotoPagerAdapter adapter;
    private ViewPager pager;
    private TextView txtTitle;
    /**
     * Shown and hidden together with bottomBar by a tap on a photo.
     */
    private View layBar;
    private View bottomBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.compass_utm_activity_photo_view);

        txtTitle = findViewById(R.id.txtTitle);
        layBar = findViewById(R.id.layBar);
        bottomBar = findViewById(R.id.bottomBar);
        findViewById(R.id.btnBack).setOnClickListener(view -> onBackPressed());
        findViewById(R.id.btnShare).setOnClickListener(view -> share());
        findViewById(R.id.btnDelete).setOnClickListener(view -> delete());

        pager = findViewById(R.id.viewPager);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateTitleText(position);
            }
        });
        adapter = new PhotoPagerAdapter();
        pager.setAdapter(adapter);

        int pos = getIntent().getIntExtra("pos", 0);
        // ViewPager keeps the index within 0 to count - 1, so a pos past the end opens the last
        // photo; false skips the scroll animation.
        pager.setCurrentItem(pos, false);
        // Reads the pager's index back rather than pos, so a pos it moved still gets the right
        // title.
        updateTitleText(pager.getCurrentItem());
    }

    /**
     * One-based: index 0 of 12 files reads "1/12".
     */
    private void updateTitleText(int position) {
        // The total is read live, so after a delete it already counts one photo fewer.
        txtTitle.setText(String.format(Locale.US, "%d/%d", position + 1, CompassUtmFileManager.getInstance().getFilesCount()));
    }

    private void share() {
        String path = CompassUtmFileManager.getInstance().getPath(pager.getCurrentItem());
        // Nothing is shared when the manager gives no path for this index.
        if (path == null) return;
        // The authority must match a FileProvider declared by the app, and the file must lie in
        // its configured paths, or getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(this, "com.normerex.tacticalnavigation.provider", new File(path));
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/*");
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        // Lets the app picked in the chooser open the content URI.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(shareIntent, "Share Image"));
    }

    private void delete() {
        // With no photos no dialog is shown.
        if (CompassUtmFileManager.getInstance().getFilesCount() == 0) return;
        new AlertDialog.Builder(this)
                .setTitle("Delete photo")
                .setMessage("Are you sure you want to delete this photo?")
                .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                    // The index is taken when the user confirms, which is the page still on screen
                    // behind the dialog.
                    int pos = pager.getCurrentItem();
                    String path = CompassUtmFileManager.getInstance().getPath(pos);
                    try {
                        // Drops the media store row of this path, then the file itself.
                        getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                MediaStore.Images.Media.DATA + "=?", new String[]{path});
                    } catch (Exception e) {
                    }
                    new File(path).delete();
                    // Removing the entry shifts every later index down by one.
                    CompassUtmFileManager.getInstance().deleteFile(pos);
                    // With the last photo gone the viewer closes; setResult is not called on this
                    // path, so no "newPosition" is sent.
                    if (CompassUtmFileManager.getInstance().getFilesCount() == 0) {
                        finish();
                        return;
                    }
                    // Setting the adapter again, with getItemPosition returning POSITION_NONE,
                    // drops every page and builds them again from the shorter list.
                    pager.setAdapter(adapter);
                    // Deleting index 4 of 5 leaves 4 files and shows index 3, the new last;
                    // deleting index 1 of 5 shows index 1, the photo after it.
                    pager.setCurrentItem(Math.min(pos, CompassUtmFileManager.getInstance().getFilesCount() - 1), false);
                    updateTitleText(pager.getCurrentItem());
                })
                .setNegativeButton(android.R.string.no, null).show();
    }

    @Override
    public void onBackPressed() {
        Intent i = new Intent();
        i.putExtra("newPosition", pager.getCurrentItem());
        setResult(Activity.RESULT_OK, i);
        super.onBackPressed();
    }

    private void toggleBars() {
        // The bars are shown when layBar is hidden and hidden otherwise; bottomBar simply follows
        // layBar.
        boolean show = layBar.getVisibility() != View.VISIBLE;
        layBar.setVisibility(show ? View.VISIBLE : View.GONE);
        bottomBar.setVisibility(show ? View.VISIBLE : View.GONE);
        pager.setBackgroundColor(show ? Color.WHITE : Color.BLACK);
    }

    private class PhotoPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return CompassUtmFileManager.getInstance().getFilesCount();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            PhotoView photoView = new PhotoView(container.getContext());
            // The image loader fills the view in the background, so a page can show empty at
            // first.
            ImageLoader.getInstance().displayImage(CompassUtmFileManager.getInstance().getUriForPosition(position), photoView);
            photoView.setOnPhotoTapListener((view, x, y) -> toggleBars());
            container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return photoView;
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
