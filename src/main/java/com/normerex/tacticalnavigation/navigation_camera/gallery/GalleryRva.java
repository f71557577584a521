/*
 * Reads the item count and each position's image URI from the activity's file manager on demand
 * and loads each image with Picasso. It keeps no list of its own, so notifyDataSetChanged is
 * enough to pick up changed files.
 */
package com.normerex.tacticalnavigation.navigation_camera.gallery;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.normerex.tacticalnavigation.R;
import com.normerex.tacticalnavigation.navigation_camera.NavigationCameraPrepareActivity;
import com.squareup.picasso.Picasso;

public class GalleryRva extends RecyclerView.Adapter<GalleryRva.MyViewHolder> {

    private Picasso picasso = Picasso.get();

    private NavigationCameraPrepareActivity context;
    private int photoSize;

    public GalleryRva(NavigationCameraPrepareActivity context) {
        this.context = context;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.navigation_camera_gallery_cell, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        String uri = context.fileManager.getUriForPosition(position);
        // Loading into a recycled holder's ImageView replaces any earlier Picasso request for that
        // view, so a reused cell ends up with this position's photo.
        picasso.load(uri).into(holder.photo);
        holder.photo.setTag(position);
    }


    @Override
    public int getItemCount() {
        return context.fileManager.getFilesCount();
    }

    public void setPhotoSize(int photoSize) {
        this.photoSize = photoSize;
    }

    class MyViewHolder extends RecyclerView.ViewHolder {

        private ImageView photo;

        MyViewHolder(View itemView) {
            super(itemView);

            photo = itemView.findViewById(R.id.galleryCellPhoto);
            // The size is read when each holder is built, so only holders created after
            // setPhotoSize get the new square size. Holders that already exist keep the value they
            // were built with.
            photo.getLayoutParams().width = photoSize;
            photo.getLayoutParams().height = photoSize;

        }


    }
}
