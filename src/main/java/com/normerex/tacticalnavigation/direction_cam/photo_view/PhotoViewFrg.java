/*
 * Shows the activity's photos in a ViewPager with a "position/total" title, top and bottom bars
 * that can be toggled, and share and delete buttons. The photo list and paths come from the
 * activity's fileManager, and the pager adapter is refreshed whenever the activity's task LiveData
 * reports GalleryUpdated. Deleting is two-step: delete scrolls the pager away from the doomed page
 * and records it in deletePos and needReload. The file is then removed only once the scroll
 * becomes idle, so the page being shown is never the one removed.
 */
package com.normerex.tacticalnavigation.direction_cam.photo_view;

import android.content.Context;
import android.content.DialogInterface;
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
import com.normerex.tacticalnavigation.direction_cam.DirectionCamPrepareActivity;
import com.normerex.tacticalnavigation.direction_cam.model.Enums;
import com.normerex.tacticalnavigation.direction_cam.model.TaskInfo;
import com.normerex.tacticalnavigation.navigation_camera.photo_view.SamplePagerAdapter;

import java.io.File;
import java.util.Locale;

public class PhotoViewFrg extends Fragment implements View.OnClickListener {
    private View rootView;
    private DirectionCamPrepareActivity context;
    private SamplePagerAdapter samplePagerAdapter;
    /**
     * True between confirming a delete and the pager settling on a neighbour page.
     */
    private boolean needReload = false;
    /**
     * Index of the photo to remove once the pager is idle.
     */
    private int deletePos = 0;
    private LiveData<TaskInfo> taskInfoChanged;
    /**
     * A negative value makes showPicture open the last photo instead.
     */
    private int selectedPhotoPosition = -1;
    private ImageView backBtn,shareBtn,deleteBtn;
    private ViewPager viewPager;
    private RelativeLayout topLyt, bottomLyt;
    private TextView title;

    /**
     * Observes the activity's task stream for as long as the activity lives; only GalleryUpdated
     * has an effect.
     */
    Observer taskInfoObserver = new Observer<TaskInfo>() {
        @Override
        public void onChanged(TaskInfo appTaskInfo) {
            try {
                Enums.LiveDataMsg taskData = appTaskInfo.liveDataMsg;
                switch (taskData) {
                    case GalleryUpdated: {
                        if (samplePagerAdapter != null) {
                            samplePagerAdapter.notifyDataSetChanged();
                        }
                        break;
                    }
                }
            } catch (Exception e) {
                Application.firebaseCrashlytics.recordException(e);
            }
        }
    };

