/*
 * Shows the media files held by the Binoculars15xFileManager singleton as a full-screen swipeable
 * pager, where photos can be zoomed and videos open in an external player. The adapter keeps no
 * list of its own and asks the manager for the count, URI and path on every call. Deleting a file
 * takes two steps: the confirm dialog stores the position in needReload and deletePos and swipes
 * to a neighbour, and the page-scroll listener removes the file once the swipe settles. Tapping a
 * page toggles the top and bottom bars, and going back returns the current position as the
 * "newPosition" result.
 */
package com.normerex.tacticalnavigation.binoculars_15x;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.normerex.tacticalnavigation.R;
import com.normerex.tacticalnavigation.binoculars_15x.utils.Binoculars15xFileManager;
import com.github.chrisbanes.photoview.PhotoView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

public class Binoculars15xPhotoViewActivity extends AppCompatActivity {

    private TextView txtTitle;
    private ViewPager pager;
    private View layBar;
    private View bottomBar;
    /**
     * needReload is set by the delete confirmation and cleared by the scroll listener, which then
     * removes the item at deletePos; outside a pending delete their values are not read.
     */
    private boolean needReload = false;
    private int deletePos = 0;
    private SamplePagerAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.binoculars_15x_activity_photo_view);
        txtTitle = findViewById(R.id.txtTitle);
        layBar = findViewById(R.id.layBar);
        bottomBar = findViewById(R.id.bottomBar);
        findViewById(R.id.btnBack4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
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
                // The removal waits until the swipe to the neighbour has finished, so the page
                // that is animating away is not pulled out from under the pager.
                if (state != ViewPager.SCROLL_STATE_IDLE) return;
                if (needReload) {
                    needReload = false;
                    // After removal the following item shifts down into deletePos. With 5 files,
                    // deleting 2 swipes to 3, and that file is now at 2 and stays in view.
                    // Deleting the last one (4) swipes to 3, and setCurrentItem(4) is clamped by
                    // ViewPager to the new last index 3, which is why the title reads
                    // getCurrentItem() rather than deletePos.
                    deleteFile(deletePos);
                    pager.setCurrentItem(deletePos, false);
                    updateTitleText(pager.getCurrentItem());
                }
            }
        });
        pager.setAdapter(adapter = new SamplePagerAdapter());
        int pos = 0;
        // The starting page comes from the "pos" extra and defaults to 0.
        if (getIntent() != null && getIntent().getExtras() != null) {
            pos = getIntent().getIntExtra("pos", 0);
        }
        txtTitle.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(Binoculars15xPhotoViewActivity.this);
                builder.setTitle("©");
                // A long press on the title shows a dialog whose message is built by decodeHex
                // from a hex literal.
                String s = decodeHex("546869732070726f64756374206f776e657220697320224c6f6f726a222e");
                builder.setMessage(s);
                builder.setPositiveButton("OK", null);
                builder.show();
                return true;
            }
        });
        // The title is set directly because onPageSelected is not called when the requested page
        // is already current, for example pos 0.
        updateTitleText(pos);
        pager.setCurrentItem(pos);
        findViewById(R.id.btnShare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                share();
            }
        });
        findViewById(R.id.btnDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                delete();
            }
        });
    }

    /**
     * Builds a 1-based "current/total" label, so position 2 of 5 files reads "3/5"; Locale.US
     * keeps the digits ASCII.
     */
    private void updateTitleText(int pos) {
        txtTitle.setText(String.format(Locale.US, "%d/%d",
                pos + 1,
                Binoculars15xFileManager.getInstance().getFilesCount()));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The bars are shown again on return, for example after share() hid them before opening
        // the chooser.
        showBars();
    }

    private void share() {
        hideBars();
        String path = Binoculars15xFileManager.getInstance().getPath(pager.getCurrentItem());
        // The authority must match the FileProvider declared for the app; a path outside its
        // configured roots makes getUriForFile throw.
        Uri uri = FileProvider.getUriForFile(this, "com.normerex.tacticalnavigation.provider", new File(path));
        Intent intent;
        // Only names ending in "jpg" or "png" are shared as images, and any other extension is
        // sent as video.
        if (path.endsWith("jpg") || path.endsWith("png")) {
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            Intent chooser = Intent.createChooser(intent, "Share Image");
            startActivity(chooser);
        } else {
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("video/*");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            Intent chooser = Intent.createChooser(intent, "Share Video");
            startActivity(chooser);
        }
    }

    /**
     * Reads the input two hex digits at a time and appends each byte as one char. A trailing odd
     * digit is skipped because the loop stops at length - 1, and a non-hex pair throws
     * NumberFormatException.
     */
    public String decodeHex(String hex) {
        StringBuilder hexStr = new StringBuilder();
        StringBuilder output = new StringBuilder();
        for (int i = 0; i < hex.length() - 1; i += 2) {
            String str = hex.substring(i, i + 2);
            int decimal = Integer.parseInt(str, 16);
            output.append((char) decimal);
            hexStr.append(decimal);
        }
        return output.toString();
    }

    private void delete() {
        final String path = Binoculars15xFileManager.getInstance().getPath(pager.getCurrentItem());
        // A position with no path leaves the dialog unshown.
        if (path == null) return;
        final String s;
        if (path.endsWith("jpg") || path.endsWith("png")) {
            s = "photo";
        } else {
            s = "video";
        }
        new AlertDialog.Builder(this).setTitle("Delete " + s)
                .setMessage("Are you sure you want to delete this " + s + "?")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface edialog, int which) {
                        int pos = pager.getCurrentItem();
                        // With a single file there is no neighbour to swipe to, so it is removed
                        // at once and the screen closes.
                        if (Binoculars15xFileManager.getInstance().getFilesCount() == 1) {
                            deleteFile(pos);
                            finish();
                            return;
                        }
                        needReload = true;
                        deletePos = pos;
                        // The last item swipes back and any other swipes forward; the deletion
                        // itself happens in onPageScrollStateChanged.
                        if (pos == Binoculars15xFileManager.getInstance().getFilesCount() - 1) {
                            pager.setCurrentItem(pos - 1);
                        } else {
                            pager.setCurrentItem(pos + 1);
                        }
                    }
                })
                .setNegativeButton(android.R.string.no, null).show();
    }

    /**
     * Removes the file at pos from the gallery, the disk and the manager, in that order.
     * deleteFromGallery looks up the path by pos, so it has to run before the manager's entries
     * shift. Setting the adapter again, together with POSITION_NONE, rebuilds every page against
     * the shortened list.
     */
    private void deleteFile(int pos) {
        String path = Binoculars15xFileManager.getInstance().getPath(pos);
        File file = new File(path);
        deleteFromGallery(pos);
        file.delete();
        Binoculars15xFileManager.getInstance().deleteFile(pos);
        adapter.notifyDataSetChanged();
        pager.setAdapter(adapter);
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.putExtra("newPosition", pager.getCurrentItem());
        setResult(RESULT_OK, intent);
        super.onBackPressed();
    }

    /**
     * Each page is created from the manager's current state, so any change to the manager must be
     * followed by notifyDataSetChanged.
     */
    class SamplePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return Binoculars15xFileManager.getInstance().getFilesCount();
        }

        @Override
        public View instantiateItem(ViewGroup container, int position) {
            String uri = Binoculars15xFileManager.getInstance().getUriForPosition(position);
            if (uri.endsWith("jpg") || uri.endsWith("png")) {
                PhotoView photoView = new PhotoView(container.getContext());
                ImageLoader.getInstance().displayImage(uri, photoView);
                photoView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        toggleViewVisible();
                    }
                });
                container.addView(photoView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                return photoView;
            } else {
                // A video page layers a thumbnail loaded by ImageLoader under a centred play icon.
                FrameLayout layout = new FrameLayout(container.getContext());

                ImageView imageView = new ImageView(container.getContext());
                ImageView imgPlay = new ImageView(container.getContext());
                imgPlay.setImageResource(R.drawable.binoculars_15x_ic_play);

                layout.addView(imageView, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                ImageLoader.getInstance().displayImage(uri, imageView);

                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.CENTER;
                imgPlay.setLayoutParams(params);
                layout.addView(imgPlay);
                // The tag holds the file path from when the page was built, and the click handler
                // reads the path from the tag.
                imgPlay.setTag(Binoculars15xFileManager.getInstance().getPath(position));
                imgPlay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            File file = new File((String) v.getTag());
                            Uri uri = FileProvider.getUriForFile(Binoculars15xPhotoViewActivity.this, "com.normerex.tacticalnavigation.provider", file);
                            Intent target = new Intent(Intent.ACTION_VIEW, uri);
                            target.setDataAndType(uri, "video/*");
                            // The read grant lets the external player open the content URI; a
                            // missing player or an unmapped path is only logged.
                            target.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            startActivity(target);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        toggleViewVisible();
                    }
                });
                container.addView(layout, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                return layout;
            }
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // Returning POSITION_NONE for every page makes notifyDataSetChanged destroy and
            // recreate them all, so a deleted item never stays on screen.
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == ((View) object);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    private void toggleViewVisible() {
        // The top bar's visibility stands for both bars, which always change together.
        if (layBar.getVisibility() == View.VISIBLE) {
            hideBars();
        } else {
            showBars();
        }
    }

    private void showBars() {
        layBar.setVisibility(View.VISIBLE);
        bottomBar.setVisibility(View.VISIBLE);
        pager.setBackgroundColor(Color.WHITE);
    }

    private void hideBars() {
        layBar.setVisibility(View.GONE);
        bottomBar.setVisibility(View.GONE);
        // A black background gives the distraction-free view while the bars are hidden.
        pager.setBackgroundColor(Color.BLACK);
    }

    private void deleteFromGallery(int pos) {
        String path = Binoculars15xFileManager.getInstance().getPath(pos);
        if (path == null) return;
        File file = new File(path);
        // The MediaStore table is picked by the same extension rule, images for jpg/png and video
        // otherwise.
        Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        if (path.endsWith("jpg") || path.endsWith("png")) {
            uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        }
        String canonicalPath;
        try {
            canonicalPath = file.getCanonicalPath();
        } catch (IOException e) {
            canonicalPath = file.getAbsolutePath();
        }
        final Uri contentUri = uri;
        // Rows are matched on the DATA column using the canonical path. If none are removed and
        // the absolute path differs (for example through a symbolic link), it retries with the
        // absolute path.
        int deleted = getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?",
                new String[]{canonicalPath});
        if (deleted == 0) {
            final String absolutePath = file.getAbsolutePath();
            if (!absolutePath.equals(canonicalPath)) {
                getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?",
                        new String[]{absolutePath});
            }
        }
    }
}
