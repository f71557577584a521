/*
 * Redraws the map from a stored path. It clears the map, restores the selected tab and converts
 * stored locations to LatLng points. It then draws a polygon or polyline with markers and pans to
 * the first point.
 */
package com.normerex.tacticalnavigation.measure_map.areacalculator.ui.fragment

import com.normerex.tacticalnavigation.measure_map.areacalculator.data.db.entries.PathWithLocations
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import kotlinx.coroutines.delay

suspend fun updatePathLocations(fragment: MeasureMapFragment, it: PathWithLocations) {
    fragment.clearAll()
    fragment.viewModel.setCurrentSelectedTab(it.path.currentSelection)
    var list: MutableList<LatLng> = mutableListOf()
    it.locations.forEach {
        list.add(LatLng(it.latitude, it.longitude))
    }
    delay(500)
    fragment.measureMapViewModel.setLatLngList(list)
    // Area is calculated only for polygons; polylines skip it.
    if (it.path.isPolygon) {
        fragment.drawPolygon(list)
        fragment.measureMapViewModel.calculateArea()
    } else {
        fragment.drawPolyline(list)
    }
    fragment.setMarkers(list)
    // Guards list[0]: an empty path or a null map leaves the camera unchanged.
    if (list.isNotEmpty()) {
        fragment.map?.let { map ->
            map.animateCamera(CameraUpdateFactory.newLatLng(list[0]))
        }
    }
}
