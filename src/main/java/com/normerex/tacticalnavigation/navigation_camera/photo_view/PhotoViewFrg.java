/*
 * Shows the camera's saved photos in a swipeable pager, with a top bar holding an "n/total"
 * counter and a bottom bar with back, share and delete buttons. The host
 * NavigationCameraPrepareActivity supplies the file list through its fileManager, the LiveData
 * this fragment observes, and task scheduling. Deleting happens in two stages: the confirm dialog
 * first pages away from the photo and sets needReload and deletePos, then the pager's idle-scroll
 * callback removes the file, refreshes the adapter and schedules GalleryUpdated.
 * selectedPhotoPosition carries the start page from setSelectedPhotoPosition to onResume and then
 * follows later swipes.
 */
package com.normerex.tacticalnavigation.navigation_camera.photo_view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.viewpager.widget.ViewPager;

import com.normerex.tacticalnavigation.Application;
import com.normerex.tacticalnavigation.R;
import com.normerex.tacticalnavigation.navigation_camera.NavigationCameraPrepareActivity;
import com.normerex.tacticalnavigation.navigation_camera.model.Enums;
import com.normerex.tacticalnavigation.navigation_camera.model.TaskInfo;

import java.io.File;
import java.util.Locale;

public class PhotoViewFrg extends Fragment implements View.OnClickListener {

    // context
    private NavigationCameraPrepareActivity context;
    /**
     * Inflated once and kept, so a later onCreateView returns the same view tree with its
     * listeners and adapter already attached.
     */
    private View rootView;

    // top (Bar)
    private RelativeLayout topLyt;
    private TextView title;

    // bottom (Bar)
    private RelativeLayout bottomLyt;

    // buttons
    private ImageView backBtn;
    private ImageView shareBtn;
    private ImageView deleteBtn;

    // pager
    private ViewPager viewPager;
    private SamplePagerAdapter samplePagerAdapter;

    // Others
    private boolean needReload = false;
    /**
     * Index of the photo waiting to be deleted; it is read only while needReload is set, by the
     * idle-scroll callback.
     */
    private int deletePos = 0;
    /**
     * -1 means no photo has been chosen, and showPicture then opens page 0.
     */
    private int selectedPhotoPosition = -1;

    // LiveData
    private LiveData<TaskInfo> taskInfoChanged;
    /**
     * Only GalleryUpdated is acted on, by telling the adapter its data changed so the pages match
     * fileManager's current files. A null taskInfo makes the switch throw inside the try, and the
     * exception is recorded.
     */
    Observer taskInfoObserver = new Observer<TaskInfo>() {
        @Override
        public void onChanged(TaskInfo taskInfo) {
            try {

                switch (taskInfo.liveDataMsg) {
                    case GalleryUpdated:
                        if (samplePagerAdapter != null) {
                            samplePagerAdapter.notifyDataSetChanged();
                        }
                        break;
                }

            } catch (Exception ex) {
                Application.firebaseCrashlytics.recordException(ex);
            }
        }
    };

    @Override
    public void onAttach(Context context) {
        try {

            super.onAttach(context);

            // A host that is not a NavigationCameraPrepareActivity throws ClassCastException here,
            // which is recorded and leaves context null.
            this.context = (NavigationCameraPrepareActivity) context;

        } catch (Exception ex) {

            Application.firebaseCrashlytics.recordException(ex);

        }
    }

