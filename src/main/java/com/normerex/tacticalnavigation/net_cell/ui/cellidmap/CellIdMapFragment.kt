/*
 * Shows cell towers around a location on a Google map and lets the user pick one to see and share
 * its details. Towers are requested through CellIdMapViewModel, either by location or by an
 * MCC/MNC/LAC/CID search, and its LiveData results flow into setTowersList and setMarkers, which
 * rebuild the markers. Location fixes, place-search picks, searches and camera-idle events set
 * requestLocationLat/Lon and trigger a new request. onCameraIdle measures how far the camera has
 * drifted from that centre to decide whether to reload. Towers show only at zoom 18 or closer, and
 * the lifecycle callbacks start and stop the compass, the clock runnable and location updates.
 */
package com.normerex.tacticalnavigation.net_cell.ui.cellidmap

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.telephony.TelephonyManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.ToggleButton

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.normerex.tacticalnavigation.R
import com.normerex.tacticalnavigation.net_cell.models.CellClusterItem
import com.normerex.tacticalnavigation.compass_utm.utils.CompassMagnetic
import com.normerex.tacticalnavigation.net_cell.utils.getMCCFromCountryLatLon
import com.normerex.tacticalnavigation.net_cell.utils.getGMTTime
import com.normerex.tacticalnavigation.net_cell.utils.Helper
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.widget.Autocomplete
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode

import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Acts as its own listener for the map, the location manager and view clicks, so every map and
 * location callback below runs on this instance and shares its fields.
 */
