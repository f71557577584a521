/*
 * Stand-in for PhotoView's photo tap listener (com.github.chrisbanes.photoview, not served by any
 * registry reachable here): x and y are where the photo was tapped, as fractions (0..1) of its shown
 * width and height.
 */
package com.github.chrisbanes.photoview;

import android.widget.ImageView;

public interface OnPhotoTapListener {
    void onPhotoTap(ImageView view, float x, float y);
}
