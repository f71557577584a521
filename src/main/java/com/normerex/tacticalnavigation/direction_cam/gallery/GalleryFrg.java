/*
 * Shows the direction camera photos as a three-column grid and closes itself through the host
 * activity. onAttach keeps the activity, and onCreateView builds the grid and adapter once and
 * reuses that view later. onResume subscribes once to the activity's task LiveData and sizes the
 * cells from the screen width. When the activity posts GalleryUpdated, the adapter redraws from
 * the activity's file manager, and photoSelected hands a photo position back to the activity to
 * open the photo view.
 */
package com.normerex.tacticalnavigation.direction_cam.gallery;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.normerex.tacticalnavigation.Application;
import com.normerex.tacticalnavigation.R;
import com.normerex.tacticalnavigation.direction_cam.DirectionCamPrepareActivity;
import com.normerex.tacticalnavigation.direction_cam.model.TaskInfo;

public class GalleryFrg extends Fragment implements View.OnClickListener {


    private View rootView;
    private ImageView closeImg;

    private RecyclerView recyclerView;
    private GalleryRva galleryRva;
    private int spanCount = 3;

    private DirectionCamPrepareActivity context;

    private LiveData<TaskInfo> taskInfoChanged;


    @Override
    public void onAttach(Context context) {

        try {
            super.onAttach(context);
            // The cast throws if the host is another activity type. The exception is recorded and
            // context stays null, so later calls through it throw and are caught.
            this.context = (DirectionCamPrepareActivity) context;
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onResume() {

        try {
            super.onResume();
            // The null check makes the subscription happen once per fragment instance. The
            // activity is the lifecycle owner, so the observer follows the activity's lifecycle
            // rather than this fragment's view. setSizes runs here because onCreateView has
            // already created galleryRva.
            if (taskInfoChanged == null) {
                taskInfoChanged = context.getTaskInfoForObserve();
                taskInfoChanged.observe(context, taskInfoObserver);
                setSizes();
            }
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    Observer taskInfoObserver = new Observer<TaskInfo>() {
        @Override
        public void onChanged(TaskInfo taskInfo) {
            try {
                switch (taskInfo.liveDataMsg) {
                    case GalleryUpdated:
                        galleryRva.notifyDataSetChanged();
                        break;
                    default:
                }
            } catch (Exception e) {
                Application.firebaseCrashlytics.recordException(e);
            }
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        try {
            // Reusing rootView keeps the adapter and grid across view recreation.
            if (rootView == null) {
                rootView = inflater.inflate(R.layout.direction_cam_fragment_gallery, container, false);
                closeImg = rootView.findViewById(R.id.galleryCloseImg);
                closeImg.setOnClickListener(this);
                galleryRva = new GalleryRva(context);
                recyclerView = rootView.findViewById(R.id.galleryRecyclerView);
                recyclerView.setLayoutManager(new GridLayoutManager(context, spanCount));
                recyclerView.setAdapter(galleryRva);
                galleryRva.notifyDataSetChanged();
            }
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
        return rootView;
    }


    private void setSizes() {
        try {
            int screenWidth = context.methods.getScreenSize()[0];
            // Each cell is a square a third of the screen wide, e.g. 1080 px gives 360 px; holders
            // read this size only when they are created.
            int photoSize = screenWidth / spanCount;
            galleryRva.setPhotoSize(photoSize);
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onClick(final View v) {

        try {

            // Disabling the view and re-enabling it 200 ms later in finally stops repeated taps,
            // and the finally runs even if closing fails.
            v.setEnabled(false);

            switch (v.getId()) {
                case R.id.galleryCloseImg:
                    context.onBackPressed();
                    break;
                default:
            }

        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        } finally {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    v.setEnabled(true);
                }
            }, 200);
        }
    }


    public void photoSelected(int photoPosition) {
        try {
            context.commitFragment("photo_view_frg", photoPosition);
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }
}