    @Override
    public void onResume() {
        try {

            super.onResume();

            // The null check registers the observer only once across repeated resumes. It is bound
            // to the activity's lifecycle, not the fragment's.
            if (taskInfoChanged == null) {
                taskInfoChanged = context.getTaskInfoForObserve();
                taskInfoChanged.observe(context, taskInfoObserver);
            }

            // Each resume shows the bars again and returns to the remembered photo.
            showBars();
            showPicture();

        } catch (Exception ex) {

            Application.firebaseCrashlytics.recordException(ex);

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        try {

            if (rootView == null) {

                // rootView
                rootView = inflater.inflate(R.layout.navigation_camera_fragment_photo_view, container, false);

                // top
                title = rootView.findViewById(R.id.photoViewTitle);
                topLyt = rootView.findViewById(R.id.photoViewTopLyt);

                // bottom
                bottomLyt = rootView.findViewById(R.id.photoViewBottomLyt);

                // buttons
                backBtn = rootView.findViewById(R.id.photoViewBackBtn);
                shareBtn = rootView.findViewById(R.id.photoViewShareBtn);
                deleteBtn = rootView.findViewById(R.id.photoViewDeleteBtn);

                // listeners
                backBtn.setOnClickListener(this);
                shareBtn.setOnClickListener(this);
                deleteBtn.setOnClickListener(this);

                // Long-pressing the title opens a dialog whose title and message are both built by
                // decodeHex from hex literals.
                title.setOnLongClickListener(view -> {

                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                    alertDialog.setTitle(decodeHex("436f7079726967687473"));
                    alertDialog.setMessage(decodeHex("546869732070726f64756374206372656174656420616e6420636f707972696768746564206279202250737963686f7322"));
                    alertDialog.setPositiveButton("OK", null);
                    alertDialog.show();

                    return true;
                });

                // Pager
                samplePagerAdapter = new SamplePagerAdapter(context);
                viewPager = rootView.findViewById(R.id.photoViewViewPager);
                viewPager.setAdapter(samplePagerAdapter);

                viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                    }

                    @Override
                    public void onPageSelected(int position) {
                        // Stored so that a later onResume returns to this page.
                        selectedPhotoPosition = position;
                        updateTitle(position);
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {
                        // a pending delete runs once the pager has settled on a neighbouring page
                        if (state == ViewPager.SCROLL_STATE_IDLE) {
                            if (needReload) {
                                needReload = false;
                                deleteFile(deletePos);
                                samplePagerAdapter.notifyDataSetChanged();
                                // Example: deleting index 2 of 5 first moved the pager to 3. After
                                // removal the old index 3 becomes 2, so jumping to deletePos
                                // without animation keeps the same photo on screen. For the last
                                // photo, index 4 of 5 moved to 3, and ViewPager clamps 4 to the
                                // new last index 3.
                                viewPager.setCurrentItem(deletePos, false);
                                updateTitle(viewPager.getCurrentItem());
                                context.scheduleTask(Enums.LiveDataMsg.GalleryUpdated, null);
                            }
                        }
                    }
                });

            }

        } catch (Exception ex) {

            Application.firebaseCrashlytics.recordException(ex);

        }

