/*
 * Keeps the state of an on-map measuring tool and saves it to the database. Tapped points live in
 * a LiveData list of LatLng, and undo moves points onto a second list so that redo can restore
 * them. The map objects (markers, one polyline, one polygon) are kept so they can be removed
 * later. Each list is changed in place and then set on its LiveData again so observers hear of it.
 * Saving turns the current points into a Path row plus LocationItem rows, and the loading methods
 * publish database results through LiveData.
 */
package com.normerex.tacticalnavigation.measure_map.areacalculator.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.normerex.tacticalnavigation.measure_map.areacalculator.common.roundTo
import com.normerex.tacticalnavigation.measure_map.areacalculator.data.db.LocationDatabase
import com.normerex.tacticalnavigation.measure_map.areacalculator.data.db.entries.LocationItem
import com.normerex.tacticalnavigation.measure_map.areacalculator.data.db.entries.Path
import com.normerex.tacticalnavigation.measure_map.areacalculator.data.db.entries.PathWithLocations
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.Polygon
import com.google.android.gms.maps.model.PolygonOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.google.maps.android.SphericalUtil
import kotlinx.coroutines.launch
import java.util.Date

class MeasureMapViewModel (application: Application) : AndroidViewModel(application) {
    companion object {
        const val STROKE_WIDTH = 5f
    }
    private var polygon: Polygon? = null
    private var polyline: Polyline? = null
    /**
     * Both DAOs come from the currently open database; a null currentOpenDb makes construction
     * throw, so a database must be open before this ViewModel is created.
     */
    private val locationDao = LocationDatabase.currentOpenDb!!.locationDao()
    private val pathDao = LocationDatabase.currentOpenDb!!.pathDao()
    /**
     * Each list below is one instance that the methods mutate and then reassign; the reassignment
     * is what wakes observers, since in-place changes alone notify no one.
     */
    private val _markerList = MutableLiveData<MutableList<Marker>?>()
    var markerList: LiveData<MutableList<Marker>?> = _markerList
    private val _latLngList = MutableLiveData<MutableList<LatLng>?>()
    var latLngList: LiveData<MutableList<LatLng>?> = _latLngList
    private val _latLngRemovedList = MutableLiveData<MutableList<LatLng>?>()
    var latLngRemovedList: LiveData<MutableList<LatLng>?> = _latLngRemovedList
    private val _fetchPathItems = MutableLiveData<MutableList<PathWithLocations>>()
    var fetchPathItems: LiveData<MutableList<PathWithLocations>> = _fetchPathItems
    private val _getPathWithLocations = MutableLiveData<PathWithLocations>()
    var getPathWithLocations: LiveData<PathWithLocations> = _getPathWithLocations
    private val _editPathWithLocations = MutableLiveData<Boolean>()
    var editPathWithLocations: LiveData<Boolean> = _editPathWithLocations
    private val _latLngDistanceValue = MutableLiveData<Double>()
    var latLngDistanceValue: LiveData<Double> = _latLngDistanceValue
    private val _latLngAreaValue = MutableLiveData<Double>()
    var latLngAreaValue: LiveData<Double> = _latLngAreaValue

    fun addMarker(marker: Marker) {
        val currentList = markerList.value ?: mutableListOf()
        currentList.add(marker)
        _markerList.value = currentList
    }
    fun addLatLng(latLng: LatLng) {
        val currentList = latLngList.value ?: mutableListOf()
        currentList.add(latLng)
        _latLngList.value = currentList
    }

    /**
     * The removed list works as a redo stack: undo pushes onto its end and redo pops from its end.
     */
    fun addRemovedLatLng(latLng: LatLng) {
        val currentList = latLngRemovedList.value ?: mutableListOf()
        currentList.add(latLng)
        _latLngRemovedList.value = currentList
    }

    fun removeLastRemovedLatLng() {
        val currentList = latLngRemovedList.value ?: mutableListOf()
        currentList.removeLastOrNull() ?: return
        _latLngRemovedList.value = currentList
    }

    /**
     * Each marker is taken off the map before the list is emptied; otherwise it would stay drawn
     * with no reference left to remove it.
     */
    fun clearMarkers() {
        val currentList = markerList.value ?: return
        currentList.forEach { it.remove() }
        currentList.clear()
        _markerList.value = currentList
    }

