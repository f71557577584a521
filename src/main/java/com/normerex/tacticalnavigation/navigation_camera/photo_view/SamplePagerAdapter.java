package com.normerex.tacticalnavigation.navigation_camera.photo_view;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.github.chrisbanes.photoview.PhotoView;
import com.normerex.tacticalnavigation.direction_cam.DirectionCamPrepareActivity;
import com.normerex.tacticalnavigation.navigation_camera.NavigationCameraPrepareActivity;
import com.squareup.picasso.Picasso;

/**
 * One zoomable page per photo of the host's file manager, read live, so a change needs
 * notifyDataSetChanged. A tap on a photo shows or hides the viewer's bars. Serves the photo viewers
 * of navigation_camera and direction_cam.
 */
public class SamplePagerAdapter extends PagerAdapter {

    private NavigationCameraPrepareActivity navigationCamera;
    private DirectionCamPrepareActivity directionCam;

    public SamplePagerAdapter(NavigationCameraPrepareActivity context) {
        this.navigationCamera = context;
    }

    public SamplePagerAdapter(DirectionCamPrepareActivity context) {
        this.directionCam = context;
    }

    @Override
    public int getCount() {
        return navigationCamera != null ? navigationCamera.fileManager.getFilesCount() : directionCam.fileManager.getFilesCount();
    }

    @NonNull
    @Override
    public View instantiateItem(@NonNull ViewGroup container, int position) {
        String uri = navigationCamera != null ? navigationCamera.fileManager.getUriForPosition(position) : directionCam.fileManager.getUriForPosition(position);
        PhotoView photoView = new PhotoView(container.getContext());
        Picasso.get().load(uri).into(photoView);
        photoView.setOnPhotoTapListener((view, x, y) -> {
            if (navigationCamera != null)
                navigationCamera.photoViewFrg.toggleViewVisibility();
            else
                directionCam.photoViewFrg.toggleViewVisibility();
        });
        container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return photoView;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // No page stays valid after a change, so notifyDataSetChanged rebuilds them all after a
        // delete or a new photo.
        return POSITION_NONE;
    }
}