class CellIdMapFragment : Fragment(), OnMapReadyCallback, LocationListener,
    GoogleMap.OnMarkerClickListener, View.OnClickListener, GoogleMap.OnCameraIdleListener,
    GoogleMap.OnInfoWindowClickListener, GoogleMap.OnMapClickListener,
    GoogleMap.OnCameraMoveListener,
    GoogleMap.OnCameraMoveStartedListener {

    /**
     * Created in onCreateView, so it exists before observData and any tower request.
     */
    private lateinit var cellTowerViewModel: CellIdMapViewModel
    /**
     * Null until onMapReady; several methods dereference it with !!, so they rely on the map
     * having loaded first.
     */
    private var googleMap: GoogleMap? = null
    /**
     * Holds the camera target after each idle event, or the latest fix; compared with the request
     * centre in onCameraIdle.
     */
    private var currentLocationLat: Double? = null
    private var currentLocationLon: Double? = null
    /**
     * The cell whose marker gets the selected icon when markers are rebuilt, matched by cell, lat
     * and area; cleared by a map click.
     */
    private var searchedCell: CellClusterItem? = null
    /**
     * Latest non-empty tower list received from the view model.
     */
    private var towersList = listOf<CellClusterItem>()
    /**
     * Holds only the tower markers now on the map; the "My location" marker is not added, so
     * setMarkersVisibility never hides it.
     */
    private val markersList = arrayListOf<Marker>()

    lateinit var mapFragment: SupportMapFragment
    private lateinit var locationManager: LocationManager
    private lateinit var sharedPref: SharedPreferences

    /**
     * Latest device fix from onLocationChanged; null until the first fix arrives.
     */
    private var myLocationLat: Double? = null
    private var myLocationLon: Double? = null

    /**
     * Search radius in metres: onCameraIdle compares it with a distance converted from kilometres
     * to metres.
     */
    private var radius = 1000
    /**
     * Centre of the most recent tower request; onCameraIdle measures camera drift from here and
     * setMarkers animates the camera to it.
     */
    private var requestLocationLat: Double? = null
    private var requestLocationLon: Double? = null

    private lateinit var tel: TelephonyManager

    /**
     * Country code resolved by getAddress on the first fix; stays 0 until then, yet is sent with
     * requests from onStart and mapMyCurrentLocation.
     */
    private var mcc = 0

    /**
     * Minimum zoom at which towers are shown and fetched.
     */
    private var myCurrentZoomLevel = 18f
    /**
     * Zoom of the last idle camera, reused when the camera is moved from code; raised to
     * myCurrentZoomLevel when recentering on a fix.
     */
    private var changedZoomLevel = 18f

    private var isRulerVisible = true
    /**
     * True until the first location fix has centred the map and loaded towers.
     */
    private var isFirstTime = true
    /**
     * True shows the metric ruler label, false the imperial one.
     */
    private var isMetricImperial = true
    /**
     * Tells the styled and plain normal maps apart, since both use MAP_TYPE_NORMAL.
     */
    private var isMapWithStyle = true
    /**
     * Set after a successful cell search so the next setMarkers makes the searched tower's marker
     * the chosen one.
     */
    private var isSearchedTower = false
    /**
     * Marker now showing a selected icon; it is reset to its plain icon before another marker is
     * chosen.
     */
    private var choosenMarker: Marker? = null
    private var unitMetricStr = ""
    private var unitImperialStr = ""
    /**
     * Text sent by shareInfo, rebuilt each time a cell's details are shown.
     */
    private var shareText = ""

    private val LOCATION_PERMISSION_REQUEST_CODE = 100
    private val AUTOCOMPLETE_REQUEST_CODE = 777

    /**
     * Set when zooming out hid the markers, so zooming back in without moving far shows them again
     * instead of refetching.
     */
    private var isLoadNewTowers = false

    /**
     * Main-thread handler for the clock runnable; created in onViewCreated, before onResume posts
     * to it.
     */
    lateinit var mainHandler: Handler
    private var compassMagnetic: CompassMagnetic? = null

    // Refreshes the local/GMT time and date labels every second
    val runnable: Runnable = object : Runnable {
        override fun run() {
            val dataGMT = getGMTTime()
            requireView().findViewById<TextView>(R.id.cell_id_map_locale_txt).text = dataGMT[0]
            requireView().findViewById<TextView>(R.id.cell_id_map_gmt_txt).text = dataGMT[1]
            requireView().findViewById<TextView>(R.id.cell_id_map_date_txt).text = dataGMT[2]

            // Reschedules itself each second until onPause removes it.
            mainHandler.postDelayed(this, 1000)
        }
    }


    /**
     * Runs three seconds with no per-tick work, then toasts the zoom hint. onCameraIdle starts it
     * when zoomed out and cancels it on zooming back in, so the hint appears only if the user
     * stays zoomed out that long.
     */
    private var timerToast: CountDownTimer = object : CountDownTimer(3000, 1000) {
        override fun onTick(millisUntilFinished: Long) {
        }

        override fun onFinish() {
            context?.let { Toast.makeText(it, "Please zoom to see the com towers!", Toast.LENGTH_SHORT).show() }
        }
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Scoped to this fragment, so the view model lives as long as the fragment and survives
        // configuration changes with it.
        cellTowerViewModel = ViewModelProviders.of(this).get(CellIdMapViewModel::class.java)

        return inflater.inflate(R.layout.net_cell_fragment_cell_id_map, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Permission prompting is left to Helper; location() below starts updates only if
        // permission is already granted.
        Helper.requestAllPermissions(requireActivity())

        tel = context?.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

        // The map is a child fragment of this layout; getMapAsync calls onMapReady once the map is
        // ready.
        mapFragment = childFragmentManager.findFragmentById(com.normerex.tacticalnavigation.R.id.map) as SupportMapFragment
        mapFragment.getMapAsync(this)

        setListenersInViews()
        // Starts location updates; onResume calls this again because onPause removes them.
        location()

        mainHandler = Handler(Looper.getMainLooper())


        // Without a host activity the method returns here, and the search toggle listener below is
        // never set.
        sharedPref = activity?.getPreferences(Context.MODE_PRIVATE) ?: return

        val cellIdMapSearchLayoutSearchButton: ToggleButton =
            view.findViewById(com.normerex.tacticalnavigation.R.id.cell_id_map_open_search_btn)
        // The toggle shows or hides the search panel; searchCurrentCell also hides the panel but
        // leaves the toggle's checked state as it is.
        cellIdMapSearchLayoutSearchButton.setOnCheckedChangeListener { _, isChecked ->
            when {
                isChecked -> {
                    requireView().findViewById<ConstraintLayout>(com.normerex.tacticalnavigation.R.id.cell_id_map_search_layout).visibility =
                        View.VISIBLE
                }
                isChecked.not() -> {
                    requireView().findViewById<ConstraintLayout>(com.normerex.tacticalnavigation.R.id.cell_id_map_search_layout).visibility =
                        View.GONE
                }

            }
        }

    }

    /**
     * Runs after onViewCreated, so the view exists for observData and for the compass arrow.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        observData()


        // The compass is created once and kept across view recreation, only restarted here.
        if (compassMagnetic == null) {
            compassMagnetic = CompassMagnetic(context)
            compassMagnetic!!.setArrowImageView(requireView().findViewById(R.id.compassImg))
        }
        compassMagnetic!!.start()
    }


    override fun onStart() {

        // Relies on onActivityCreated having created the compass; that callback precedes onStart.
        compassMagnetic!!.start()

        // Restores the last fix saved by onLocationChanged, with "defaultName" marking a missing
        // entry, so towers are fetched around it before a new fix arrives.
        val lat = sharedPref.getString("lat", "defaultName")
        val lon = sharedPref.getString("lon", "defaultName")

        if (lat != "defaultName" && lon != "defaultName" && lat != null && lon != null) {
            this.requestLocationLat = lat.toDouble()
            this.requestLocationLon = lon.toDouble()
            // Uses the mcc field, which is still 0 on a newly created fragment because getAddress
            // has not yet run.
            setTowersByLocation(mcc, this.requestLocationLat!!, this.requestLocationLon!!, radius)
        }

        super.onStart()
    }


    override fun onResume() {
        compassMagnetic!!.start()
        // Starts the clock; the runnable keeps posting itself until onPause removes it.
        mainHandler.post(runnable)
        location()
        super.onResume()
    }

    /**
     * Location updates are removed here and in onPause; onResume registers them again.
     */
    override fun onStop() {
        compassMagnetic!!.stop()
        locationManager.removeUpdates(this)
        super.onStop()
    }


    override fun onPause() {
        compassMagnetic!!.stop()
        mainHandler.removeCallbacks(runnable)
        locationManager.removeUpdates(this)
        super.onPause()
    }


    private fun observData() {
        // Empty results are ignored, so the previous markers stay on the map; a non-empty list
        // rebuilds every marker and drops the chosen marker.
        cellTowerViewModel.towersList1.observe(viewLifecycleOwner, Observer { it ->

            if (it.size > 0) {
                towersList = emptyList()
                towersList = it
                setTowersList(it)
                choosenMarker = null
            }

        })
    }

    /**
     * Routes every button in the layout to onClick.
     */
    fun setListenersInViews() {
        requireView().findViewById<ImageButton>(R.id.cell_id_map_map_search_btn)
            .setOnClickListener(this)
        requireView().findViewById<ImageButton>(R.id.cell_id_map_map_ruler_btn)
            .setOnClickListener(this)
        requireView().findViewById<ImageButton>(R.id.cell_id_map_map_type_btn).setOnClickListener(
            this
        )
        requireView().findViewById<ImageButton>(R.id.cell_id_map_map_in_btn).setOnClickListener(this)
        requireView().findViewById<ImageButton>(R.id.cell_id_map_map_out_btn)
            .setOnClickListener(this)
        requireView().findViewById<ImageButton>(R.id.cell_id_map_map_curr_location_btn)
            .setOnClickListener(this)
        requireView().findViewById<Button>(R.id.cell_id_map_search_layout_search_btn)
            .setOnClickListener(this)
        requireView().findViewById<Button>(R.id.cell_id_map_metric_btn).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.cell_id_map_imperial_btn).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.cell_id_map_share_btn).setOnClickListener(this)
    }

    /**
     * Registers for both GPS and network fixes with no minimum time or distance, so
     * onLocationChanged fires on every update from either provider. Returns without registering
     * unless fine or coarse location is granted; locationManager is still assigned, so onPause and
     * onStop can call removeUpdates.
     */
    private fun location() {

        locationManager = requireContext().getSystemService(Context.LOCATION_SERVICE) as LocationManager

        if (ActivityCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        locationManager.requestLocationUpdates(
            LocationManager.GPS_PROVIDER,
            0,
            0f,
            this as LocationListener
        )
        locationManager.requestLocationUpdates(
            LocationManager.NETWORK_PROVIDER,
            0,
            0f,
            this as LocationListener
        )


    }


    /**
     * Asks the view model for towers within radius metres of lat/lon; results arrive through
     * towersList1 and observData.
     */
    fun setTowersByLocation(mcc: Int, lat: Double, lon: Double, radius: Int) {
        cellTowerViewModel.getTowersByLoaction(mcc, lat, lon, radius)
    }

    /**
     * Starts a lookup for one cell by MCC, MNC, LAC and CID. The result observer is attached only
     * on the first search and then handles every later result.
     */
    fun shearchCell(mcc: Int, net: Int, area: Int, cell: Int) {

        cellTowerViewModel.cellSearch(mcc, net, area, cell)
        if (!cellTowerViewModel.cellSearchResult.hasObservers()) {
        cellTowerViewModel.cellSearchResult.observe(viewLifecycleOwner, Observer {

            // On a hit the first returned cell becomes the request centre and the searched cell.
            // Its marker is drawn, the camera jumps there, the fields are cleared, and towers
            // around it are fetched with its own MCC.
            if (it.isNotEmpty()) {
                requestLocationLat = it[0].lat
                requestLocationLon = it[0].lon
                setTowersList(it)
                searchedCell = it[0]

                // Jumps without animation, at the last idle zoom.
                googleMap!!.moveCamera(
                    CameraUpdateFactory.newLatLngZoom(
                        LatLng(it[0].lat!!, it[0].lon!!),
                        changedZoomLevel
                    )
                )
                requireView().findViewById<EditText>(R.id.cell_id_map_search_layout_mcc_edittext)
                    .setText("")
                requireView().findViewById<EditText>(R.id.cell_id_map_search_layout_mnc_edittext)
                    .setText("")
                requireView().findViewById<EditText>(R.id.cell_id_map_search_layout_lac_edittext)
                    .setText("")
                requireView().findViewById<EditText>(R.id.cell_id_map_search_layout_cellid_edittext)
                    .setText("")

                setTowersByLocation(it[0].mcc!!, it[0].lat!!, it[0].lon!!, radius)
                // Set after setTowersList above has already drawn the markers, so only the next
                // setMarkers call marks this cell's marker as chosen.
                isSearchedTower = true
            } else
                Toast.makeText(requireContext(), "Cell not found!", Toast.LENGTH_SHORT).show()


        })
        }
    }

    /**
     * Dispatches button clicks by view id; ids not listed are ignored.
     */
    override fun onClick(currentView: View?) {
        when (currentView!!.id) {
            R.id.cell_id_map_map_search_btn -> {
                mapSerach()
            }
            R.id.cell_id_map_map_ruler_btn -> {
                mapRuler()
            }
            R.id.cell_id_map_map_type_btn -> {
                mapTypeChange()
            }
            R.id.cell_id_map_map_in_btn -> {
                mapZoonIn()
            }
            R.id.cell_id_map_map_out_btn -> {
                mapZoomOut()
            }
            R.id.cell_id_map_map_curr_location_btn -> {
                mapMyCurrentLocation()
            }
            R.id.cell_id_map_search_layout_search_btn -> {
                searchCurrentCell()
            }
            R.id.cell_id_map_metric_btn -> {
                metricChecked()
            }
            R.id.cell_id_map_imperial_btn -> {
                imperialChecked()
            }
            R.id.cell_id_map_share_btn -> {
                shareInfo()
            }
        }
    }

    /**
     * Opens the system share chooser with the details of the last shown cell as plain text.
     */
    fun shareInfo() {
        val sendIntent: Intent = Intent("android.intent.action.SEND").apply {
            putExtra("android.intent.extra.TEXT", shareText)
            type = "text/plain"

        }
        startActivity(Intent.createChooser(sendIntent, "Share via"))
    }


    /**
     * Selects metric units, highlights the metric button and shows the metric ruler label computed
     * by getScale.
     */
    fun metricChecked() {
        isMetricImperial = true
        requireView().findViewById<Button>(R.id.cell_id_map_metric_btn)
            .setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.white
                )
            )
        requireView().findViewById<Button>(R.id.cell_id_map_imperial_btn).setTextColor(
            ContextCompat.getColor(requireContext(), R.color.net_cell_textColor)
        )
        requireView().findViewById<TextView>(R.id.cell_id_map_unit_txt).text =
            unitMetricStr
    }

    /**
     * Mirror of metricChecked for imperial units.
     */
    fun imperialChecked() {
        isMetricImperial = false
        requireView().findViewById<Button>(R.id.cell_id_map_metric_btn)
            .setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.net_cell_textColor
                )
            )
        requireView().findViewById<Button>(R.id.cell_id_map_imperial_btn).setTextColor(
            ContextCompat.getColor(requireContext(), R.color.white)
        )
        requireView().findViewById<TextView>(R.id.cell_id_map_unit_txt).text =
            unitImperialStr
    }


    /**
     * All four fields must be non-empty and each must parse as an Int; otherwise a toast says
     * which check failed and no search runs.
     */
    fun searchCurrentCell() {
        if (requireView().findViewById<EditText>(R.id.cell_id_map_search_layout_mcc_edittext).text.toString() != ""
            && requireView().findViewById<EditText>(R.id.cell_id_map_search_layout_mnc_edittext).text.toString() != ""
            && requireView().findViewById<EditText>(R.id.cell_id_map_search_layout_lac_edittext).text.toString() != ""
            && requireView().findViewById<EditText>(R.id.cell_id_map_search_layout_cellid_edittext).text.toString() != ""
        ) {
            // The panel closes and the keyboard hides before the numbers are parsed, so a
            // non-numeric entry still closes the panel.
            requireView().findViewById<ConstraintLayout>(R.id.cell_id_map_search_layout).visibility =
                View.GONE
            val imm =
                requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(requireView().windowToken, 0)

            val mccValue = requireView().findViewById<EditText>(R.id.cell_id_map_search_layout_mcc_edittext).text.toString().toIntOrNull()
            val mncValue = requireView().findViewById<EditText>(R.id.cell_id_map_search_layout_mnc_edittext).text.toString().toIntOrNull()
            val lacValue = requireView().findViewById<EditText>(R.id.cell_id_map_search_layout_lac_edittext).text.toString().toIntOrNull()
            val cellIdValue = requireView().findViewById<EditText>(R.id.cell_id_map_search_layout_cellid_edittext).text.toString().toIntOrNull()
            if (mccValue != null && mncValue != null && lacValue != null && cellIdValue != null)
                shearchCell(mccValue, mncValue, lacValue, cellIdValue)
            else Toast.makeText(context, "Please, enter valid numbers!", Toast.LENGTH_SHORT).show()
        } else Toast.makeText(context, "Please, fill in all fields!", Toast.LENGTH_SHORT).show()


    }

    /**
     * Opens the full-screen Places autocomplete with every place field requested; the pick comes
     * back in onActivityResult.
     */
    fun mapSerach() {
        val fields = ArrayList(listOf(*Place.Field.values()))
        val intent = Autocomplete.IntentBuilder(AutocompleteActivityMode.FULLSCREEN, fields)
            .build(requireActivity())
        startActivityForResult(intent, AUTOCOMPLETE_REQUEST_CODE)


    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful autocomplete result is handled; a cancellation or error leaves the map
        // as it is.
        if (requestCode == AUTOCOMPLETE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            val place = Autocomplete.getPlaceFromIntent(data!!)
            requestLocationLat = place.latLng!!.latitude
            requestLocationLon = place.latLng!!.longitude

            // Resolves the country code of the picked place for this request only; the mcc field
            // is left unchanged.
            val mcc = getAddress(requestLocationLat!!, requestLocationLon!!)


            setTowersByLocation(mcc, requestLocationLat!!, requestLocationLon!!, radius)
            // Clears the zoom-out flag, since a new set of towers has been requested.
            isLoadNewTowers = false
        }
    }


    /**
     * Toggles the ruler image and its label together.
     */
    fun mapRuler() {
        if (isRulerVisible) {
            isRulerVisible = false
            requireView().findViewById<ImageView>(R.id.cell_id_map_ruler_iw).visibility =
                View.INVISIBLE
            requireView().findViewById<TextView>(R.id.cell_id_map_unit_txt).visibility =
                View.INVISIBLE
        } else {
            isRulerVisible = true
            requireView().findViewById<ImageView>(R.id.cell_id_map_ruler_iw).visibility =
                View.VISIBLE
            requireView().findViewById<TextView>(R.id.cell_id_map_unit_txt).visibility =
                View.VISIBLE
        }
    }

    /**
     * Cycles styled normal, plain normal, hybrid, satellite, terrain, then back to styled normal.
     * A press on the styled map removes the style, and a press on the plain normal map switches to
     * hybrid.
     */
    fun mapTypeChange() {
        googleMap?.apply {
            when {
                mapType.equals(GoogleMap.MAP_TYPE_NORMAL) -> {
                    if (isMapWithStyle) {
                        isMapWithStyle = false
                        // Passing null removes the custom style.
                        setMapStyle(null)
                        mapType = GoogleMap.MAP_TYPE_NORMAL

                    } else {
                        mapType = GoogleMap.MAP_TYPE_HYBRID
                    }
                }
                mapType.equals(GoogleMap.MAP_TYPE_HYBRID) -> {
                    mapType = GoogleMap.MAP_TYPE_SATELLITE
                }
                mapType.equals(GoogleMap.MAP_TYPE_SATELLITE) -> {
                    mapType = GoogleMap.MAP_TYPE_TERRAIN
                }
                mapType.equals(GoogleMap.MAP_TYPE_TERRAIN) -> {
                    googleMap?.setMapStyle(
                        MapStyleOptions.loadRawResourceStyle(
                            requireActivity(),
                            R.raw.net_cell_map_style
                        )
                    )
                    mapType = GoogleMap.MAP_TYPE_NORMAL
                    isMapWithStyle = true
                }

            }

        }
    }

    /**
     * Zooms one level from the current camera zoom; onCameraIdle then decides again whether towers
     * are shown.
     */
    fun mapZoonIn() {
        googleMap?.animateCamera(
            (CameraUpdateFactory.zoomTo(
                googleMap!!.cameraPosition.zoom + 1
            ))
        )
    }

    fun mapZoomOut() {
        googleMap?.animateCamera(
            (CameraUpdateFactory.zoomTo(
                googleMap!!.cameraPosition.zoom - 1
            ))
        )
    }

    /**
     * Does nothing until both a fix and the map exist. Fetches towers around the fix and animates
     * there at zoom 18 or the last idle zoom, whichever is larger: from zoom 15 it goes to 18,
     * from 19 it stays at 19.
     */
    fun mapMyCurrentLocation() {
        if (myLocationLat != null && myLocationLon != null && googleMap != null) {
            val myLocationLL = LatLng(myLocationLat!!, myLocationLon!!)
            setTowersByLocation(mcc, myLocationLat!!, myLocationLon!!, radius)
            if (changedZoomLevel < myCurrentZoomLevel) changedZoomLevel = myCurrentZoomLevel
            googleMap!!.animateCamera(
                CameraUpdateFactory.newLatLngZoom(
                    myLocationLL,
                    changedZoomLevel
                )
            )
        }
    }


    /**
     * True only when coarse, fine and background location are all granted.
     */
    private fun checkPermissions(): Boolean {
        return ActivityCompat.checkSelfPermission(
            requireContext(),
            Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(
            requireContext(),
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(
            requireContext(),
            Manifest.permission.ACCESS_BACKGROUND_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Asks for the same three permissions under this fragment's own request code.
     */
    private fun requestPermissions() {
        ActivityCompat.requestPermissions(
            requireActivity(),
            arrayOf(
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION
            ),
            LOCATION_PERMISSION_REQUEST_CODE
        )
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        // Acts only when the request code matches Helper's code and the first result is granted.
        if (requestCode == Helper.All_PERMISSION_REQUEST_CODE) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (requestCode != Helper.READ_STATE_PERMISSION_REQUEST_CODE) {
                    if (requestCode == Helper.LOCATION_PERMISSION_REQUEST_CODE) {

                        // With a known fix, the camera moves there at the minimum tower zoom and
                        // that fix becomes the request centre for a tower reload.
                        if (myLocationLat != null && myLocationLon != null) {
                            if (isFirstTime) {
                                isFirstTime = false
                            }
                            isFirstTime = false
                            showMyLocation(
                                LatLng(
                                    myLocationLat!!,
                                    myLocationLon!!
                                ), myCurrentZoomLevel
                            )
                            requestLocationLat = myLocationLat!!
                            requestLocationLon = myLocationLon!!
                            setTowersByLocation(
                                mcc,
                                requestLocationLat!!,
                                requestLocationLon!!,
                                radius)
                        }
                    } else if (requestCode == Helper.All_PERMISSION_REQUEST_CODE) {
                    }
                }
            }
        }
    }

    /**
     * Rebuilds all markers from list; does nothing when the map is missing or the list is empty.
     * Clearing the map removes the old markers, so markersList is emptied to match.
     */
    fun setMarkers(list: List<CellClusterItem>) {
        if (googleMap != null && list.size != 0) {
            googleMap!!.clear()
            markersList.clear()
            // The device's own marker is drawn whenever a fix exists and has no tag, so
            // onMarkerClick leaves it to the map's default handling.
            if (myLocationLat != null && myLocationLon != null) {
                googleMap!!.addMarker(
                    MarkerOptions().position(LatLng(myLocationLat!!, myLocationLon!!))
                        .title("My location")
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.net_cell_current_loc))
                )
            }
            // Requires requestLocationLat/Lon to be set; the camera animates to that centre at the
            // last idle zoom.
            showMyLocation(LatLng(requestLocationLat!!, requestLocationLon!!), changedZoomLevel)
            for (i in list.indices) {
                var drawableId = R.drawable.net_cell_none_marker
                val location = LatLng(list[i].lat!!, list[i].lon!!)
                // A tower counts as the searched cell when cell id, latitude and area all match;
                // it gets the selected icon variant and fills the details panel.
                if (searchedCell != null && searchedCell!!.cell == list[i].cell && searchedCell!!.lat == list[i].lat && searchedCell!!.area == list[i].area) {
                    // Radio types other than GSM, LTE, CDMA and UMTS get the neutral marker.
                    drawableId = when (list[i].radio) {
                        "GSM" -> {
                            R.drawable.net_cell_selected_g_marker
                        }
                        "LTE" -> {
                            R.drawable.net_cell_selected_l_marker
                        }
                        "CDMA" -> {
                            R.drawable.net_cell_selected_c_marker
                        }
                        "UMTS" -> {
                            R.drawable.net_cell_selected_u_marker
                        }
                        else -> R.drawable.net_cell_none_marker
                    }
                    setCellInfoFromMarker(list[i])
                    val marker: Marker = googleMap!!.addMarker(
                        MarkerOptions().position(location).title(drawableId.toString())
                            .icon(BitmapDescriptorFactory.fromResource(drawableId))
                    )!!
                    // The tag carries the cell so onMarkerClick can read it back.
                    marker.tag = list[i]
                    markersList.add(marker)
                    // Only right after a search does the matching marker become the chosen one;
                    // the flag is then cleared so later rebuilds leave choosenMarker alone.
                    if (isSearchedTower) {
                        isSearchedTower = false
                        choosenMarker = marker
                    }

                } else {
                    drawableId = when (list[i].radio) {
                        "GSM" -> {
                            R.drawable.net_cell_g_marker
                        }
                        "LTE" -> {
                            R.drawable.net_cell_l_marker
                        }
                        "CDMA" -> {
                            R.drawable.net_cell_c_marker
                        }
                        "UMTS" -> {
                            R.drawable.net_cell_u_marker
                        }
                        else -> R.drawable.net_cell_none_marker
                    }
                    val marker: Marker = googleMap!!.addMarker(
                        MarkerOptions().position(location).title(drawableId.toString())
                            .icon(BitmapDescriptorFactory.fromResource(drawableId))
                    )!!
                    marker.tag = list[i]
                    markersList.add(marker)
                }
            }
        }
    }

    /**
     * Animates rather than jumps, so onCameraIdle fires once the camera settles.
     */
    fun showMyLocation(myLocation: LatLng, zoomLevel: Float) {
        googleMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(myLocation, zoomLevel))
    }


    /**
     * Applies the custom style and registers the map listeners; until this runs googleMap is null.
     */
    override fun onMapReady(map: GoogleMap) {

        googleMap = map

        googleMap!!.setMapStyle(
            MapStyleOptions.loadRawResourceStyle(
                requireActivity(),
                R.raw.net_cell_map_style
            )
        )

        setMapListeners()
    }


    /**
     * Returns false for untagged markers such as "My location", so the map handles them. For a
     * tower it restores the previous chosen marker's plain icon, shows the cell's details, centres
     * on it and swaps in the selected icon. It returns true so the map's default click behaviour
     * does not run.
     */
    override fun onMarkerClick(marker: Marker): Boolean {
        if (marker.tag !is CellClusterItem) return false
        // Clicking the marker that is already chosen skips the reset and simply selects it again.
        if (choosenMarker != null && choosenMarker != marker) {
            var drawableId = R.drawable.net_cell_none_marker
            drawableId = when ((choosenMarker!!.tag as? CellClusterItem)?.radio) {
                "GSM" -> {
                    R.drawable.net_cell_g_marker
                }
                "LTE" -> {
                    R.drawable.net_cell_l_marker
                }
                "CDMA" -> {
                    R.drawable.net_cell_c_marker
                }
                "UMTS" -> {
                    R.drawable.net_cell_u_marker
                }
                else -> R.drawable.net_cell_none_marker
            }
            choosenMarker!!.setIcon(BitmapDescriptorFactory.fromResource(drawableId))
            choosenMarker = null
        }
        var drawableId = R.drawable.net_cell_none_marker
        setCellInfoFromMarker(marker.tag as CellClusterItem)

        showMyLocation(
            LatLng(
                (marker.tag as CellClusterItem).lat!!,
                (marker.tag as CellClusterItem).lon!!
            ), changedZoomLevel
        )
        // Remembered so the next marker rebuild keeps this tower highlighted.
        searchedCell = marker.tag as CellClusterItem
        drawableId = when ((marker.tag as CellClusterItem).radio) {
            "GSM" -> {
                R.drawable.net_cell_selected_g_marker
            }
            "LTE" -> {
                R.drawable.net_cell_selected_l_marker
            }
            "CDMA" -> {
                R.drawable.net_cell_selected_c_marker
            }
            "UMTS" -> {
                R.drawable.net_cell_selected_u_marker
            }
            else -> R.drawable.net_cell_none_marker
        }
        marker.setIcon(BitmapDescriptorFactory.fromResource(drawableId))
        choosenMarker = marker
        return true
    }

    /**
     * Each fix is saved to the preferences as strings with commit, which writes at once; onStart
     * reads them back.
     */
    override fun onLocationChanged(location: Location) {
        myLocationLat = location.latitude
        myLocationLon = location.longitude

        if (sharedPref.getString("lat", "a") != "a" && location.latitude != sharedPref.getString("lat", "a")!!.toDouble()
            && location.longitude != sharedPref.getString("lon", "a")!!.toDouble()
        ) {
        }
        with(sharedPref.edit()) {
            putString("lat", location.latitude.toString())
            putString("lon", location.longitude.toString())
            commit()

        }

        // The camera target replaces these again on the next idle event.
        currentLocationLat = myLocationLat
        currentLocationLon = myLocationLon

        // Only the first fix after the fragment is created centres the map and loads towers; later
        // fixes just update the stored position and the saved preference.
        if (isFirstTime) {
            isFirstTime = false

            requestLocationLat = myLocationLat!!
            requestLocationLon = myLocationLon!!
            // The geocoded country code is kept in the mcc field for later requests that use the
            // field.
            mcc = getAddress(location.latitude, location.longitude)
            setTowersByLocation(mcc, requestLocationLat!!, requestLocationLon!!, radius)
            if (changedZoomLevel < myCurrentZoomLevel) changedZoomLevel = myCurrentZoomLevel
            showMyLocation(LatLng(location.latitude, location.longitude), changedZoomLevel)
        }

    }

    /**
     * Runs after every camera movement. It updates the ruler, then uses the zoom and the camera's
     * drift from the request centre to decide whether to fetch new towers, reveal hidden ones or
     * hide them.
     */
    override fun onCameraIdle() {
        currentLocationLat = googleMap!!.cameraPosition.target.latitude
        currentLocationLon = googleMap!!.cameraPosition.target.longitude
        getScale()

        var distance: Double = 0.0
        if (requestLocationLat != null && requestLocationLon != null) {
            // Distance in kilometres; it stays 0 when no request centre exists yet, so no refetch
            // is triggered on distance.
            distance = distance(
                currentLocationLat!!,
                currentLocationLon!!,
                requestLocationLat!!,
                requestLocationLon!!,
                "K"
            )
        }
        changedZoomLevel = googleMap!!.cameraPosition.zoom

        if (googleMap!!.cameraPosition.zoom >= myCurrentZoomLevel) {
            timerToast.cancel()
            // Refetches once the camera is more than half the radius away: with radius 1000, a 0.6
            // km drift gives 600 > 500 and reloads, while a 0.4 km drift does not.
            if (distance * 1000 > 0.5 * radius) {
                requestLocationLat = googleMap!!.cameraPosition.target.latitude
                requestLocationLon = googleMap!!.cameraPosition.target.longitude
                val mcc = getAddress(requestLocationLat!!, requestLocationLon!!)
                setTowersByLocation(mcc, requestLocationLat!!, requestLocationLon!!, radius)
                isLoadNewTowers = false
            } else if (isLoadNewTowers) {
                isLoadNewTowers = false
                setMarkersVisibility(true)
            }
        } else {
            // Below zoom 18 the markers are hidden, the flag records that, and the hint toast is
            // scheduled.
            setMarkersVisibility(false)
            isLoadNewTowers = true
            timerToast.start()
        }
    }

    override fun onCameraMove() {
    }

    override fun onCameraMoveStarted(p0: Int) {
    }

    /**
     * Tapping empty map clears the selection: the details panel returns to its prompt state, the
     * searched cell is forgotten and the chosen marker gets its plain icon back.
     */
    override fun onMapClick(p0: LatLng) {
        requireView().findViewById<ConstraintLayout>(R.id.cell_id_map_current_cell_layout).visibility =
            View.INVISIBLE
        requireView().findViewById<ImageView>(R.id.cell_id_map_cell_logo_iw)
            .setImageResource(R.drawable.net_cell_none_marker)
        requireView().findViewById<ImageView>(R.id.cell_id_map_selected_iw).visibility =
            View.INVISIBLE
        requireView().findViewById<TextView>(R.id.cell_id_map_push_on_txt).visibility =
            View.VISIBLE
        requireView().findViewById<Button>(R.id.cell_id_map_share_btn).visibility = View.INVISIBLE
        searchedCell = null

        if (choosenMarker != null) {
            var drawableId = R.drawable.net_cell_none_marker
            drawableId = when ((choosenMarker!!.tag as? CellClusterItem)?.radio) {
                "GSM" -> {
                    R.drawable.net_cell_g_marker
                }
                "LTE" -> {
                    R.drawable.net_cell_l_marker
                }
                "CDMA" -> {
                    R.drawable.net_cell_c_marker
                }
                "UMTS" -> {
                    R.drawable.net_cell_u_marker
                }
                else -> R.drawable.net_cell_none_marker
            }
            choosenMarker!!.setIcon(BitmapDescriptorFactory.fromResource(drawableId))
            choosenMarker = null
        }

    }

    override fun onInfoWindowClick(marker: Marker) {
    }


    /**
     * Derives the ruler label from the visible width, measured between the midpoints of the right
     * and left edges. It takes one fifth of that in metres, showing metres above 1000 as whole
     * kilometres and feet above 5280 as whole miles.
     */
    fun getScale() {
        val projection = googleMap!!.projection
        val visibleRegion = projection.getVisibleRegion()

        val farRight = visibleRegion.farRight
        val farLeft = visibleRegion.farLeft
        val nearRight = visibleRegion.nearRight
        val nearLeft = visibleRegion.nearLeft

        var distanceWidth = FloatArray(2)
        // distanceBetween writes the distance in metres to index 0.
        Location.distanceBetween(
            (farRight.latitude + nearRight.latitude) / 2, (farRight.longitude + nearRight.longitude) / 2,
            (farLeft.latitude + nearLeft.latitude) / 2, (farLeft.longitude + nearLeft.longitude) / 2,
            distanceWidth
        )

        var distanceWidth2 = FloatArray(2)
        Location.distanceBetween(
            (farRight.latitude + nearRight.latitude) / 2, (farRight.longitude + nearRight.longitude) / 2,
            (farLeft.latitude + nearLeft.latitude) / 2, (farLeft.longitude + nearLeft.longitude) / 2,
            distanceWidth2
        )

        if (distanceWidth[0] < distanceWidth2[0]) distanceWidth[0] = distanceWidth2[0]

        // The ruler covers a fifth of the visible width
        distanceWidth[0] /= 5

        // A 5000 m width gives 1000.0 per fifth, shown as "1000M" since 1000 is not above 1000; a
        // 12000 m width gives 2400.0, shown as "2Km" by integer division.
        unitMetricStr = distanceWidth[0].toString()
        if (unitMetricStr.contains(".")) {
            val lastIndexPoint = unitMetricStr.indexOf(".")
            if (unitMetricStr.substring(0, lastIndexPoint).toInt() > 1000)
                unitMetricStr =
                    (unitMetricStr.substring(0, lastIndexPoint).toInt() / (1000)).toString() + "Km"
            else
                unitMetricStr = unitMetricStr.substring(0, lastIndexPoint) + "M"
        }

        // Metres to feet, formatted with Locale.US so the "." check works. 2400 m becomes
        // "7874.02", and 7874 / 5280 gives "1Mi"; 1000 m becomes "3280.84", shown as "3280Ft".
        unitImperialStr = String.format(Locale.US, "%.2f", distanceWidth[0] * 3.28084)
        if (unitImperialStr.contains(".")) {
            val lastIndexPoint = unitImperialStr.indexOf(".")
            if (unitImperialStr.substring(0, lastIndexPoint).toInt() > 5280)
                unitImperialStr =
                    (unitImperialStr.substring(
                        0,
                        lastIndexPoint
                    ).toInt() / (5280)).toString() + "Mi"
            else
                unitImperialStr = unitImperialStr.substring(0, lastIndexPoint) + "Ft"
        }

        // Only the label for the active unit is shown; the other is kept for when the unit buttons
        // switch.
        if (isMetricImperial) requireView().findViewById<TextView>(R.id.cell_id_map_unit_txt).text = unitMetricStr
        else requireView().findViewById<TextView>(R.id.cell_id_map_unit_txt).text = unitImperialStr
    }


    /**
     * Uses millimetres below 1, kilometres above 1000 and metres otherwise, with three decimals:
     * 0.5 gives "500.000mm" and 2500 gives "2.500km".
     */
    private fun formatNumber(distance: Double): String {
        var unit = "m"
        var distance = distance
        if (distance < 1) {
            distance *= 1000
            unit = "mm"
        } else if (distance > 1000) {
            distance /= 1000
            unit = "km"
        }
        return String.format("%4.3f%s", distance, unit)
    }

    /**
     * Registers this fragment for camera idle, camera move, marker click, info window click and
     * map click events; the repeated calls set the same listeners again.
     */
    private fun setMapListeners() {
        googleMap!!.setOnCameraIdleListener(this)
        googleMap!!.setOnMarkerClickListener(this)
        googleMap!!.setOnInfoWindowClickListener(this)
        googleMap!!.setOnMapClickListener(this)

        googleMap!!.setOnCameraIdleListener(this)
        googleMap!!.setOnCameraMoveListener(this as GoogleMap.OnCameraMoveListener)
        googleMap!!.setOnMapClickListener(this)
    }

    override fun onProviderEnabled(provider: String) {
    }

    override fun onProviderDisabled(provider: String) {
    }

    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
    }

    /**
     * Hides the loader, resets the details panel to its prompt state and redraws the markers from
     * list.
     */
    private fun setTowersList(list: List<CellClusterItem>) {
        if (requireView().findViewById<LinearLayout>(R.id.cell_id_map_loader).visibility != View.GONE)
            requireView().findViewById<LinearLayout>(R.id.cell_id_map_loader).visibility =
                View.GONE
        requireView().findViewById<ConstraintLayout>(R.id.cell_id_map_current_cell_layout).visibility =
            View.INVISIBLE
        requireView().findViewById<ImageView>(R.id.cell_id_map_cell_logo_iw).setImageResource(
            R.drawable.net_cell_none_marker
        )
        requireView().findViewById<ImageView>(R.id.cell_id_map_selected_iw).visibility =
            View.INVISIBLE
        requireView().findViewById<TextView>(R.id.cell_id_map_push_on_txt).visibility =
            View.VISIBLE
        requireView().findViewById<Button>(R.id.cell_id_map_share_btn).visibility = View.INVISIBLE
        googleMap!!.clear()
        setMarkers(list)
    }

    /**
     * Fills the details panel for cell and builds shareText from the same fields. created is
     * multiplied by 1000, so it is read as seconds since the epoch: 90 becomes 90000 ms.
     */
    fun setCellInfoFromMarker(cell: CellClusterItem) {
        requireView().findViewById<ConstraintLayout>(R.id.cell_id_map_current_cell_layout).visibility =
            View.VISIBLE
        requireView().findViewById<ImageView>(R.id.cell_id_map_cell_logo_iw).setImageResource(
            R.drawable.net_cell_l_marker
        )
        requireView().findViewById<ImageView>(R.id.cell_id_map_selected_iw).visibility =
            View.VISIBLE
        requireView().findViewById<TextView>(R.id.cell_id_map_push_on_txt).visibility =
            View.INVISIBLE
        requireView().findViewById<Button>(R.id.cell_id_map_share_btn).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.cell_id_map_mcc_info_txt).text =
            cell.mcc.toString()
        requireView().findViewById<TextView>(R.id.cell_id_map_mnc_info_txt).text =
            cell.net.toString()
        requireView().findViewById<TextView>(R.id.cell_id_map_lac_info_txt).text =
            cell.area.toString()
        requireView().findViewById<TextView>(R.id.cell_id_map_cid_info_txt).text =
            cell.cell.toString()
        requireView().findViewById<TextView>(R.id.cell_id_map_cid_radiotype_txt).text = cell.radio
        requireView().findViewById<TextView>(R.id.cell_id_map_lat_info_txt).text =
            String.format(Locale.US, "%.6f", cell.lat)
        requireView().findViewById<TextView>(R.id.cel_id_map_long_info_txt).text =
            String.format(Locale.US, "%.6f", cell.lon)
        requireView().findViewById<TextView>(R.id.cell_id_map_range_info_txt).text =
            cell.range.toString()
        requireView().findViewById<TextView>(R.id.cell_id_map_measurements_txt).text =
            cell.samples.toString() + " measurements"
        // The pattern shows year, standalone month, day, weekday, 24-hour time and zone offset in
        // the default locale and time zone.
        val sdf = SimpleDateFormat("yyyy-LL-dd E HH:mm:ss Z")
        requireView().findViewById<TextView>(R.id.cell_id_map_created_info_txt).text =
            sdf.format(cell.created!! * 1000L).toString()
        // Unknown radio types fall back to the LTE icon here, unlike the neutral marker used on
        // the map.
        val drawableId = when (cell.radio) {

            "GSM" -> {
                R.drawable.net_cell_g_marker
            }
            "LTE" -> {
                R.drawable.net_cell_l_marker
            }
            "CDMA" -> {
                R.drawable.net_cell_c_marker
            }
            "UMTS" -> {
                R.drawable.net_cell_u_marker
            }
            else -> R.drawable.net_cell_l_marker
        }
        requireView().findViewById<ImageView>(R.id.cell_id_map_cell_logo_iw)
            .setImageResource(drawableId)
        requireView().findViewById<ImageView>(R.id.cell_id_map_selected_iw).visibility =
            View.VISIBLE

        shareText =
            "MCC:" + cell.mcc.toString() + " MNC:" + cell.net.toString() + " LAC:" + cell.area.toString() +
                    " CID:" + cell.cell.toString() + " Radio Type:" + cell.radio +
                    " Lat:" + String.format(Locale.US, "%.6f", cell.lat) +
                    " Long:" + String.format(Locale.US, "%.6f", cell.lon) +
                    " Range:" + cell.range + " " + cell.samples + " measurements Created:" + sdf.format(
                cell.created!! * 1000L
            ).toString()


    }

    /**
     * Great-circle distance by the spherical law of cosines. The central angle in degrees times 60
     * gives nautical miles, and times 1.1515 gives statute miles. "K" converts to kilometres, "N"
     * to nautical miles, and any other unit leaves miles. Points one degree of latitude apart on
     * one meridian give 60 × 1.1515 = 69.09 miles, about 111.19 km.
     */
    private fun distance(
        lat1: Double,
        lon1: Double,
        lat2: Double,
        lon2: Double,
        unit: String
    ): Double {
        // Identical points return 0 without any trigonometry.
        return if (lat1 == lat2 && lon1 == lon2) {
            0.0
        } else {
            val theta: Double = lon1 - lon2
            var dist: Double = Math.sin(Math.toRadians(lat1)) * Math.sin(Math.toRadians(lat2)) +
                    Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.cos(
                Math.toRadians(theta)
            )
            dist = Math.acos(dist)
            dist = Math.toDegrees(dist)
            dist = (dist * 60) * (1.1515)
            if (unit == "K") dist *= 1.609344
            else if (unit == "N") dist *= 0.8684
            return dist
        }
    }

    /**
     * Shows or hides every tower marker; the "My location" marker is not in the list and stays
     * visible.
     */
    private fun setMarkersVisibility(isMarkerVisible: Boolean) {
        for (i in 0 until markersList.size) {
            markersList[i].setVisible(isMarkerVisible)
        }
    }


    /**
     * Reverse-geocodes the point to a country code, upper-cases it and maps it to an MCC with
     * getMCCFromCountryLatLon. Any exception, including one from an empty result, is caught, shown
     * as a toast, and the method returns 283.
     */
    fun getAddress(lat: Double, lng: Double): Int {
        val geocoder = Geocoder(context, Locale.getDefault())
        try {
            val list = geocoder.getFromLocation(lat, lng, 1)
            return getMCCFromCountryLatLon(list[0].countryCode.uppercase(Locale.getDefault()))
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(requireContext(), e.message, Toast.LENGTH_SHORT).show()
        }
        return 283
    }


}
