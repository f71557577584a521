/*
 * Stand-in for com.google.android.gms.maps.CameraUpdate of Google Play services maps: a camera move, worked
 * out from the current camera and the map view's size when GoogleMap applies it.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

    interface Move {
        CameraPosition apply(CameraPosition from, int width, int height, float density);
    }

    final Move move;

    CameraUpdate(Move move) {
        this.move = move;
    }
}
