/*
 * Shows the photos known to the activity's file manager in a five-column grid of square cells
 * sized from the screen width. On the first resume it subscribes to the activity's TaskInfo
 * LiveData and sets the cell size. It refreshes the grid when GalleryUpdated arrives.
 * photoSelected opens the photo viewer fragment for a position, and the close image sends a back
 * press to the activity.
 */
package com.normerex.tacticalnavigation.navigation_camera.gallery;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.normerex.tacticalnavigation.Application;
import com.normerex.tacticalnavigation.R;
import com.normerex.tacticalnavigation.navigation_camera.NavigationCameraPrepareActivity;
import com.normerex.tacticalnavigation.navigation_camera.model.TaskInfo;

public class GalleryFrg extends Fragment implements View.OnClickListener {
    private NavigationCameraPrepareActivity context;

    private View rootView;
    private RelativeLayout actionBarLyt;
    private ImageView closeImg;
    private RecyclerView recyclerView;
    private GalleryRva galleryRva;
    /**
     * Number of grid columns. It sets the GridLayoutManager's span and also divides the screen
     * width into the cell size.
     */
    private int spanCount = 5;

    private LiveData<TaskInfo> taskInfoChanged;
    /**
     * Only GalleryUpdated is acted on; it makes the adapter re-read the file count and URIs.
     * Exceptions, such as a null taskInfo, are recorded.
     */
    Observer taskInfoObserver = new Observer<TaskInfo>() {
        @Override
        public void onChanged(TaskInfo taskInfo) {
            try {
                switch (taskInfo.liveDataMsg) {
                    case GalleryUpdated:
                        galleryRva.notifyDataSetChanged();
                        break;
                }
            } catch (Exception e) {
                Application.firebaseCrashlytics.recordException(e);
            }
        }
    };

    public GalleryFrg() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        try {
            super.onAttach(context);
            this.context = (NavigationCameraPrepareActivity) context;
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onResume() {
        try {
            super.onResume();
            // Registration and sizing run once, on the first resume, and need galleryRva from
            // onCreateView. The observer follows the activity's lifecycle.
            if (taskInfoChanged == null) {
                taskInfoChanged = context.getTaskInfoForObserve();
                taskInfoChanged.observe(context, taskInfoObserver);
                setSizes();
            }
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            // The view and adapter are built once and reused whenever the view is requested again.
            if (rootView == null) {
                rootView = inflater.inflate(R.layout.navigation_camera_fragment_gallery, container, false);

                actionBarLyt = rootView.findViewById(R.id.galleryActionBarLyt);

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
            // Index 0 of getScreenSize is taken as the width. A 1080-pixel-wide screen gives cells
            // of 1080 / 5 = 216 pixels, and integer division drops any remainder.
            int screenW = context.methods.getScreenSize()[0];
            int cellH = screenW / spanCount;
            galleryRva.setPhotoSize(cellH);
        } catch (Exception e) {
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onClick(View v) {
        final View view = v;
        try {
            // Disabled at once and re-enabled after 200 ms in finally, so taps in that window are
            // ignored whether or not the back press throws.
            view.setEnabled(false);
            if (view.getId() == R.id.galleryCloseImg) {
                context.onBackPressed();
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

    public void photoSelected(int photoPosition) {
        try{
            // Asks the activity to show the fragment registered under this name, passing the
            // tapped photo's position.
            context.commitFragment("photoViewFrg",photoPosition);
        }catch (Exception e){
            Application.firebaseCrashlytics.recordException(e);
        }
    }

}