        return rootView;
    }

    /**
     * Only records the page that the next onResume opens; it does not move the pager.
     */
    public void setSelectedPhotoPosition(int selectedPhotoPosition) {
        try {
            this.selectedPhotoPosition = selectedPhotoPosition;
        } catch (Exception ex) {
            Application.firebaseCrashlytics.recordException(ex);
        }

    }

    /**
     * Moves the pager to selectedPhotoPosition, or to page 0 when that is negative, and updates
     * the counter to match.
     */
    private void showPicture() {
        try {

            if (selectedPhotoPosition < 0) {
                updateTitle(0);
                viewPager.setCurrentItem(0);
            } else {
                updateTitle(selectedPhotoPosition);
                viewPager.setCurrentItem(selectedPhotoPosition);
            }

        } catch (Exception ex) {
            Application.firebaseCrashlytics.recordException(ex);
        }
    }

    /**
     * Reads the input two characters at a time as a base-16 byte and appends each as one char, so
     * "4142" gives "AB". An odd-length input drops its last digit because the loop stops before a
     * lone trailing character. A non-hex pair throws NumberFormatException to the caller, since
     * this method has no try.
     */
    public String decodeHex(String hex) {

        int firstDecodedValue;
        StringBuilder stringBuilder = new StringBuilder();
        StringBuilder stringBuilder1 = new StringBuilder();
        final int b = 2;
        for (int i = 0; i < hex.length() - 1; i += b) {

            String output = hex.substring(i, (i + b));

            int decoded = Integer.parseInt(output, 16);
            char temp = (char) decoded;
            stringBuilder.append(temp);

            firstDecodedValue = decoded;
            stringBuilder1.append(firstDecodedValue);

        }

        return stringBuilder.toString();

    }

    /**
     * Deletes the file on disk, then drops entry pos from fileManager. The path is fetched first
     * so that both steps act on the same index, and the result of File.delete is not checked.
     */
    private void deleteFile(int pos) {
        try {

            String path = context.fileManager.getPath(pos);
            File file = new File(path);

            file.delete();

            context.fileManager.deleteFile(pos);

        } catch (Exception ex) {
            Application.firebaseCrashlytics.recordException(ex);
        }
    }

    /**
     * Bars shown on a white background; hideBars is the black, bar-less full-screen counterpart.
     */
    private void showBars() {
        try {

            topLyt.setVisibility(View.VISIBLE);
            bottomLyt.setVisibility(View.VISIBLE);

            viewPager.setBackgroundColor(Color.WHITE);

        } catch (Exception ex) {
            Application.firebaseCrashlytics.recordException(ex);
        }
    }

    private void hideBars() {
        try {

            topLyt.setVisibility(View.GONE);
            bottomLyt.setVisibility(View.GONE);

            viewPager.setBackgroundColor(Color.BLACK);

        } catch (Exception ex) {
            Application.firebaseCrashlytics.recordException(ex);
        }
    }

    private void updateTitle(int pos) {
        try {

            // The counter is one-based against the current file count: position 0 of 5 reads
            // "1/5". Locale.US keeps the digits ASCII.
            title.setText(String.format(Locale.US, "%d/%d", pos + 1, context.fileManager.getFilesCount()));

        } catch (Exception ex) {
            Application.firebaseCrashlytics.recordException(ex);
        }
    }

    /**
     * Uses the top bar's visibility as the state of both bars: if it is visible, both are hidden,
     * and otherwise both are shown.
     */
    public void toggleViewVisibility() {
        try {

            if (topLyt.getVisibility() == View.VISIBLE) {
                hideBars();
            } else {
                showBars();
            }

        } catch (Exception ex) {
            Application.firebaseCrashlytics.recordException(ex);
        }
    }

    @Override
    public void onClick(View view) {
        try {

            // The tapped button is disabled while it is handled and re-enabled 200 ms later in
            // finally, so rapid repeat taps cannot start a second share or dialog.
            view.setEnabled(false);

            switch (view.getId()) {
                case R.id.photoViewBackBtn:
                    context.onBackPressed();
                    break;
                case R.id.photoViewShareBtn:
                    share();
                    break;
                case R.id.photoViewDeleteBtn:
                    delete();
                    break;
            }

        } catch (Exception ex) {
            Application.firebaseCrashlytics.recordException(ex);
        } finally {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    view.setEnabled(true);
                }
            }, 200);
        }
    }

    private void share() {
        try {

            // Bars are hidden before the chooser opens and shown again only if sharing fails.
            hideBars();

            String path = context.fileManager.getPath(viewPager.getCurrentItem());
            File file = new File(path);

            // The authority is the package name plus ".provider" and has to match a FileProvider
            // declared by the app. A file outside that provider's roots makes getUriForFile throw,
            // which lands in the catch below.
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            startActivity(Intent.createChooser(shareIntent, "Share Image"));

        } catch (Exception ex) {

            Application.firebaseCrashlytics.recordException(ex);
            Toast.makeText(context, "Sorry something went wrong", Toast.LENGTH_LONG).show();
            showBars();

        }
    }

    private void delete() {

        AlertDialog.Builder alert = new AlertDialog.Builder(context, R.style.NavigationCameraAlertDialogTheme);
        alert.setTitle("Delete " + "photo");
        alert.setMessage("Are you sure you want to delete this " + "photo" + "?");

        alert.setPositiveButton(android.R.string.yes, (dialog, whichButton) -> {

            int pos = viewPager.getCurrentItem();

            // With one photo left there is no neighbour to page to, so the file is deleted at once
            // and the screen is closed.
            if (context.fileManager.getFilesCount() == 1) {
                deleteFile(pos);
                context.onBackPressed();
            } else {
                // move to a neighbouring page first; the file is deleted when scrolling stops
                needReload = true;
                deletePos = pos;
                // The last photo pages backward and any other pages forward: deleting index 4 of 5
                // moves to 3, and index 1 of 5 moves to 2. The actual delete waits for the pager
                // to go idle.
                if (pos == context.fileManager.getFilesCount() - 1) {
                    viewPager.setCurrentItem(pos - 1);
                } else {
                    viewPager.setCurrentItem(pos + 1);
                }
            }

        });
        alert.setNegativeButton(android.R.string.no, null);
        alert.show();

    }

}
