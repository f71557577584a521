/*
 * Stand-in for com.google.android.gms.maps.SupportMapFragment of Google Play services maps: a fragment whose
 * view is a stand-in MapView; getMapAsync hands its GoogleMap over once the view exists.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {

    private MapView mapView;
    private final List<OnMapReadyCallback> pendingCallbacks = new ArrayList<>();

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mapView = new MapView(requireContext());
        mapView.onCreate(savedInstanceState);
        for (OnMapReadyCallback callback : pendingCallbacks) mapView.getMapAsync(callback);
        pendingCallbacks.clear();
        return mapView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mapView != null) mapView.onDestroy();
        mapView = null;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (mapView != null) mapView.getMapAsync(callback);
        else pendingCallbacks.add(callback);
    }
}
