/*
 * Runs an interactive map screen where the user places points to measure a path's length or a
 * closed shape's area, then saves, reloads, edits and exports them. The point list lives in
 * MeasureMapViewModel, and each new value of it reaches the latLngList observer, which redraws the
 * polyline and numbered markers and asks for distance and area again. Their LiveData observers
 * format the results in the unit chosen in preferences. The tab held by MapFragmentViewModel
 * decides whether map taps add points or open a chooser, and it puts tab switches behind a discard
 * dialog. The GoogleMap arrives later in onMapReady, so the drawing code accepts a null map until
 * then, while dialogs report back through the listener interfaces this class implements.
 */
package com.normerex.tacticalnavigation.measure_map.areacalculator.ui.fragment

import android.Manifest
import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.ContextThemeWrapper
import android.view.MotionEvent
import android.view.View
import android.widget.CheckedTextView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.lifecycleScope
import com.normerex.tacticalnavigation.R
import com.normerex.tacticalnavigation.measure_map.areacalculator.common.AreaConverter
import com.normerex.tacticalnavigation.measure_map.areacalculator.common.Color
import com.normerex.tacticalnavigation.compass_utm.utils.Compass
import com.normerex.tacticalnavigation.measure_map.areacalculator.common.DateTimeUtils
import com.normerex.tacticalnavigation.measure_map.areacalculator.common.LengthConverter
import com.normerex.tacticalnavigation.measure_map.areacalculator.common.MarkerType
import com.normerex.tacticalnavigation.measure_map.areacalculator.common.MeasurementUnitType
import com.normerex.tacticalnavigation.measure_map.areacalculator.common.PermissionUtils
import com.normerex.tacticalnavigation.measure_map.areacalculator.common.SavedMeasurementsActivityContact
import com.normerex.tacticalnavigation.measure_map.areacalculator.common.SelectedPathResult
import com.normerex.tacticalnavigation.measure_map.areacalculator.common.roundTo
import com.normerex.tacticalnavigation.measure_map.areacalculator.data.preference.PreferenceManager
import com.normerex.tacticalnavigation.measure_map.areacalculator.ui.activity.MeasureMapSettingsActivity
import com.normerex.tacticalnavigation.measure_map.areacalculator.ui.dialog.ChooserDialog
import com.normerex.tacticalnavigation.measure_map.areacalculator.ui.dialog.CoordinatesDialog
import com.normerex.tacticalnavigation.measure_map.areacalculator.ui.dialog.DiscardChangesDialog
import com.normerex.tacticalnavigation.measure_map.areacalculator.ui.dialog.ExportDialog
import com.normerex.tacticalnavigation.measure_map.areacalculator.ui.dialog.RemoveAllMarkersDialog
import com.normerex.tacticalnavigation.measure_map.areacalculator.ui.dialog.SavePathDialog
import com.normerex.tacticalnavigation.measure_map.areacalculator.ui.view.FocusView
import com.normerex.tacticalnavigation.measure_map.areacalculator.viewmodel.MapFragmentViewModel
import com.normerex.tacticalnavigation.measure_map.areacalculator.viewmodel.MeasureMapViewModel
import com.normerex.tacticalnavigation.measure_map.areacalculator.viewmodel.SettingsViewModel
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import java.io.File
import java.io.FileOutputStream
import java.io.FileWriter
import java.io.IOException
import java.util.Date
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MeasureMapFragment : Fragment(R.layout.measure_map_fragment_measure_map), OnMapReadyCallback,
    GoogleMap.OnMapClickListener, GoogleMap.OnMarkerClickListener, LifecycleObserver,
    RemoveAllMarkersDialog.Listener, DiscardChangesDialog.Listener, ExportDialog.Listener,
    SavePathDialog.Listener, ChooserDialog.Listener {

    /**
     * Activity-scoped, so the selected tab, the map type position and the current location outlive
     * this fragment's view and are shared with other fragments of the same activity.
     */
    val viewModel by activityViewModels<MapFragmentViewModel>()
    /**
     * Owns the measured point list, its undo and redo, the polyline, polygon and marker objects
     * drawn on the map, and the loading and saving of stored paths.
     */
    val measureMapViewModel by activityViewModels<MeasureMapViewModel>()
    /**
     * Read for the colour and marker-style preferences each time lines, shapes or markers are
     * drawn.
     */
    private val settingsViewModel by activityViewModels<SettingsViewModel>()

    private lateinit var root: ConstraintLayout

    /**
     * Null until onMapReady runs after getMapAsync. Code that may run earlier uses map?, while the
     * button handlers that use map!! assume the map has already loaded.
     */
    var map: GoogleMap? = null
    private var mapFragment: SupportMapFragment? = null

    private lateinit var mapGrid: ConstraintLayout
    private lateinit var mapTypeLayout: ConstraintLayout

    private lateinit var mapTypeButton: ImageView
    private lateinit var zoomInButton: ImageButton
    private lateinit var zoomOutButton: ImageButton
    private lateinit var currentLocationButton: ImageButton
    private lateinit var gridButton: CheckedTextView
    private lateinit var settingsButton: CheckedTextView
    lateinit var exportButton: CheckedTextView
    private lateinit var saveButton: CheckedTextView
    private lateinit var savedButton: CheckedTextView
    private lateinit var zoomToPathBtn: ImageButton
    private lateinit var coordinatesListTv: CheckedTextView

    private lateinit var areaMenuTextView: CheckedTextView
    private lateinit var areaInfoLayout: ConstraintLayout
    private lateinit var areaInfoMarkerCount: TextView
    private lateinit var areaInfoPerimeter: TextView
    private lateinit var areaInfoArea: TextView

    private lateinit var distanceMenuTextView: CheckedTextView
    private lateinit var distanceInfoLayout: ConstraintLayout
    private lateinit var distanceInfoMarkerCount: TextView
    private lateinit var distanceInfoDistanceValue: TextView

    private lateinit var circleMenuTextView: CheckedTextView
    private lateinit var circleRadiusTextView: TextView
    private lateinit var focusViewCircle: FocusView

    private lateinit var undoMarkerImageButton: ImageButton
    private lateinit var redoMarkerImageButton: ImageButton

    private lateinit var addMarkerImageButton: ImageButton
    private lateinit var removeAllMarkersImageButton: ImageButton
    private lateinit var closePolylineImageButton: ImageButton
    private lateinit var seeWithoutZoomImageButton: ImageButton
    private lateinit var pointerIv: ImageView
    private lateinit var addNewBtn: ImageView
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    /**
     * Created and started for each view in onViewCreated and stopped in onDestroyView, so it lives
     * exactly as long as the view.
     */
    private var compass: Compass? = null
    private lateinit var imgCompass :ImageView
    /**
     * Receives permission-denied notices. It is set from outside through setListener and read by
     * showPermissionDenied.
     */
    private var listener: Listener? = null
    /**
     * Each dialog field keeps the last instance shown, so its open method can dismiss it before
     * showing a fresh one.
     */
    private var removeAllMarkersDialog: RemoveAllMarkersDialog? = null
    private var discardChangesDialog: DiscardChangesDialog? = null
    private var exportDialog: ExportDialog? = null
    var selectedMarker: Marker? = null
    var draggedMarkerLatLng: LatLng? = null
    /**
     * The stored point that the dragged marker stands for, found when the drag starts.
     * onMarkerDragEnd needs it to tell the view model which list entry to replace.
     */
    var draggedOnStartMarkerLatLng: LatLng? = null
    /**
     * Index of the current map type in the map-type popup menu, from 0 to 8. setMapType updates it
     * and changeMapType highlights that item.
     */
    private var popUpPos = 0
    /**
     * Lazy because requireActivity only works once the fragment is attached. It asks for fine
     * location and external-storage write access together, and its lambda runs
     * showPermissionDenied, which passes the refusal on to the listener.
     */
    private val fineLocation by lazy {
        PermissionUtils(
            requireActivity(), arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
        ) {
            showPermissionDenied()
        }
    }

    fun getListener(): Listener? {
        return listener
    }

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    /*-- Companion object --*/

    companion object {
        /**
         * Threshold for the FOOT_MILE unit mode: a distance of more than this many feet is shown
         * in miles instead.
         */
        const val FEETPERMILE = 5280
        /**
         * First line of both the shared coordinate text and the exported CSV file.
         */
        const val CSV_HEADER = "latitude, longitude"

        fun newInstance() = MeasureMapFragment()
    }

    /*-- Lifecycle callbacks --*/

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Added here and removed in onDetach, so the lifecycle registration spans exactly the time
        // the fragment is attached.
        lifecycle.addObserver(this)
    }

    override fun onDetach() {
        super.onDetach()
        lifecycle.removeObserver(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Used by requestLocation to fetch the last known position.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(requireActivity())
        // findViews must run before setListeners and observeData, because both read the lateinit
        // view fields that it assigns.
        findViews(view)

        setListeners(view)

        // The map is a child fragment declared in the layout. getMapAsync later calls onMapReady
        // on this fragment.
        mapFragment =
            childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment

        mapFragment?.getMapAsync(this)

        // Observers are attached before initFields asks the view model for distance and area, so
        // the info panels are filled from the view model's results as soon as they arrive.
        observeData()
        initFields()
        compass = Compass(requireContext()).apply {
            setArrowImageView(imgCompass)
            start()
        }
        // The current location is fetched here only through the permission check. The location
        // button calls requestLocation directly.
        fineLocation.runWithPermission {
            requestLocation()
        }
    }

    /**
     * Recomputes distance and area from the current point list. It is called from onViewCreated
     * and again from onStart, so the figures are formatted anew after a unit change made in the
     * settings screen.
     */
    private fun initFields() {
        measureMapViewModel.calculateLatLngDistanceDistance()
        measureMapViewModel.calculateArea()
    }

    private fun observeData() {
        // Area arrives in square metres. The unit preference is read again on each emission, and
        // FOOT_MILE_ACRE, YARD and NMI convert through AreaConverter before roundTo(1).
        measureMapViewModel.latLngAreaValue.observe(viewLifecycleOwner) {
            when (viewModel.getPreferenceMeasurementUnitType()) {
                MeasurementUnitType.METRIC -> {
                    areaInfoArea.text = "$it m²"
                }
                MeasurementUnitType.FOOT -> {
                    areaInfoArea.text = "$it m²"
                }
                MeasurementUnitType.FOOT_MILE -> {
                    areaInfoArea.text = "$it m²"
                }
                MeasurementUnitType.FOOT_MILE_ACRE -> {
                    val areaInAcre = AreaConverter.squareMeterToAcre(it).roundTo(1)
                    areaInfoArea.text = "$areaInAcre ac"
                }
                MeasurementUnitType.YARD -> {
                    val areaInSquareYard = AreaConverter.squareMeterToSquareYard(it).roundTo(1)
                    areaInfoArea.text = "$areaInSquareYard yd²"
                }
                MeasurementUnitType.NMI -> {
                    val areaInSquareNmi = AreaConverter.squareMeterToSquareNmi(it).roundTo(1)
                    areaInfoArea.text = "$areaInSquareNmi nmi²"
                }
            }
        }

        // The emitted value is not used. Each branch asks computeMarkersDistance for the total in
        // metres again and writes the same text into the perimeter field and the distance panel,
        // so the two panels always agree.
        measureMapViewModel.latLngDistanceValue.observe(viewLifecycleOwner) {
            when (viewModel.getPreferenceMeasurementUnitType()) {
                MeasurementUnitType.METRIC -> {
                    areaInfoPerimeter.text = "${
                        measureMapViewModel.computeMarkersDistance().roundTo(1)
                    } m"
                    distanceInfoDistanceValue.text = "${
                        measureMapViewModel.computeMarkersDistance().roundTo(1)
                    } m"
                }
                MeasurementUnitType.FOOT -> {
                    val feetDistance =
                        LengthConverter.meterToFeet(measureMapViewModel.computeMarkersDistance())
                            .roundTo(1)
                    areaInfoPerimeter.text = "${feetDistance} ft"
                    distanceInfoDistanceValue.text = "${feetDistance} ft"
                }
                MeasurementUnitType.FOOT_MILE -> {
                    // Feet are compared unrounded against FEETPERMILE. Above 5280 ft both panels
                    // switch to miles from LengthConverter.meterToMile; otherwise they show the
                    // rounded feet.
                    val feetDistance =
                        LengthConverter.meterToFeet(measureMapViewModel.computeMarkersDistance())
                    areaInfoPerimeter.text = if (feetDistance > FEETPERMILE) {
                        "${
                            LengthConverter.meterToMile(measureMapViewModel.computeMarkersDistance())
                                .roundTo(1)
                        } mi"
                    } else {
                        "${feetDistance.roundTo(1)} ft"
                    }

                    distanceInfoDistanceValue.text = if (feetDistance > FEETPERMILE) {
                        "${
                            LengthConverter.meterToMile(measureMapViewModel.computeMarkersDistance())
                                .roundTo(1)
                        } mi"
                    } else {
                        "${feetDistance.roundTo(1)} ft"
                    }
                }
                MeasurementUnitType.FOOT_MILE_ACRE -> {
                    val feetDistance =
                        LengthConverter.meterToFeet(measureMapViewModel.computeMarkersDistance())
                            .roundTo(1)
                    areaInfoPerimeter.text = "${feetDistance} ft"
                    distanceInfoDistanceValue.text = "${feetDistance} ft"
                }
                MeasurementUnitType.YARD -> {
                    // Metres become yards by dividing by 0.9144. For example, 100 m gives about
                    // 109.36 before roundTo(1).
                    val yardDistance =
                        (measureMapViewModel.computeMarkersDistance() / 0.9144).roundTo(1)
                    areaInfoPerimeter.text = "${yardDistance} yd"
                    distanceInfoDistanceValue.text = "${yardDistance} yd"
                }
                MeasurementUnitType.NMI -> {
                    // Metres become nautical miles by dividing by 1852. For example, 3704 m gives
                    // 2.0.
                    val nmiDistance =
                        (measureMapViewModel.computeMarkersDistance() / 1852.0).roundTo(1)
                    areaInfoPerimeter.text = "${nmiDistance} nmi"
                    distanceInfoDistanceValue.text = "${nmiDistance} nmi"
                }
            }
        }

        // Local to this call, so it starts false for every new view, and only the first tab value
        // delivered to that view counts as a restore.
        var tabRestored = false
        viewModel.currentSelectedTab.observe(viewLifecycleOwner) {
            val isRestore = !tabRestored
            tabRestored = true
            when (it) {
                MapFragmentViewModel.SelectedTab.AREA -> {
                    // When points already exist, switching to AREA or DISTANCE only opens the
                    // discard dialog. The early return leaves the tab views and info panels
                    // unchanged until the user confirms. The first value a new view receives
                    // only restores the current tab, so it skips the dialog.
                    if (!isRestore && !measureMapViewModel.isLatLngListEmpty()) {
                        openDiscardChangesDialog()
                        return@observe
                    }
                }
                MapFragmentViewModel.SelectedTab.DISTANCE -> {
                    if (!isRestore && !measureMapViewModel.isLatLngListEmpty()) {
                        openDiscardChangesDialog()
                        return@observe
                    }
                }
                else -> {}
            }

            // Reached only when the switch goes ahead. It checks the matching menu item, shows
            // that tab's info panel and offers the close-shape button only in AREA mode.
            areaMenuTextView.isChecked = it.isArea()
            distanceMenuTextView.isChecked = it.isDistance()

            areaInfoLayout.isVisible = it.isArea()
            distanceInfoLayout.isVisible = it.isDistance()

            closePolylineImageButton.isVisible = it.isArea()
        }

        // Main redraw path. Each new point list updates both marker counts, recomputes distance
        // and area, then redraws the polyline and replaces all markers. A null list is skipped.
        measureMapViewModel.latLngList.observe(viewLifecycleOwner) {
            it ?: return@observe
            Log.d("testt", it.toString())
            distanceInfoMarkerCount.text = it.size.toString()
            areaInfoMarkerCount.text = it.size.toString()
            measureMapViewModel.calculateLatLngDistanceDistance()
            measureMapViewModel.calculateArea()
            drawPolyline(it)
            setMarkers(it)
        }

        // Fires when a saved path is loaded. updatePathLocations receives this fragment and the
        // loaded path inside the view's lifecycle coroutine scope, which is cancelled when the
        // view is destroyed.
        measureMapViewModel.getPathWithLocations
            .observe(viewLifecycleOwner) {
                viewLifecycleOwner.lifecycleScope.launch {
                    updatePathLocations(this@MeasureMapFragment, it)
                    // Close the loaded path into a polygon once its points are in the list
                    val latLngList = measureMapViewModel.latLngList.value ?: return@launch
                    if (it != null && latLngList.isNotEmpty() && measureMapViewModel.isPolygon()) {
                        drawPolygon(latLngList)
                    }
                }
            }
    }

    /**
     * Binds every lateinit view field. Any of these fields read before this call throws
     * UninitializedPropertyAccessException.
     */
    private fun findViews(view: View) {
        mapGrid = view.findViewById(R.id.map_grid)
        mapTypeLayout = view.findViewById(R.id.map_type_layout)

        mapTypeButton = view.findViewById(R.id.button_map_type)
        zoomInButton = view.findViewById(R.id.button_zoom_in)
        zoomOutButton = view.findViewById(R.id.button_zoom_out)
        currentLocationButton = view.findViewById(R.id.button_current_loc)
        settingsButton = view.findViewById(R.id.text_view_bottom_menu_settings)
        gridButton = view.findViewById(R.id.text_view_bottom_menu_grid)
        exportButton = view.findViewById(R.id.text_view_bottom_menu_export)
        saveButton = view.findViewById(R.id.text_view_bottom_menu_save)
        savedButton = view.findViewById(R.id.text_view_bottom_menu_saved)
        zoomToPathBtn = view.findViewById(R.id.btn_zoom_to_path)
        coordinatesListTv = view.findViewById(R.id.text_view_top_menu_pin_coord)

        areaMenuTextView = view.findViewById(R.id.text_view_top_menu_area)
        areaInfoLayout = view.findViewById(R.id.layout_area_info)
        areaInfoMarkerCount = view.findViewById(R.id.text_view_area_markers_count)
        areaInfoPerimeter = view.findViewById(R.id.text_view_area_perimeter)
        areaInfoArea = view.findViewById(R.id.text_view_area_info_area)

        distanceMenuTextView = view.findViewById(R.id.text_view_top_menu_distance)
        distanceInfoLayout = view.findViewById(R.id.layout_distance_info)
        distanceInfoMarkerCount = view.findViewById(R.id.text_view_distance_markers_count)
        distanceInfoDistanceValue = view.findViewById(R.id.text_view_distance_value)

        circleMenuTextView = view.findViewById(R.id.text_view_top_menu_circle)
        circleRadiusTextView = view.findViewById(R.id.text_view_circle_radius)
        focusViewCircle = view.findViewById(R.id.focus_view_circle)

        undoMarkerImageButton = view.findViewById(R.id.imagebutton_undo_marker)
        redoMarkerImageButton = view.findViewById(R.id.imagebutton_redu_marker)

        addMarkerImageButton = view.findViewById(R.id.image_button_add_marker)
        removeAllMarkersImageButton = view.findViewById(R.id.image_button_remove_all)
        closePolylineImageButton = view.findViewById(R.id.image_button_close_polyline)
        seeWithoutZoomImageButton = view.findViewById(R.id.image_button_see_without_zoom)
        pointerIv = view.findViewById(R.id.iv_pointer)
        addNewBtn = view.findViewById(R.id.add_new_btn)
        root = view.findViewById(R.id.root)

        imgCompass = view.findViewById(R.id.imgCompass)
    }

    /**
     * Wires the controls. Starting over, changing the map type, opening settings and exporting go
     * through the fineLocation permission check first; zooming, tabs, undo, redo and the location
     * button do not.
     */
    private fun setListeners(view: View) {

        // Starts over by clearing the points and everything drawn on the map, once permissions are
        // held.
        addNewBtn.setOnClickListener {
            fineLocation.runWithPermission {
                clearAll()
            }
        }
        mapTypeButton.setOnClickListener {
            fineLocation.runWithPermission {
                changeMapType(it)
            }
        }

        zoomInButton.setOnClickListener {
            mapZoomIn()
        }

        zoomOutButton.setOnClickListener {
            mapZoomOut()
        }

        currentLocationButton.setOnClickListener {
            requestLocation()
        }

        // Shows the current points in a dialog. Nothing happens while the list is null.
        coordinatesListTv.setOnClickListener {
            val list = measureMapViewModel.latLngList.value ?: return@setOnClickListener
            CoordinatesDialog.newInstance(list).show(childFragmentManager, null)
        }

        // Fits the camera to all points with 400 pixels of padding, or centres on the point when
        // there is only one.
        zoomToPathBtn.setOnClickListener {

            val list = measureMapViewModel.latLngList.value ?: return@setOnClickListener
            if (list.isEmpty()) {
                return@setOnClickListener
            }

            if (list.size > 1) {
                // The four extremes start null and take the first point's values, so after the
                // loop they hold the bounding box of the whole list.
                var maxLatitude: Double? = null
                var minLatitude: Double? = null
                var maxLongitude: Double? = null
                var minLongitude: Double? = null

                list.forEach { latLng ->
                    if (maxLatitude != null) {
                        maxLatitude = max(latLng.latitude, maxLatitude!!)
                    } else {
                        maxLatitude = latLng.latitude
                    }

                    if (minLatitude != null) {
                        minLatitude = min(latLng.latitude, minLatitude!!)
                    } else {
                        minLatitude = latLng.latitude
                    }

                    if (maxLongitude != null) {
                        maxLongitude = max(latLng.longitude, maxLongitude!!)
                    } else {
                        maxLongitude = latLng.longitude
                    }

                    if (minLongitude != null) {
                        minLongitude = min(latLng.longitude, minLongitude!!)
                    } else {
                        minLongitude = latLng.longitude
                    }
                }

                // Two opposite corners span the box. For points (10, 20) and (12, 18) they are
                // (12, 20) and (10, 18).
                val builder: LatLngBounds.Builder = LatLngBounds.Builder()
                    .include(LatLng(maxLatitude!!, maxLongitude!!))
                    .include(LatLng(minLatitude!!, minLongitude!!))

                map!!.moveCamera(
                    CameraUpdateFactory.newLatLngBounds(
                        builder.build(),
                        400
                    )
                )
            } else {
                map?.moveCamera(
                    CameraUpdateFactory.newLatLngZoom(
                        list.first(),
                        400f
                    )
                )
            }
        }

        settingsButton.setOnClickListener {
            fineLocation.runWithPermission {
                startActivity(Intent(requireContext(), MeasureMapSettingsActivity::class.java))
            }
        }

        // Toggles the grid overlay and keeps the button's checked state in step with it.
        gridButton.setOnClickListener {
            mapGrid.visibility = if (mapGrid.isVisible) View.INVISIBLE else View.VISIBLE
            gridButton.isChecked = !gridButton.isChecked
        }

        // The button stays checked while the export dialog is open, and onCloseExportDialog
        // unchecks it.
        exportButton.setOnClickListener {
            fineLocation.runWithPermission {
                exportButton.isChecked = true
                openExportDialog()
            }
        }

        // Shows the save button as checked only while a finger is down. Returning the view's own
        // onTouchEvent result keeps normal click handling, so the click listener below still
        // fires.
        saveButton.setOnTouchListener { v, event ->
            when (event?.action) {
                MotionEvent.ACTION_DOWN -> saveButton.isChecked = true
                MotionEvent.ACTION_UP -> saveButton.isChecked = false
            }
            v?.onTouchEvent(event) ?: true
        }

        saveButton.setOnClickListener {
            // Saving needs at least one point. The dialog's result comes back through onSavePath
            // or onEditPath.
            if (measureMapViewModel.isLatLngListEmpty()) {
                Toast.makeText(context, "No items for save", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (measureMapViewModel.editPathWithLocations.value == true) {
                // In edit mode a loaded path is expected, so the non-null assertion relies on
                // getPathWithLocations holding a value.
                val path = measureMapViewModel.getPathWithLocations.value!!
                val dialog = SavePathDialog.newEditInstance(path)
                dialog.show(childFragmentManager, "SavePathDialog")
            } else {
                // A new save tells the dialog whether the current shape is closed.
                val isPolygon = measureMapViewModel.isPolygon()
                val dialog = SavePathDialog.newInstance(isPolygon)
                dialog.show(childFragmentManager, "SavePathDialog")
            }
        }

        // Opens the saved-measurements screen, whose result is handled by getSelectedItem.
        savedButton.setOnClickListener {
            getSelectedItem.launch(Unit)
        }


        // The tab menus only set the view model's tab. The currentSelectedTab observer then
        // decides whether to switch or ask to discard.
        areaMenuTextView.setOnClickListener {
            viewModel.setCurrentSelectedTab(MapFragmentViewModel.SelectedTab.AREA)
        }

        distanceMenuTextView.setOnClickListener {
            viewModel.setCurrentSelectedTab(MapFragmentViewModel.SelectedTab.DISTANCE)
        }

        // The closed shape is removed before the undo, so afterwards only the open polyline
        // remains until the shape is closed again.
        undoMarkerImageButton.setOnClickListener {
            measureMapViewModel.removePolygon()
            measureMapViewModel.undoLatLng()
        }

        redoMarkerImageButton.setOnClickListener {
            measureMapViewModel.redoLatLng()
        }

        // With no tab chosen, the chooser dialog opens instead. Otherwise the new point is the
        // centre of the visible map region, which needs the map to have loaded.
        addMarkerImageButton.setOnClickListener {
            val currentSelectedTab = viewModel.currentSelectedTab.value
            if (currentSelectedTab!!.nothingSelected()) {
                val dialog = ChooserDialog.newInstance()
                dialog.show(childFragmentManager, "ChooserDialog")
            } else {
                val latLngBounds = map!!.projection.visibleRegion.latLngBounds
                val center = latLngBounds.center
                measureMapViewModel.addLatLng(center)
            }
        }

        // Toggles the circle overlay and its radius label together.
        circleMenuTextView.setOnClickListener {
            val isCheck = circleMenuTextView.isChecked
            circleMenuTextView.isChecked = !isCheck

            if (circleMenuTextView.isChecked) {
                focusViewCircle.isVisible = true
                focusViewCircle.isVisible = true
                circleRadiusTextView.visibility = View.VISIBLE
            } else {
                focusViewCircle.visibility = View.GONE
                circleRadiusTextView.visibility = View.INVISIBLE
            }
        }

        // The confirmation dialog appears only when there are points to remove. Confirming leads
        // to onRemoveAllMarkers.
        removeAllMarkersImageButton.setOnClickListener {
            if (measureMapViewModel.isLatLngListEmpty()) {
                return@setOnClickListener
            }

            openRemoveAllMarkersDialog()
        }

        // Closes the path into a polygon and recomputes the area. A drag that ends on a polygon
        // also triggers this through performClick.
        closePolylineImageButton.setOnClickListener {
            val latLngList = measureMapViewModel.latLngList.value
            if (latLngList.isNullOrEmpty()) {
                return@setOnClickListener
            } else {
                drawPolygon(latLngList)
                measureMapViewModel.calculateArea()
            }
        }


        // The same bounding-box fit as the zoom-to-path button, but with 48 pixels of padding. A
        // single point is centred instead.
        seeWithoutZoomImageButton.setOnClickListener {
            val list = measureMapViewModel.latLngList.value ?: return@setOnClickListener
            if (list.isEmpty()) {
                return@setOnClickListener
            }

            if (list.size > 1) {
                var maxLatitude: Double? = null
                var minLatitude: Double? = null
                var maxLongitude: Double? = null
                var minLongitude: Double? = null

                list.forEach { latLng ->
                    if (maxLatitude != null) {
                        maxLatitude = max(latLng.latitude, maxLatitude!!)
                    } else {
                        maxLatitude = latLng.latitude
                    }

                    if (minLatitude != null) {
                        minLatitude = min(latLng.latitude, minLatitude!!)
                    } else {
                        minLatitude = latLng.latitude
                    }

                    if (maxLongitude != null) {
                        maxLongitude = max(latLng.longitude, maxLongitude!!)
                    } else {
                        maxLongitude = latLng.longitude
                    }

                    if (minLongitude != null) {
                        minLongitude = min(latLng.longitude, minLongitude!!)
                    } else {
                        minLongitude = latLng.longitude
                    }
                }

                val builder: LatLngBounds.Builder = LatLngBounds.Builder()
                    .include(LatLng(maxLatitude!!, maxLongitude!!))
                    .include(LatLng(minLatitude!!, minLongitude!!))

                map!!.moveCamera(
                    CameraUpdateFactory.newLatLngBounds(
                        builder.build(),
                        48
                    )
                )
            } else {
                map?.moveCamera(
                    CameraUpdateFactory.newLatLngZoom(
                        list.first(),
                        48f
                    )
                )
            }
        }
    }

    /*-- private methods --*/

    fun drawPolyline(latLngList: List<LatLng>) {
        // The previous polyline is removed before drawing, so the old line is replaced rather than
        // stacked, and nothing is drawn while the map is null. The stroke colour comes from the
        // area-colour preference.
        measureMapViewModel.removePolyline()
        map?.let {
            val colorId = when (settingsViewModel.getPreferenceAreaColor()) {
                Color.RED -> R.color.red
                Color.GREEN -> R.color.measure_map_polygon_green_light
                Color.BLUE -> R.color.measure_map_polygon_blue
            }
            measureMapViewModel.drawPolyline(it, latLngList, ContextCompat.getColor(requireContext(), colorId))
        }
    }

     fun drawPolygon(latLngList: List<LatLng>) {
        // Same replace-then-draw pattern as drawPolyline, for the closed shape. It is called by
        // the close button, by the saved-path observer and, through performClick, after a drag
        // ends.
        measureMapViewModel.removePolygon()
        map?.let {
            val colorId = when (settingsViewModel.getPreferenceAreaColor()) {
                Color.RED -> R.color.red
                Color.GREEN -> R.color.measure_map_polygon_green_light
                Color.BLUE -> R.color.measure_map_polygon_blue
            }
            measureMapViewModel.drawPolygon(it, latLngList, ContextCompat.getColor(requireContext(), colorId))
        }
    }

     /**
      * Replaces all markers with one draggable marker per point, numbered by its position plus
      * one. Each marker created is handed to the view model, so the next clearMarkers call can
      * remove it.
      */
     fun setMarkers(latLngList: List<LatLng>) {
        measureMapViewModel.clearMarkers()
        latLngList.forEachIndexed { index, latLng ->
            val marker = map?.addMarker(MarkerOptions().draggable(true)
                .icon(BitmapDescriptorFactory.fromBitmap(drawMarker(index + 1)))
                .position(latLng))
            marker?.let {
                measureMapViewModel.addMarker(marker)
            }
        }
    }

    override fun onDestroyView() {
        // The compass started with this view stops with it.
        compass?.stop()
        super.onDestroyView()
    }

    /**
     * Runs each time the screen comes back to the foreground, for example after the settings
     * activity closes, so the figures and compass visibility pick up changed preferences.
     */
    override fun onStart() {
        super.onStart()
        initFields()
        setCompassVisibility()
    }

    /**
     * The compass is shown only when the preference under this key is true, and it defaults to
     * hidden.
     */
    private fun setCompassVisibility(){
        val preferenceManager = PreferenceManager(requireContext())
        val isShown = preferenceManager.getValueForKey("user.pref.map.compass", false)
        if(isShown){
            imgCompass.isVisible =true
            imgCompass.alpha= 1F

        }else{
            imgCompass.isVisible =false
            imgCompass.alpha= 0F

        }

    }
    /**
     * Builds an 80 by 134 pixel marker image: the chosen dot or pin drawing at the top-left, with
     * the label in bold black text over it. The label is the number with a leading zero, so 1
     * becomes 01.
     */
    private fun drawMarker(int: Int): Bitmap {
        val bmp = Bitmap.createBitmap(80, 134, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val paint = Paint()
        paint.textSize = 25F
        paint.color = android.graphics.Color.BLACK
        paint.typeface = Typeface.create("Arial", Typeface.BOLD)
        // DOT always draws the same image. PIN picks the drawable matching the pin-colour
        // preference.
        when (settingsViewModel.getPreferencePinDotType()) {
            MarkerType.DOT -> {
                canvas.drawBitmap(
                    BitmapFactory.decodeResource(
                        resources,
                        R.drawable.measure_map_ic_dot
                    ), 0f, 0f, paint
                )

            }
            MarkerType.PIN -> {
                val iconId = when (settingsViewModel.getPreferencePinDotColor()) {
                    Color.RED -> R.drawable.measure_map_ic_pin_red
                    Color.GREEN -> R.drawable.measure_map_ic_pin_green
                    Color.BLUE -> R.drawable.measure_map_ic_pin_blue
                }
                canvas.drawBitmap(
                    BitmapFactory.decodeResource(
                        resources,
                        iconId
                    ), 0f, 0f, paint
                )
            }
        }
        canvas.drawText("0$int", 20f, 40f, paint)
        return bmp
    }

    private fun drawMarkerSelector(): Bitmap {
        val bmp = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val paint = Paint()
        paint.textSize = 25F
        paint.color = android.graphics.Color.BLACK
        canvas.drawBitmap(
            BitmapFactory.decodeResource(
                resources,
                R.drawable.measure_map_ic_ukazka
            ), 0f, 0f, paint
        )
        canvas.drawText("", 20f, 40f, paint)
        return bmp
    }

    /**
     * Uses the last known location. When one exists, the map gets a My Location marker zoomed in
     * on it and the position is stored in the view model; a null location changes nothing.
     */
    private fun requestLocation() {
        fusedLocationClient.lastLocation?.addOnSuccessListener(
                { location: Location? ->
                    // Got last known location. In some rare situations this can be null.
                    if (location != null) {
                        mapMyCurrentLocation(location.latitude, location.longitude)
                        viewModel.setCurrentLocation(location)
                    }
                }
        )
    }

    /**
     * Linear search, using Location.distanceBetween, for the list entry closest to the given
     * coordinates. It returns null for an empty list, and on a tie the earlier entry wins because
     * only a strictly shorter distance replaces it. For entries (0, 0) and (0, 1) and a query at
     * (0, 0.9), the second entry is returned.
     */
    fun findNearestGeoFenceData(
        latitude: Double,
        longitude: Double,
        geoFences: List<LatLng>
    ): LatLng? {
        var entryPoint: LatLng? = null
        for (i in 0..geoFences.size-1){

            var distance: FloatArray = FloatArray(1)
            Location.distanceBetween(
                latitude,
                longitude,
                geoFences[i].latitude,
                geoFences[i].longitude,
                distance
            )
            val markerLatLng = distance[0]
            // The distance to the current best entry is computed again on each pass rather than
            // kept.
            if(entryPoint != null) {
                var neareDis: FloatArray = FloatArray(1)
                Location.distanceBetween(
                    latitude,
                    longitude,
                    entryPoint!!.latitude,
                    entryPoint!!.longitude,
                    neareDis
                )
                val neardisvalue = neareDis[0]
                if(markerLatLng < neardisvalue){
                    entryPoint = geoFences[i]
                }
            }
            else {
                entryPoint = geoFences[i]
            }
        }
        return entryPoint

    }
    /*-- OnMapReadyCallback implementation --*/

    @SuppressLint("PotentialBehaviorOverride")
    override fun onMapReady(googleMap: GoogleMap) {
        // Sets up tap, marker-click and marker-drag handling once the map exists, then restores
        // the map type that the view model stores as a menu position.
        map = googleMap
        googleMap.setOnMapClickListener(this)
            // Marker clicks are handled by this lambda. The My Location marker is recognised by
            // its title and made non-draggable, while every other marker stays draggable.
            // Returning false lets the map run its default marker-click behaviour.
            map?.setOnMarkerClickListener { p0 ->

            p0.isDraggable = p0.title != "My Location"
                selectedMarker = p0
                draggedMarkerLatLng = p0.position

                Log.d("testt" ,"onMarkerClick..." + p0.position.latitude.toString() + "..." + p0.position.longitude.toString())
                false
            }

            map!!.setOnMarkerDragListener(object : GoogleMap.OnMarkerDragListener{
                override fun onMarkerDrag(arg0: Marker) {
                }

                // Needs onMarkerDragStart to have set draggedOnStartMarkerLatLng. The old point is
                // swapped for the new position in the view model, whose list observer then redraws
                // the line and markers; a closed shape is also redrawn, and its area recomputed,
                // through the close button.
                override fun onMarkerDragEnd(arg0: Marker) {
                    Log.d("testt","onMarkerDragEnd..." + arg0.position.latitude.toString() + "..." + arg0.position.longitude.toString())
                    map!!.animateCamera(CameraUpdateFactory.newLatLng(arg0.position))
                    val dragLatLng = draggedOnStartMarkerLatLng
                    val upDateLatLng = arg0.position
                    measureMapViewModel.updateLatLng(
                        draggedLatLng = dragLatLng!!,
                        newLatLng = upDateLatLng
                    )
                    if (measureMapViewModel.isPolygon()) {
                        closePolylineImageButton.performClick()
                    }
                    draggedMarkerLatLng =null
                }

                // A marker carries no link to its list entry, so the entry is taken as the stored
                // point nearest to where the drag began. This needs a non-null point list.
                override fun onMarkerDragStart(arg0: Marker) {
                    Log.d("testt","onMarkerDragStart..." + arg0.position.latitude.toString() + "..." + arg0.position.longitude.toString())
                    draggedOnStartMarkerLatLng = findNearestGeoFenceData(
                        arg0.position.latitude,
                        arg0.position.longitude,
                        measureMapViewModel.latLngList.value!!
                    )
                }
            })

        // set map type
        setMapType(getMapTypeByPosition(viewModel.mapType))
    }

    /*-- GoogleMap.OnMapClickListener implementation --*/

    override fun onMapClick(input: LatLng) {
        // A tap adds that point when a tab is active, and opens the chooser when no tab is chosen.
        // It assumes the tab LiveData already holds a value.
        val currentSelectedTab = viewModel.currentSelectedTab.value
        if (currentSelectedTab!!.nothingSelected()) {
            val dialog = ChooserDialog.newInstance()
            dialog.show(childFragmentManager, "ChooserDialog")
        } else {
            measureMapViewModel.addLatLng(input)
        }
    }

    /*-- GoogleMap.OnMarkerClickListener implementation --*/

    override fun onMarkerClick(marker: Marker): Boolean {
        return true
    }

    /*-- Private methods --*/

    private fun mapZoomIn() {

        // Zooms one level in from the current camera zoom, with animation; zooming out does the
        // same one level down.
        map?.let { map ->
            map.animateCamera(CameraUpdateFactory.zoomTo(map.cameraPosition.zoom + 1))
        }
    }

    private fun mapZoomOut() {
        map?.let { map ->
            map.animateCamera(CameraUpdateFactory.zoomTo(map.cameraPosition.zoom - 1))
        }
    }

     /**
      * Opens the map-type popup anchored on the tapped view and colours the title of the item at
      * popUpPos to mark the current type. The picked item's id is passed to setMapType.
      */
     fun changeMapType(it: View) {
        val contextTheme: Context =
            ContextThemeWrapper(requireContext(), R.style.measure_map_popupMenuStyle)
        val popupMenu = PopupMenu(contextTheme, it)
        popupMenu.inflate(R.menu.measure_map_map_menu)

        /* Get menuItem with position X and set font color yellow */
        val s = SpannableString(popupMenu.menu.getItem(popUpPos).title)
        s.setSpan(
            ForegroundColorSpan(android.graphics.Color.parseColor("#aeff00")),
            0,
            s.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        popupMenu.menu.getItem(popUpPos).title = s
        popupMenu.setOnMenuItemClickListener {
            setMapType(it.itemId)
            return@setOnMenuItemClickListener true
        }

        popupMenu.show()
    }

    /**
     * Applies a map type chosen by menu id. Styled types load a raw style resource and use the
     * normal map type, while satellite, terrain and hybrid set the map type directly. Each branch
     * sets popUpPos and picks a light or dark compass background to suit the map.
     */
    private fun setMapType(itemId: Int) {
        when (itemId) {
            R.id.standard -> {
                try {
                    map?.let {
                        map!!.setMapStyle(
                            MapStyleOptions.loadRawResourceStyle(
                                requireContext(),
                                R.raw.measure_map_standard_map
                            )
                        )
                        map!!.mapType = GoogleMap.MAP_TYPE_NORMAL
                    }
                    popUpPos = 0
                } catch (e: Exception) {
                }
                viewModel.mapType = R.id.standard
                imgCompass.setBackgroundResource(R.drawable.measure_map_ic_compass_dark)
            }
            R.id.satellite -> {
                map?.let {
                    map!!.mapType = GoogleMap.MAP_TYPE_SATELLITE
                }
                popUpPos = 1
                viewModel.mapType = R.id.satellite
                imgCompass.setBackgroundResource(R.drawable.measure_map_ic_compass_light)
            }
            R.id.terrain -> {
                map?.let {
                    it.mapType = GoogleMap.MAP_TYPE_TERRAIN
                }
                popUpPos = 2
                viewModel.mapType = R.id.terrain
                imgCompass.setBackgroundResource(R.drawable.measure_map_ic_compass_dark)
            }
            R.id.hybrid -> {
                map?.let {
                    it.mapType = GoogleMap.MAP_TYPE_HYBRID
                }
                popUpPos = 3
                viewModel.mapType = R.id.hybrid
                imgCompass.setBackgroundResource(R.drawable.measure_map_ic_compass_light)
            }
            R.id.aubergine -> {
                try {
                    map?.let {
                        map!!.setMapStyle(
                            MapStyleOptions.loadRawResourceStyle(
                                requireContext(),
                                R.raw.measure_map_aubergine_map
                            )
                        )
                        map!!.mapType = GoogleMap.MAP_TYPE_NORMAL
                    }
                    popUpPos = 4
                    viewModel.mapType = R.id.aubergine
                } catch (e: Exception) {
                }
                imgCompass.setBackgroundResource(R.drawable.measure_map_ic_compass_dark)
            }
            R.id.night -> {
                try {
                    map?.let {
                        map!!.setMapStyle(
                            MapStyleOptions.loadRawResourceStyle(
                                requireContext(),
                                R.raw.measure_map_night_map
                            )
                        )
                        map!!.mapType = GoogleMap.MAP_TYPE_NORMAL
                    }
                    popUpPos = 5
                    viewModel.mapType = R.id.night
                } catch (e: Exception) {
                }
                imgCompass.setBackgroundResource(R.drawable.measure_map_ic_compass_light)
            }
            R.id.dark -> {
                try {
                    map?.let {
                        map!!.setMapStyle(
                            MapStyleOptions.loadRawResourceStyle(
                                requireContext(),
                                R.raw.measure_map_dark_map
                            )
                        )
                        map!!.mapType = GoogleMap.MAP_TYPE_NORMAL
                    }
                    popUpPos = 6
                    viewModel.mapType = R.id.dark
                    imgCompass.setBackgroundResource(R.drawable.measure_map_ic_compass_light)
                } catch (e: Exception) {
                }
            }
            R.id.retro -> {
                try {
                    map?.let {
                        map!!.setMapStyle(
                            MapStyleOptions.loadRawResourceStyle(
                                requireContext(),
                                R.raw.measure_map_retro_map
                            )
                        )
                        map!!.mapType = GoogleMap.MAP_TYPE_NORMAL
                    }
                    popUpPos = 7
                    viewModel.mapType = R.id.dark
                } catch (e: Exception) {
                }
                imgCompass.setBackgroundResource(R.drawable.measure_map_ic_compass_dark)

            }
            R.id.silver -> {
                try {
                    map?.let {
                        map!!.setMapStyle(
                            MapStyleOptions.loadRawResourceStyle(
                                requireContext(),
                                R.raw.measure_map_silver_map
                            )
                        )
                        map!!.mapType = GoogleMap.MAP_TYPE_NORMAL
                    }
                    popUpPos = 8
                    viewModel.mapType = R.id.silver
                } catch (e: Exception) {
                }
                imgCompass.setBackgroundResource(R.drawable.measure_map_ic_compass_dark)

            }
        }
        // The view model ends up holding the menu position, not the id, and onMapReady turns it
        // back into an id with getMapTypeByPosition. An unknown id leaves popUpPos, and so the
        // stored position, unchanged.
        viewModel.mapType = popUpPos

    }

    /**
     * Adds a marker titled My Location, the title the marker click listener checks, and animates
     * to zoom level 18 on the point. Each call adds another such marker, and clearAll removes them
     * along with the rest of the map.
     */
    private fun mapMyCurrentLocation(latitude: Double, longitude: Double) {
        val latLng = LatLng(latitude, longitude)
        map?.let {
            it.addMarker(MarkerOptions().position(LatLng(latitude, longitude)).title("My Location"))
        }
        map?.let {
            it.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 18F))
        }
    }

    /**
     * Set up as a property initialiser because activity result launchers must be registered before
     * the fragment is started. Selected loads the path for viewing and Edited loads it for
     * editing. Export loads it and then clicks the export button, which still passes the
     * permission check before opening the export dialog.
     */
    private val getSelectedItem =
        registerForActivityResult(SavedMeasurementsActivityContact()) { result: SelectedPathResult? ->
            result?.let {
                when (it) {
                    is SelectedPathResult.Selected -> {
                        // The result ids are asserted non-null, so a result without an id throws.
                        val pathId = it.id!!
                        measureMapViewModel.getPathWithLocationsItem(pathId)
                    }
                    is SelectedPathResult.Edited -> {
                        val pathId = it.id!!
                        measureMapViewModel.editPathWithLocationsItem(pathId)
                    }
                    is SelectedPathResult.Export -> {
                        val pathId = it.id!!
                        measureMapViewModel.getPathWithLocationsItem(pathId)
                        exportButton.performClick()
                    }
                }
            }
        }

    /**
     * Dismisses any dialog left from an earlier call before showing a new one, so repeated taps
     * never stack these dialogs.
     */
    private fun openRemoveAllMarkersDialog() {
        if (removeAllMarkersDialog != null) {
            removeAllMarkersDialog!!.dismiss()
            removeAllMarkersDialog = null
        }
        if (removeAllMarkersDialog == null) {
            removeAllMarkersDialog = RemoveAllMarkersDialog.newInstance()
            removeAllMarkersDialog?.show(childFragmentManager, null)
        }
    }

    /**
     * Same dismiss-then-show pattern. Choosing to continue comes back through
     * onContinueWithoutSave.
     */
    private fun openDiscardChangesDialog() {
        if (discardChangesDialog != null) {
            discardChangesDialog!!.dismiss()
            discardChangesDialog = null
        }
        if (discardChangesDialog == null) {
            discardChangesDialog = DiscardChangesDialog.newInstance()
            discardChangesDialog?.show(childFragmentManager, null)
        }
    }

    /**
     * Same dismiss-then-show pattern. The chosen export comes back through the
     * ExportDialog.Listener methods, and closing the dialog through onCloseExportDialog.
     */
    fun openExportDialog() {
        if (exportDialog != null) {
            exportDialog!!.dismiss()
            exportDialog = null
        }
        if (exportDialog == null) {
            exportDialog = ExportDialog.newInstance()
            exportDialog?.show(childFragmentManager, null)
        }
    }

    private fun getCentroid(points: List<LatLng>): LatLng {
        val centroid = doubleArrayOf(0.0, 0.0)
        for (i in points.indices) {
            centroid[0] += points[i].latitude
            centroid[1] += points[i].longitude
        }
        val totalPoints = points.size
        centroid[0] = centroid[0] / totalPoints
        centroid[1] = centroid[1] / totalPoints

        return LatLng(centroid[0], centroid[1])
    }

    /**
     * Hands plain text to the system share chooser.
     */
    private fun shareInfo(shareText: String) {
        val sharingIntent = Intent(Intent.ACTION_SEND)
        sharingIntent.type = "text/plain"
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText)
        startActivity(Intent.createChooser(sharingIntent, "Share via"))
    }

    /*-- public methods --*/

    fun showPermissionDenied() {
        // Passes the refusal on to the listener; nothing happens when no listener is set.
        listener?.onLocationPermissionDenied()
    }


    /*-- RemoveAllMarkersDialog.Listener implementation --*/

    override fun onRemoveAllMarkers() {
        clearAll()
    }


    /*-- DiscardChangesDialog.Listener implementation --*/

    override fun onContinueWithoutSave() {
        // Clears everything, then selects again the tab the view model holds, through that tab's
        // menu view. With the list now empty, the tab observer passes its discard guard and
        // updates the checked menu and the panels.
        clearAll()

        when {
            viewModel.currentSelectedTab.value!!.isArea() -> areaMenuTextView.performClick()
            viewModel.currentSelectedTab.value!!.isDistance() -> distanceMenuTextView.performClick()
        }
    }


    /*-- public methods --*/

     fun clearAll() {
        // Clears the view model's data first, then every object drawn on the map, including any My
        // Location marker.
        measureMapViewModel.clearAll()
        map?.clear()
    }


    /*-- ExportDialog.Listener implementation --*/

    override fun onExportMeasurementScreenshot() {
        // The snapshot callback receives the map image. It is written to a file on the IO
        // dispatcher and shared on the main thread, but only when writing produced a URI. Without
        // a map nothing is captured.
        val snapshotReadyCallback = GoogleMap.SnapshotReadyCallback { snapshot ->
            lifecycleScope.launch(Dispatchers.IO) {
                val uri = saveImage(snapshot)
                if (uri != null) {
                    withContext(Dispatchers.Main) {
                        shareImageUri(uri)
                    }
                }
            }
        }

        map?.let {
            it.snapshot(snapshotReadyCallback)
        }

    }

    /**
     * Writes the bitmap as a PNG with a fixed name in the images folder of the app cache, so each
     * export overwrites the last one, and returns a content URI from FileProvider. The authority
     * string must match a provider declared in the manifest. It returns null when the fragment has
     * no context or writing fails.
     */
    fun saveImage(image: Bitmap?): Uri? {
        var bmpUri: Uri? = null
        val appContext = context?.applicationContext ?: return null
        val imagesFolder = File(appContext.cacheDir, "images")
        try {
            imagesFolder.mkdirs() // don't forget to make the directory
            val file = File(imagesFolder, "mesure_map_coordinates.png")
            val out = FileOutputStream(file)
            // choose another format if PNG doesn't suit you
            image!!.compress(Bitmap.CompressFormat.PNG, 90, out)
            out.flush()
            out.close()
            bmpUri = FileProvider.getUriForFile(
                appContext,
                "com.normerex.tacticalnavigation.provider",
                file
            )
        } catch (e: IOException) {
            Log.d("LOG_TAG", "IOException while trying to write file for sharing: " + e.message)
        }
        return bmpUri
    }

     /**
      * Sends the image with a read grant on its URI, so the receiving app can open the cached
      * file, plus the app name as subject and text.
      */
     fun shareImageUri(uri: Uri) {
        val intent = Intent(Intent.ACTION_SEND)

        intent.putExtra(Intent.EXTRA_STREAM, uri)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.type = "image/*"

        val message = getString(R.string.app_name) + "\n\n"

        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name))
        intent.putExtra(Intent.EXTRA_TEXT, message)
        startActivity(intent)
    }

    override fun onExportKMLFile() {

    }

     /**
      * Shares a written CSV through FileProvider with a read grant. getUriForFile throws
      * IllegalArgumentException when the file lies outside the provider's configured paths, so
      * those paths must cover the export folder.
      */
     fun shareFile(filePath: String) {
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "text/csv"

        shareIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Sharing file from the ${getString(R.string.app_name)}")
        shareIntent.putExtra(Intent.EXTRA_TEXT, "${getString(R.string.app_name)} coordinates")//Extra description of what you are sharing
        shareIntent.putExtra(
            Intent.EXTRA_STREAM,
            FileProvider.getUriForFile(
                requireContext(), "com.normerex.tacticalnavigation.provider",
                File(filePath)
            )
        )
        startActivity(shareIntent)
    }

    /**
     * Builds the text for sharing: the header line, then one numbered line per point. Two points
     * give the header, then 1. 10.0,20.0 and then 2. 12.0,18.0, each on its own line.
     */
    private fun prepareShareText(latLngList: List<LatLng>): String {
        val shareBuilder = StringBuilder()

        shareBuilder.append(CSV_HEADER).append('\n')

        latLngList.forEachIndexed { index, latLng ->
            shareBuilder.append("${index + 1}. ").append(latLng.latitude.toString())
                .append(',').append(latLng.longitude.toString())
                .append('\n')
        }

        return shareBuilder.toString()
    }

    /**
     * Shares the points as plain text. A null or empty list only shows a toast.
     */
    override fun onExportCoordinatesList() {
        val latLngList = measureMapViewModel.latLngList.value
        if (latLngList.isNullOrEmpty()) {
            Toast.makeText(context, "No items for share", Toast.LENGTH_SHORT).show()
            return
        }

        val shareText = prepareShareText(latLngList)
        shareInfo(shareText)

    }

    override fun onCloseExportDialog() {
        // Unchecks the export button, which was checked when the dialog opened.
        exportButton.isChecked = false
    }

    /**
     * Writes the points to a CSV file in a folder named after the app on external storage, then
     * shares it. mkdir creates only that one folder level. The file name starts with Polygon or
     * Polyline, depending on isPolygon, followed by the current time in the given pattern.
     */
    override fun onExportCSVFile() {
        val latLngList = measureMapViewModel.latLngList.value
        if (latLngList.isNullOrEmpty()) {
            Toast.makeText(context, "No items for export", Toast.LENGTH_SHORT).show()
            return
        }

        val root = Environment.getExternalStorageDirectory().toString() + "/" + getString(
            R.string.app_name
        )
        val myDir = File(root)
        if (!myDir.exists()) {
            myDir.mkdir()
        }

        val path =
            "${myDir}${if (measureMapViewModel.isPolygon()) "/Polygon" else "/Polyline"}_${
                DateTimeUtils.format(
                    Date(),
                    "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
                )
            }.csv"

        // An indeterminate progress dialog stays up while the writer thread runs.
        val progress =
            ProgressDialog.show(requireContext(), getString(R.string.app_name), "EXPORT IN PROGRESS ...", true)

        // The handler posts back to the main looper, where dismissing the progress dialog, sharing
        // and showing toasts have to run.
        val handler = Handler(Looper.getMainLooper())
        // Writes the CSV off the main thread, then shares it from the main thread
        object : Thread() {
            override fun run() {
                try {
                    // use closes the writer whether or not writing throws. Each row is the
                    // latitude, a comma and space, then the longitude, in the same layout as the
                    // header.
                    FileWriter(path).use { writer ->
                        writer.append(CSV_HEADER).append('\n')
                        latLngList.forEach { latLng ->
                            writer.append("${latLng.latitude}, ${latLng.longitude}").append('\n')
                        }
                    }
                    handler.post {
                        progress.dismiss()
                        shareFile(path)
                    }
                } catch (e: IOException) {
                    // On failure the progress dialog is still dismissed, and a toast reports the
                    // error.
                    handler.post {
                        progress.dismiss()
                        Toast.makeText(progress.context, "Export failed", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }.start()
    }


    /*-- SavePathDialog.Listener implementation --*/

    override fun onSavePath(name: String) {
        // Stores the current points under the given name together with the active tab, which must
        // already hold a value.
        val currentTab = viewModel.currentSelectedTab.value!!
        measureMapViewModel.saveLatLngList(name, currentTab)
        Toast.makeText(context, "Item saved successfully", Toast.LENGTH_SHORT).show()
    }

    override fun onEditPath(name: String) {
        val currentTab = viewModel.currentSelectedTab.value!!
        // Like onSavePath, but passes to saveEditLatLngList, the path used in edit mode.
        measureMapViewModel.saveEditLatLngList(name, currentTab)
        Toast.makeText(context, "Item edited successfully", Toast.LENGTH_SHORT).show()
    }


    /*-- ChooserDialog.Listener implementation --*/

    override fun onAddNewClicked() {
        // Starts fresh and selects the AREA tab. Because the list was just cleared, the tab
        // observer applies the switch without asking to discard.
        clearAll()
        areaMenuTextView.performClick()
    }

    override fun onFromSavedClicked() {
        // Reuses the saved button's click, which launches the saved-measurements picker.
        savedButton.performClick()
    }

    /*-- Listener --*/

    interface Listener {
        /**
         * Implemented by the host to react when the requested permissions are refused.
         */
        fun onLocationPermissionDenied()
    }

    /**
     * Inverse of the positions that setMapType stores: 0 to 8 map back to the ids that set those
     * positions, and any other value falls back to the standard map.
     */
    private fun getMapTypeByPosition(pos: Int): Int {
        return when (pos) {
            0 -> R.id.standard
            1 -> R.id.satellite
            2 -> R.id.terrain
            3 -> R.id.hybrid
            4 -> R.id.aubergine
            5 -> R.id.night
            6 -> R.id.dark
            7 -> R.id.retro
            8 -> R.id.silver
            else -> R.id.standard
        }
    }
}
