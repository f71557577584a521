/*
 * Adapts the activity's photo list to a grid of square image cells. Item count and each cell's URI
 * are read from the activity's file manager at bind time, so the grid reflects the list after
 * notifyDataSetChanged. Picasso loads each image into its cell.
 */
package com.normerex.tacticalnavigation.direction_cam.gallery;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.normerex.tacticalnavigation.R;
import com.normerex.tacticalnavigation.direction_cam.DirectionCamPrepareActivity;
import com.squareup.picasso.Picasso;

public class GalleryRva extends RecyclerView.Adapter<GalleryRva.MyViewHolder> {

    private int photoSize;

    /**
     * Picasso.get returns the shared Picasso instance, so all cells use one loader and cache.
     */
    private Picasso picasso = Picasso.get();

    private DirectionCamPrepareActivity context;

    class MyViewHolder extends RecyclerView.ViewHolder {


        private ImageView photo;

        MyViewHolder(View view) {
            super(view);
            photo = view.findViewById(R.id.galleryCellPhoto);
            // Width and height are fixed from photoSize when the holder is built, so setPhotoSize
            // must run before holders exist to affect them.
            photo.getLayoutParams().width = photoSize;
            photo.getLayoutParams().height = photoSize;
        }
    }

    public GalleryRva(DirectionCamPrepareActivity context) {
        this.context = context;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.direction_cam_gallery_cell, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {

        String uri = context.fileManager.getUriForPosition(position);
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
}
