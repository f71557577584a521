/*
 * Displays the media files listed by AltimeterProToolsFileManager as full-screen pages that can be
 * swiped, with a title showing "current/total". Pages are addressed only by index into the file
 * manager, so deleting a file shifts every later index. A confirmed delete first scrolls to a
 * neighbouring page and removes the file only once scrolling stops. The adapter then rebuilds
 * every page and the pager jumps back to the same index. Tapping media toggles the top and bottom
 * bars. Share and the play button hand the file to other apps through a FileProvider URI. Going
 * back returns the current index as "newPosition".
 */
package com.normerex.tacticalnavigation.altimeter_pro_tools;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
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

import com.normerex.tacticalnavigation.Application;
import com.normerex.tacticalnavigation.R;
import com.normerex.tacticalnavigation.altimeter_pro_tools.utils.AltimeterProToolsFileManager;
import com.github.chrisbanes.photoview.OnPhotoTapListener;
import com.github.chrisbanes.photoview.PhotoView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.Locale;

public class AltimeterProToolsPhotoViewActivity extends AppCompatActivity {

    private SamplePagerAdapter adapter;
    private ViewPager pager;
    private TextView txtTitle;
    private View layBar;
    private View bottomBar;

    /**
     * These two fields pass a pending deletion from the confirm dialog to the scroll listener.
     * needReload says a delete is waiting, and deletePos holds the index of the file to delete.
     */
    private boolean needReload = false;
    private int deletePos = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.altimeter_pro_tools_activity_photo_view);

        txtTitle = (TextView) findViewById(R.id.txtTitle);
        layBar = findViewById(R.id.layBar);
        bottomBar = findViewById(R.id.bottomBar);

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        pager = (ViewPager) findViewById(R.id.viewPager);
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
                // Runs only once the scroll started by delete() has settled, so the page being
                // removed is no longer on screen. Example: with five files and page 2 deleted, the
                // pager moves to 3. File 2 is then removed, the old page 3 becomes index 2, and
                // setCurrentItem(2) shows it without animation. If the last page is deleted, the
                // index is out of range afterwards, and ViewPager clamps it to the new last page.
                if (state == ViewPager.SCROLL_STATE_IDLE && needReload) {
                    needReload = false;
                    deleteFile(deletePos);
                    adapter.notifyDataSetChanged();
                    pager.setCurrentItem(deletePos, false);
                    updateTitleText(pager.getCurrentItem());
                }
            }
        });
        adapter = new SamplePagerAdapter();
        pager.setAdapter(adapter);

        int pos = 0;
        if (getIntent() != null && getIntent().getExtras() != null) {
            pos = getIntent().getIntExtra("pos", 0);
        }
        // Sets the title directly, because the pager does not report a page selection when the
        // starting index is already 0.
        updateTitleText(pos);
        pager.setCurrentItem(pos);

        findViewById(R.id.btnShare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share();
            }
        });

        findViewById(R.id.btnDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delete();
            }
        });
    }

    /**
     * Positions are zero-based, so page 0 of 3 shows "1/3". The total is read fresh each time, so
     * it stays right after deletions.
     */
    private void updateTitleText(int pos) {
        txtTitle.setText(String.format(Locale.US, "%d/%d",
                pos + 1,
                AltimeterProToolsFileManager.getInstance().getFilesCount()));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Brings the bars back each time the screen returns, for example after the share chooser,
        // because share() hid them.
        showBars();
    }

    private void share() {
        hideBars();
        try {
            String fileName = AltimeterProToolsFileManager.getInstance().getPath(pager.getCurrentItem());
            File file = new File(fileName);
            // The content URI uses the authority made from the package name plus ".provider".
            // Files ending in jpg or png are shared as images; every other file is shared as
            // video.
            Uri uri = FileProvider.getUriForFile(this, Application.getContext().getPackageName() + ".provider", file);

            if (fileName.endsWith("jpg") || fileName.endsWith("png")) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("image/*");
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                startActivity(Intent.createChooser(intent, "Share Image"));
            } else {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("video/*");
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                startActivity(Intent.createChooser(intent, "Share Video"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            // If building the URI or starting the chooser fails, the bars hidden at the start are
            // restored before the error toast appears.
            showBars();
            Toast.makeText(this, "Sorry something went wrong", Toast.LENGTH_LONG).show();
        }
    }

    private void delete() {
        String fileName = AltimeterProToolsFileManager.getInstance().getPath(pager.getCurrentItem());
        // A null path means there is no file at the current index, so no dialog is shown.
        if (fileName == null) {
            return;
        }

        String mediaType = "photo";
        if (!fileName.endsWith("jpg") && !fileName.endsWith("png")) {
            mediaType = "video";
        }

        new AlertDialog.Builder(this)
                .setTitle("Delete " + mediaType)
                .setMessage("Are you sure you want to delete this " + mediaType + "?")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        int Pos = pager.getCurrentItem();
                        // With only one file there is no neighbour to scroll to. It is deleted at
                        // once and the screen closes.
                        if (AltimeterProToolsFileManager.getInstance().getFilesCount() == 1) {
                            deleteFile(Pos);
                            finish();
                        } else {
                            // Move to a neighbouring page; the file is removed once scrolling stops
                            needReload = true;
                            deletePos = Pos;
                            // On the last page the pager moves back one; otherwise it moves
                            // forward. Either way a scroll starts, which later triggers the
                            // deletion in the scroll listener.
                            if (Pos == AltimeterProToolsFileManager.getInstance().getFilesCount() - 1) {
                                pager.setCurrentItem(Pos - 1);
                            } else {
                                pager.setCurrentItem(Pos + 1);
                            }
                        }
                    }
                })
                .setNegativeButton(android.R.string.no, null).show();
    }

    /**
     * The path must be read before the file manager drops the entry at this index. The file is
     * then deleted from disk, and afterwards the index is removed from the manager's list.
     */
    private void deleteFile(int pos) {
        String path = AltimeterProToolsFileManager.getInstance().getPath(pos);
        File file = new File(path);
        file.delete();

        AltimeterProToolsFileManager.getInstance().deleteFile(pos);
    }

    @Override
    public void onBackPressed() {
        Intent data = new Intent();
        // Passes the page being viewed back to the caller under "newPosition", so it can scroll to
        // the same item.
        data.putExtra("newPosition", pager.getCurrentItem());
        setResult(RESULT_OK, data);

        super.onBackPressed();
    }

    /**
     * Uses the top bar's visibility as the single flag for whether the bars are showing.
     */
    private void toggleViewVisible() {
        if (layBar.getVisibility() == View.VISIBLE) {
            hideBars();
        } else {
            showBars();
        }
    }

    /**
     * The pager background is white while the bars show and black while they are hidden, giving a
     * plain full-screen view.
     */
    private void showBars() {
        layBar.setVisibility(View.VISIBLE);
        bottomBar.setVisibility(View.VISIBLE);
        pager.setBackgroundColor(Color.WHITE);
    }

    private void hideBars() {
        layBar.setVisibility(View.GONE);
        bottomBar.setVisibility(View.GONE);
        pager.setBackgroundColor(Color.BLACK);
    }

    class SamplePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return AltimeterProToolsFileManager.getInstance().getFilesCount();
        }

        @Override
        public View instantiateItem(ViewGroup container, final int position) {
            String uri = AltimeterProToolsFileManager.getInstance().getUriForPosition(position);
            if (uri.endsWith("jpg") || uri.endsWith("png")) {
                PhotoView photoView = new PhotoView(container.getContext());
                ImageLoader
                        .getInstance()
                        .displayImage(uri, photoView);

                photoView.setOnPhotoTapListener(new OnPhotoTapListener() {
                    @Override
                    public void onPhotoTap(ImageView view, float x, float y) {
                        toggleViewVisible();
                    }
                });

                // Now just add PhotoView to ViewPager and return it
                container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                return photoView;
            } else {
                FrameLayout frameLayout = new FrameLayout(container.getContext());
                ImageView photoView = new ImageView(container.getContext());
                ImageView actionButton = new ImageView(container.getContext());
                actionButton.setImageResource(R.drawable.altimeter_pro_tools_ic_play);
                frameLayout.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                ImageLoader
                        .getInstance()
                        .displayImage(uri, photoView);

                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.gravity = Gravity.CENTER;
                actionButton.setLayoutParams(layoutParams);

                frameLayout.addView(actionButton);

                // The button carries its file path as a tag, so the click handler reads the path
                // that was current when the page was built.
                actionButton.setTag(AltimeterProToolsFileManager.getInstance().getPath(position));
                actionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            File file = new File((String) view.getTag());
                            Uri uri = FileProvider.getUriForFile(AltimeterProToolsPhotoViewActivity.this, Application.getContext().getPackageName() + ".provider", file);

                            Intent target = new Intent(Intent.ACTION_VIEW, uri);
                            target.setDataAndType(uri, "video/*");
                            // Grants the receiving app read access to the content URI; without it
                            // the video player could not open the file.
                            target.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            startActivity(target);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(AltimeterProToolsPhotoViewActivity.this, "Sorry something went wrong", Toast.LENGTH_LONG).show();
                        }
                    }
                });

                frameLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleViewVisible();
                    }
                });

                container.addView(frameLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                return frameLayout;
            }

        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Pages are added to the container as their own objects in instantiateItem, so the
            // object can be cast back to a View and removed.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public int getItemPosition(Object object) {
            // Reports every page as gone, so notifyDataSetChanged after a delete rebuilds all
            // pages from their new indices instead of keeping stale ones.
            return POSITION_NONE;
        }
    }
}