    /**
     * Moves the newest point to the redo stack. For [A,B,C] undo gives points [A,B] and removed
     * [C]; a second undo gives [A] and [C,B].
     */
    fun undoLatLng() {
        val list = latLngList.value ?: return
        if (list.size > 0) {
           val removedLatLng = list.lastOrNull() ?: return
            addRemovedLatLng(removedLatLng)
            removeLastLatLng()
        }
    }

    /**
     * Restores the most recently undone point: with points [A] and removed [C,B], redo appends B,
     * giving [A,B] and removed [C].
     */
    fun redoLatLng() {
        val list = latLngRemovedList.value ?: return
        if (list.size > 0) {
            val lastRemovedLatLng = list.lastOrNull() ?: return
            addLatLng(lastRemovedLatLng)
            removeLastRemovedLatLng()
        }
    }

    fun clearLatLngList() {
        val currentList = latLngList.value ?: return
        currentList.clear()
        _latLngList.value = currentList
    }

    fun clearRemovedLatLngList() {
        val currentList = latLngRemovedList.value ?: return
        currentList.clear()
        _latLngRemovedList.value = currentList
    }

    /**
     * Clears points, the redo stack and both shapes, but leaves the markers; clearMarkers handles
     * those.
     */
    fun clearAll() {
        clearLatLngList()
        clearRemovedLatLngList()
        removePolyline()
        removePolygon()
    }

    fun removeLastLatLng() {
        val currentList = latLngList.value ?: return
        currentList.removeLastOrNull() ?: return
        _latLngList.value = currentList
    }

    fun removePolyline() {
        polyline?.remove()
        polyline = null
    }

    fun removePolygon() {
        polygon?.remove()
        polygon = null
    }

    /**
     * Matches on exact double equality of both coordinates, so only an identical LatLng (for
     * example one read back from a marker) is found.
     */
    fun getLatLng(latLng: LatLng) : LatLng? {
        val list = latLngList.value ?: return null
        return list.firstOrNull { it.latitude == latLng.latitude && it.longitude == latLng.longitude }
    }

    // Replaces the dragged point with the new one, keeping its position in the list
    fun updateLatLng(draggedLatLng: LatLng, newLatLng: LatLng) {
        val list = latLngList.value
        list?.let {
            val latLng = it.firstOrNull { group -> group.latitude == draggedLatLng.latitude && group.longitude == draggedLatLng.longitude }
            latLng?.let {
                val index = list.indexOf(latLng)
                if (list.remove(latLng)) {
                    list.add(index, newLatLng)
                }
            }
        }
        _latLngList.value = list
    }

    /**
     * Re-sets the same instance so observers run after the list was changed from outside.
     */
    fun notifyLatLngList() {
        _latLngList.value = latLngList.value
    }

    /**
     * Copies into the existing instance instead of replacing it, so any holder of that list sees
     * the new contents.
     */
    fun setLatLngList(latLngList: List<LatLng>) {
        val currentList = this.latLngList.value ?: mutableListOf()
        currentList.clear()
        currentList.addAll(latLngList)
        _latLngList.value = currentList
    }

    /**
     * The new handle overwrites the previous one, so any older line still on the map can no longer
     * be removed here; call removePolyline first when redrawing.
     */
    fun drawPolyline(map: GoogleMap, latLngList: List<LatLng>, color: Int) {
        polyline = map.addPolyline(PolylineOptions().clickable(true).addAll(latLngList)).apply {
            this.color = color
            width = STROKE_WIDTH
        }
    }

    /**
     * The fill uses the same colour as the stroke. As with the polyline, only the latest polygon
     * is tracked.
     */
    fun drawPolygon(map: GoogleMap, latLngList: List<LatLng>, color: Int) {
        polygon = map.addPolygon(PolygonOptions().clickable(true).addAll(latLngList)).apply {
            strokeWidth = STROKE_WIDTH
            strokeColor = color
            fillColor = color
        }
    }

    fun isLatLngListEmpty() : Boolean {
        return latLngList.value.isNullOrEmpty()
    }