    //region Activity events
    @Override
    public void onAttach(Context context) {
        try {
            super.onAttach(context);
            // The host must be a DirectionCamPrepareActivity. Any other host throws here, the
            // exception is recorded, and context stays null.
            this.context = (DirectionCamPrepareActivity) context;
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onResume() {
        try {
            super.onResume();
            // Subscribes once per fragment instance. The activity is the lifecycle owner, so the
            // observer is not removed when the fragment's view is torn down.
            if (taskInfoChanged == null) {
                taskInfoChanged = context.getTaskInfoForObserve();
                taskInfoChanged.observe(context, taskInfoObserver);
            }
            // Bars are shown again on every resume, which restores them after share hid them for
            // the chooser.
            showBars();
            showPicture();
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }
    //endregion

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            // The inflated view is cached and returned again on later calls, so the listeners
            // below are attached only once.
            if (rootView == null) {
                rootView = inflater.inflate(R.layout.direction_cam_fragment_photo_view, container, false);
                title = rootView.findViewById(R.id.photoViewTitle);
                topLyt = rootView.findViewById(R.id.photoViewTopLyt);
                bottomLyt = rootView.findViewById(R.id.photoViewBottomLyt);
                backBtn = rootView.findViewById(R.id.photoViewBackBtn);
                shareBtn = rootView.findViewById(R.id.photoViewShareBtn);
                deleteBtn= rootView.findViewById(R.id.photoViewDeleteBtn);

                backBtn.setOnClickListener(this);
                shareBtn.setOnClickListener(this);
                deleteBtn.setOnClickListener(this);

                // A long press on the title shows a dialog whose title and message are decoded
                // from fixed hex strings by hexToString.
                title.setOnLongClickListener(view -> {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(hexToString("436f7079726967687473"));
                    builder.setMessage(hexToString("546869732070726f64756374206372656174656420616e6420636f707972696768746564206279202250737963686f7322"));
                    builder.setPositiveButton("OK", null);
                    builder.show();
                    return true;
                });

                samplePagerAdapter = new SamplePagerAdapter(context);
                viewPager = rootView.findViewById(R.id.photoViewViewPager);
                viewPager.setAdapter(samplePagerAdapter);
                viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int i, float v, int i1) {

                    }

                    @Override
                    public void onPageSelected(int i) {
                        updateTitle(i);
                    }

                    @Override
                    public void onPageScrollStateChanged(int i) {
                        // Deletion waits for the scroll to finish. Example with 5 photos, deleting
                        // index 2: the pager has moved to 3, the file at 2 is removed, the former
                        // index 3 becomes index 2, and setCurrentItem(2, false) keeps the same
                        // photo in view without animation.
                        if (ViewPager.SCROLL_STATE_IDLE == i && needReload) {
                            needReload = false;
                            // Cleared before deleting so that later idle callbacks, including any
                            // triggered by the setCurrentItem below, do not delete again.
                            deleteFile(deletePos);
                            samplePagerAdapter.notifyDataSetChanged();
                            viewPager.setCurrentItem(deletePos, false);
                            // The title reads getCurrentItem rather than deletePos so it matches
                            // the page the pager actually settled on.
                            updateTitle(viewPager.getCurrentItem());
                        }
                    }
                });
            }
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
        return rootView;
    }

    public void setSelectedPhotoPosition(int selectedPhotoPosition) {
        try {
            this.selectedPhotoPosition = selectedPhotoPosition;
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    private void showPicture() {
        try {
            if (selectedPhotoPosition < 0) {
                // With no selection, the last photo opens: 4 files give index 3 and the title
                // "4/4".
                int pos = (context.fileManager.getFilesCount() - 1);
                updateTitle(pos);
                viewPager.setCurrentItem(pos);
            } else {
                updateTitle(selectedPhotoPosition);
                viewPager.setCurrentItem(selectedPhotoPosition);
            }
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Turns each pair of hex digits into one character of value 0 to 255. Because the loop stops
     * at length minus one, an odd trailing digit is ignored, so both a 6-digit and a 7-digit input
     * yield 3 characters.
     */
    public String hexToString(String hexCode) {
        StringBuilder stringBuilder = new StringBuilder();
        StringBuilder nameCharCode = new StringBuilder();
        for (int i = 0; i < hexCode.length() - 1; i += 2) {
            String output = hexCode.substring(i, (i + 2));
            int decimal = Integer.parseInt(output, 16);
            stringBuilder.append((char) decimal);
            nameCharCode.append(decimal);
        }
        return stringBuilder.toString();
    }

    /**
     * Removes the file from disk and then the entry from fileManager. The entry is removed even if
     * File.delete returns false, but if getPath throws, neither step happens.
     */
    private void deleteFile(int position) {
        try {
            String path = context.fileManager.getPath(position);
            File file = new File(path);
            file.delete();
            context.fileManager.deleteFile(position);
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    private void showBars() {
        try {
            topLyt.setVisibility(View.VISIBLE);
            bottomLyt.setVisibility(View.VISIBLE);
            // White background with the bars shown; hideBars switches to black for full-screen
            // viewing.
            viewPager.setBackgroundColor(Color.WHITE);
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    private void hideBars() {
        try {
            topLyt.setVisibility(View.GONE);
            bottomLyt.setVisibility(View.GONE);
            viewPager.setBackgroundColor(Color.BLACK);
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    private void updateTitle(int position) {
        try {
            // Positions are shown 1-based, so index 0 of 5 reads "1/5". Locale.US keeps the digits
            // ASCII.
            title.setText(String.format(Locale.US, "%d/%d", position + 1, context.fileManager.getFilesCount()));
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    public void toggleViewVisibility() {
        try {
            // The top bar's visibility stands for both bars, since they are always shown and
            // hidden together.
            if (topLyt.getVisibility() == View.VISIBLE) {
                hideBars();
            } else {
                showBars();
            }
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onClick(View view) {
        try {
            // The clicked button is disabled while its action runs and re-enabled 200 ms later
            // from finally, which blocks double taps even if the action throws.
            view.setEnabled(false);
            switch (view.getId()) {
                case R.id.photoViewShareBtn: {
                    share();
                    break;
                }case R.id.photoViewDeleteBtn:{
                    delete();
                    break;
                }case R.id.photoViewBackBtn:{
                    context.onBackPressed();
                    break;
                }
                default:{
                    break;
                }
            }
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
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
            // The bars are hidden before the chooser opens. On success they stay hidden until
            // onResume shows them; on failure the catch restores them at once.
            hideBars();
            String path=context.fileManager.getPath(viewPager.getCurrentItem());
            File file = new File(path);
            // The authority is the package name plus ".provider" and has to match a FileProvider
            // declared for the app, or getUriForFile throws and the catch shows the toast.
            Uri uri = FileProvider.getUriForFile(context, Application.getContext().getPackageName() + ".provider", file);
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            startActivity(Intent.createChooser(intent, "Share Image"));
        }catch (Exception e){
            Application.firebaseCrashlytics.recordException(e);
            Toast.makeText(context,"Sorry something went wrong",Toast.LENGTH_LONG).show();
            showBars();
        }
    }

    private void delete(){
        new AlertDialog.Builder(context)
                .setTitle("Delete "+"photo")
                .setMessage("Are you sure you want to delete this "+"photo"+"?")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        int currItem=viewPager.getCurrentItem();
                        // The last remaining photo is deleted at once and the screen closed,
                        // because there is no neighbour page to scroll to.
                        if(context.fileManager.getFilesCount()==1){
                            deleteFile(currItem);
                            context.onBackPressed();
                        }else{
                            needReload=true;
                            deletePos=currItem;
                            // The last index scrolls left and any other index scrolls right. The
                            // file itself is removed later, in onPageScrollStateChanged, once the
                            // scroll is idle.
                            if(deletePos==(context.fileManager.getFilesCount()-1)){
                                viewPager.setCurrentItem(currItem-1);
                            }else{
                                viewPager.setCurrentItem(currItem+1);
                            }
                        }
                    }})
                .setNegativeButton(android.R.string.no, null).show();
    }
}