    /**
     * Sums the spherical distances between consecutive points, in meters, as an open path without
     * a closing segment. Three points give two segments; one point gives 0.0.
     */
    fun computeMarkersDistance() : Double {
        val list = latLngList.value ?: return 0.0
        if (list.isEmpty()) return 0.0
        var distanceValue = 0.0
        list.indices.forEach { index ->
            if (index + 1 <= list.size - 1) {
                val fromLocation = list[index]
                val toLocation = list[index + 1]
                distanceValue += SphericalUtil.computeDistanceBetween(fromLocation, toLocation)
            }
        }
        return distanceValue
    }

    /**
     * The id returned by insertPath becomes the foreign key of every LocationItem. Whether the
     * path is stored as a polygon depends on whether a polygon is currently drawn, not on the
     * number of points.
     */
    fun saveLatLngList(name: String, currentSelection: MapFragmentViewModel.SelectedTab) {
        viewModelScope.launch {
            val currentLatLngList = latLngList.value ?: return@launch
            val isPolygon = isPolygon()
            val path = Path(0L, name, isPolygon, currentSelection, Date())
            val insertedPath = pathDao.insertPath(path)
            val locationItemList = mutableListOf<LocationItem>()
            currentLatLngList.forEach { latLng ->
                val locationItem = LocationItem(0L, insertedPath, latLng.latitude, latLng.longitude, "")
                locationItemList.add(locationItem)
            }
            locationDao.insertLocationItems(locationItemList)
        }
    }

    // Replaces the edited path: the old one is deleted and the current points are saved as a new path
    fun saveEditLatLngList(name: String, currentSelection: MapFragmentViewModel.SelectedTab) {
        // Requires a loaded getPathWithLocations value and throws otherwise. The deletion runs in
        // its own coroutine through deletePath.
        viewModelScope.launch {
            getPathWithLocations.value!!.also { deletePath(it) }
            val currentLatLngList = latLngList.value ?: return@launch
            val isPolygon = isPolygon()
            val path = Path(0L, name, isPolygon, currentSelection, Date())
            val insertedPath = pathDao.insertPath(path)
            val locationItemList = mutableListOf<LocationItem>()
            currentLatLngList.forEach { latLng ->
                val locationItem = LocationItem(0L, insertedPath, latLng.latitude, latLng.longitude, "")
                locationItemList.add(locationItem)
            }
            locationDao.insertLocationItems(locationItemList)
            // Turns edit mode off once the replacement has been written.
            _editPathWithLocations.postValue(false)
        }
    }

    /**
     * True only while a polygon handle exists, meaning drawPolygon ran and removePolygon has not
     * run since.
     */
    fun isPolygon() : Boolean {
        return (polygon != null)
    }

    /**
     * The edit flag is posted before the query starts, so observers already know the mode (view
     * here, edit in the method below) when the item arrives.
     */
    fun getPathWithLocationsItem(id: Long) {
        _editPathWithLocations.postValue(false)
        viewModelScope.launch {
            val item = pathDao.getPathWithLocationsItem(id)
            _getPathWithLocations.postValue(item)
        }
    }

    fun editPathWithLocationsItem(id: Long) {
        _editPathWithLocations.postValue(true)
        viewModelScope.launch {
            val item = pathDao.getPathWithLocationsItem(id)
            _getPathWithLocations.postValue(item)
        }
    }

    /**
     * The result is copied into a mutable list to fit the LiveData type.
     */
    fun fetchPathItems() {
        viewModelScope.launch {
            val data = pathDao.fetchPathWithLocations()
            _fetchPathItems.postValue(data.toMutableList())
        }
    }

    /**
     * Only the Path row is passed to the DAO; the LocationItems of the path are not deleted here.
     */
    fun deletePath(item: PathWithLocations) {
        viewModelScope.launch {
            item.path.also {
                pathDao.deletePath(it)
            }
        }
    }

    /**
     * Posts the rounded path length. postValue makes this callable from background threads.
     */
    fun calculateLatLngDistanceDistance() {
        val latLngDistance = computeMarkersDistance()
        _latLngDistanceValue.postValue(latLngDistance.roundTo(1))
    }

    /**
     * The area is in square meters from SphericalUtil and is reported only while a polygon is
     * drawn; otherwise 0.0 is posted. A null point list counts as empty.
     */
    fun calculateArea() {
        val latLngList = latLngList.value
        val areaValue = if (!isPolygon()) 0.0 else (SphericalUtil.computeArea(latLngList ?: listOf()).roundTo(1))
        _latLngAreaValue.postValue(areaValue)
    }
}
