/*
 * Shows the cell tower serving the phone on a Google Map, next to the device's own position, and
 * fills a panel with cell identity and signal readings, a compass and a clock. onViewCreated
 * starts location updates, loads preferences, wires the buttons and requests the map;
 * onActivityCreated reads the operator codes into mcc/mnc, registers the PhoneStateListener and
 * fills the info panel once. The first location fix after the map is ready calls getCurrentCell,
 * which asks the view model for nearby towers and passes the first one whose net equals mnc to
 * setLine, which draws the tower, a line and a distance label. The live position, the chosen item
 * and the unit flag are shared by the drawing methods, and towerLocMap must be set by onMapReady
 * before any of them draw.
 */
package com.normerex.tacticalnavigation.net_cell.ui.towerloc

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.telephony.CellInfo
import android.telephony.CellInfoCdma
import android.telephony.CellInfoGsm
import android.telephony.CellInfoLte
import android.telephony.CellInfoNr
import android.telephony.CellInfoWcdma
import android.telephony.CellLocation
import android.telephony.PhoneStateListener
import android.telephony.SignalStrength
import android.telephony.TelephonyManager
import android.telephony.cdma.CdmaCellLocation
import android.telephony.gsm.GsmCellLocation
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.normerex.tacticalnavigation.R
import com.normerex.tacticalnavigation.net_cell.models.CellClusterItem
import com.normerex.tacticalnavigation.compass_utm.utils.CompassMagnetic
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
import com.google.android.gms.maps.model.PolylineOptions
import com.google.android.gms.maps.model.VisibleRegion

import java.util.Locale

/**
 * The fragment itself implements the click, map, location and camera callbacks, so each
 * registration in this class passes `this` rather than a separate listener object.
 */
class TowerLocFragment : Fragment(),
    View.OnClickListener,
    OnMapReadyCallback,
    LocationListener,
    GoogleMap.OnMarkerClickListener,
    GoogleMap.OnMyLocationButtonClickListener,
    GoogleMap.OnMyLocationClickListener,
    GoogleMap.OnCameraIdleListener
 {
    // view model
    private lateinit var towerLocViewModel: TowerLocViewModel

    // map fragment
    private var towerLocMap: GoogleMap? = null

    //  phone telephony manager
    private lateinit var tel: TelephonyManager

    // Area code taken from a GsmCellLocation in the listener's onCellLocationChanged; it stays 0
    // until such a location arrives and is shown as "LAC" in the WCDMA branch of
    // getAllInfoAboutCellFromPhone.
    private var lac: Int = 0

    //  cellular network information
    private var mcc: Int = 0
    // Compared with each tower's net in getCurrentCell to pick the serving tower; stays 0 when the
    // operator string is empty.
    private var mnc: Int = 0
    // Guards compass start and stop and the listener unregistration, because tel.listen and the
    // compass are set up only on the SIM-present path.
    private var isSimCard: Boolean = false

    //  user location
    private var myLocationFromSPLat: Double? = null
    private var myLocationFromSPLon: Double? = null
    // Live fix written by onLocationChanged; null until the first fix, and setLine,
    // addMyLocationMarker and mapMyCurrentLocation read it, the first of these with !! so it must
    // be set before setLine runs.
    private var myLocationLat: Double? = null
    private var myLocationLon: Double? = null
    // Assigned in location(), which onViewCreated calls before onPause or onStop can call
    // removeUpdates on it.
    private lateinit var locationManager: LocationManager

    //  menu variables
    private var isRulerVisible: Boolean = true
    // Lets only the first fix that arrives after the map is ready trigger the tower lookup and
    // camera move; fixes before onMapReady return early and leave it true.
    private var isFirstTime: Boolean = true
    // true means metric; read by setLine for the distance label and by getScale for the ruler
    // text.
    private var isMetricImperial: Boolean = true

    // Ruler labels rebuilt by getScale on each fix and each camera idle; the unit buttons copy
    // them into the ruler text.
    private var unitMetricStr: String = ""
    private var unitImperialStr: String = ""
    // Fixed zoom for the first camera moves; changedZoomLevel below changes only through the zoom
    // buttons and is what mapMyCurrentLocation zooms to.
    private var myCurrentZoomLevel: Float = 15f
    private var changedZoomLevel: Float = 15f

    //  shared preferences
    private lateinit var sharedPref: SharedPreferences

    private var isCurrentTowerFinded: Boolean = false
    private var currentNetworkType: String = ""
    // Last tower drawn by setLine, kept so the unit buttons can redraw the line and label after
    // clearing the map.
    private var item: CellClusterItem? = null

    // Main-looper handler that runs towerRunnable once per second between onResume and onPause.
    lateinit var mainHandler: Handler

    lateinit var parent: ConstraintLayout
    // Created once, on the SIM-present path, and then only started and stopped by the lifecycle
    // methods.
    private var compassMagnetic: CompassMagnetic? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.net_cell_fragment_tower_loc, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        //  Enable main components
        towerLocViewModel = ViewModelProviders.of(this).get(TowerLocViewModel::class.java)
        location()
        // If there is no activity the method returns here, before the button listeners, the
        // handler and the map request are set up.
        sharedPref = activity?.getPreferences(Context.MODE_PRIVATE) ?: return
        setListenersInViews()
        mainHandler = Handler(Looper.getMainLooper())

        // getMapAsync calls onMapReady later; until then towerLocMap is null and the map methods
        // either skip through ?. or return early.
        val mapFragment = childFragmentManager.findFragmentById(R.id.tower_loc_map) as SupportMapFragment
        mapFragment.getMapAsync(this)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        //  Enable telephony service
        tel = context?.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        tel.simState
        // Everything below needs a SIM; without one the panel keeps its layout defaults and no
        // tower lookup is wired to telephony.
        if (tel.simState != TelephonyManager.SIM_STATE_ABSENT){
            isSimCard = true
            if (!tel.networkOperator.isNullOrEmpty()) {
                // The operator string is MCC (first three digits) followed by MNC, e.g. "310260"
                // gives mcc 310 and mnc 260.
                mcc = tel.networkOperator.substring(0, 3).toInt()
                mnc = tel.networkOperator.substring(3).toInt()
            }

            // The spinner stays visible until getCurrentCell finds a tower with a matching net.
            view!!.findViewById<ProgressBar>(R.id.tower_loc_progress_bar).visibility = View.VISIBLE
            // Registered here and unregistered with LISTEN_NONE in onDestroyView.
            tel.listen(listener, PhoneStateListener.LISTEN_CELL_LOCATION or
                PhoneStateListener.LISTEN_CELL_INFO or // Register listener for LISTEN_CELL_INFO
                PhoneStateListener.LISTEN_SIGNAL_STRENGTHS or
                PhoneStateListener.LISTEN_DATA_ACTIVITY or
                PhoneStateListener.LISTEN_USER_MOBILE_DATA_STATE or
                PhoneStateListener.LISTEN_SERVICE_STATE)

            // Fills the panel at once instead of waiting for a user refresh.
            getAllInfoAboutCellFromPhone()

            view!!.findViewById<TextView>(R.id.tower_loc_sim_connect_type).text = networkType()
            view!!.findViewById<TextView>(R.id.tower_loc_sim_operator_txt).text = "${tel.networkOperatorName} / ${tel.simOperatorName}"

            // The null check keeps a second compass from being created when this method runs again
            // for the same fragment instance.
            if (compassMagnetic == null) {
                compassMagnetic = CompassMagnetic(context)
                compassMagnetic?.setArrowImageView(view?.findViewById(R.id.towercompassImg))
            }
            compassMagnetic?.start()
        }else {
            Toast.makeText(requireContext(), "No Sim Card!", Toast.LENGTH_SHORT).show()
            isSimCard = false
        }
    }

    override fun onStart() {
        if (isSimCard){ compassMagnetic?.start() }
        // Restore preferences
        val defaultValue = "defaultName"
        val location = sharedPref.getString("lat", defaultValue)
        val location1 = sharedPref.getString("lon", defaultValue)

        if (location != defaultValue) {
            myLocationFromSPLat = location!!.toDouble()
            myLocationFromSPLon = location1!!.toDouble()
        }
        super.onStart()
    }

    override fun onResume() {
        if (isSimCard){ compassMagnetic?.start() }
        // Starts the clock loop; towerRunnable reposts itself until onPause removes it.
        mainHandler.post(towerRunnable)
        // Re-requests location updates, matching the removeUpdates done in onPause.
        location()
        super.onResume()
    }

    override fun onStop() {
        if (isSimCard){ compassMagnetic?.stop() }
        locationManager.removeUpdates(this)
        super.onStop()
    }

    override fun onPause() {
        if (isSimCard){ compassMagnetic?.stop() }
        mainHandler.removeCallbacks(towerRunnable)
        locationManager.removeUpdates(this)
        super.onPause()
    }

    override fun onDestroyView() {
        // Unregisters only when onActivityCreated registered the listener.
        if (isSimCard) { tel.listen(listener, PhoneStateListener.LISTEN_NONE) }
        super.onDestroyView()
    }

    // Routes every toolbar and unit button to onClick, which dispatches on the view id.
    fun setListenersInViews(){
        view!!.findViewById<ImageButton>(R.id.tower_loc_map_search_btn).setOnClickListener (this)
        view!!.findViewById<ImageButton>(R.id.tower_loc_map_ruler_btn).setOnClickListener(this)
        view!!.findViewById<ImageButton>(R.id.tower_loc_map_type_btn).setOnClickListener(this)
        view!!.findViewById<ImageButton>(R.id.tower_loc_map_in_btn).setOnClickListener(this)
        view!!.findViewById<ImageButton>(R.id.tower_loc_map_out_btn).setOnClickListener(this)
        view!!.findViewById<ImageButton>(R.id.tower_loc_map_curr_location_btn).setOnClickListener(this)

        view!!.findViewById<Button>(R.id.tower_loc_metric_btn).setOnClickListener(this)
        view!!.findViewById<Button>(R.id.tower_loc_imperial_btn).setOnClickListener(this)
        view!!.findViewById<ImageButton>(R.id.tower_loc_refresh_btn).setOnClickListener(this)
    }

    // Maps TelephonyManager network type codes to labels, where 20 is the NR code. Any other code
    // throws RuntimeException.
    private fun networkType(): String {
        return when (tel.networkType) {
            0 -> { "Unknown" }
            1 -> { "GPRS" }
            2 -> { "EDGE" }
            3 -> { "UMTS" }
            4 -> { "CDMA" }
            5 -> { "EVDO rev. 0" }
            6 -> { "EVDO rev. A" }
            7 -> { "1xRTT" }
            8 -> { "HSDPA" }
            9 -> { "HSUPA" }
            10 -> { "HSPA" }
            11 -> { "iDen" }
            12 -> { "EVDO rev. B" }
            13 -> { "LTE" }
            14 -> { "eHRPD" }
            15 -> { "HSPA+" }
            16 -> { "GSM" } 17 -> { "TD-SCDMA" } 18 -> { "IWLAN" } 19 -> { "LTE CA" }
            20 -> { "5G" }
            else -> throw java.lang.RuntimeException("New type of network")
        }
    }

    // Asks the view model for towers around the live fix with mcc and a radius of 500, then
    // watches currentTower. Old observers are removed first so repeated calls, e.g. from
    // mapMyCurrentLocation, do not stack observers that each draw a line. The first tower whose
    // net equals mnc is drawn and the loop stops; an empty list or no match leaves the spinner
    // visible. myLocationLat/Lon must be non-null when this is called.
    fun getCurrentCell() {
        towerLocViewModel.getTowersByLoaction(mcc, myLocationLat!!, myLocationLon!!, 500)
        towerLocViewModel.currentTower.removeObservers(viewLifecycleOwner)
        towerLocViewModel.currentTower.observe(viewLifecycleOwner, Observer<List<CellClusterItem>> { towerList ->
            if (towerList.isNotEmpty()){
                for (item in towerList){
                    if (item.net != null && item.net == mnc) {
                        setLine(item)
                        view!!.findViewById<ProgressBar>(R.id.tower_loc_progress_bar).visibility = View.INVISIBLE
                        getAllInfoAboutCellFromPhone()
                        break
                    }
                }
            }
        })
    }

    override fun onClick(currentView: View?) {
        when (currentView!!.id) {
            R.id.tower_loc_map_search_btn -> mapSerach()
            R.id.tower_loc_map_ruler_btn -> mapRuler()
            R.id.tower_loc_map_type_btn -> mapTypeChange()
            R.id.tower_loc_map_in_btn -> mapZoonIn()
            R.id.tower_loc_map_out_btn -> mapZoomOut()
            R.id.tower_loc_map_curr_location_btn -> mapMyCurrentLocation()
            R.id.tower_loc_metric_btn -> metricChecked()
            R.id.tower_loc_imperial_btn -> imperialChecked()
            R.id.tower_loc_refresh_btn -> refreshInfo()
        }
    }

    // Refresh asks for confirmation through showDialog before recentring and rereading the cell
    // data.
    fun refreshInfo(){
        showDialog()
    }

    // The distance label is baked into a bitmap inside setLine, so switching units has to clear
    // the map, re-add the location marker and redraw the tower line.
    fun metricChecked() {
        isMetricImperial = true
        (view?.findViewById<Button>(R.id.tower_loc_metric_btn) as Button)
            .setTextColor(ContextCompat.getColor(requireContext(), R.color.white))
        (view?.findViewById<Button>(R.id.tower_loc_imperial_btn) as Button)
            .setTextColor(ContextCompat.getColor(requireContext(), R.color.net_cell_textColor))
        view!!.findViewById<TextView>(R.id.tower_loc_unit_txt).text = unitMetricStr

        if (item != null){
            towerLocMap?.clear()
            addMyLocationMarker()
            setLine(item!!)
        }
    }

    fun imperialChecked() {
        isMetricImperial = false
        (view?.findViewById<Button>(R.id.tower_loc_metric_btn) as Button)
            .setTextColor(ContextCompat.getColor(requireContext(), R.color.net_cell_textColor))
        (view?.findViewById<Button>(R.id.tower_loc_imperial_btn) as Button)
            .setTextColor(ContextCompat.getColor(requireContext(), R.color.white))
        view!!.findViewById<TextView>(R.id.tower_loc_unit_txt).text = unitImperialStr

        if (item != null){
            towerLocMap?.clear()
            addMyLocationMarker()
            setLine(item!!)
        }
    }

    // Adds only the position marker; the camera is left where it is.
    private fun addMyLocationMarker() {
        if (myLocationLat != null && myLocationLon != null) {
            towerLocMap?.addMarker(
                MarkerOptions()
                    .position(LatLng(myLocationLat!!, myLocationLon!!))
                    .title("current location")
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.net_cell_ic_current_locc))
            )
        }
    }

    fun mapSerach() {}

    // Toggles the ruler image and its label together.
    fun mapRuler() {
        if (isRulerVisible) {
            isRulerVisible = false
            view!!.findViewById<ImageView>(R.id.tower_loc_ruler_iw).visibility = View.INVISIBLE
            view!!.findViewById<TextView>(R.id.tower_loc_unit_txt).visibility = View.INVISIBLE
        }else{
        isRulerVisible = true
            view!!.findViewById<ImageView>(R.id.tower_loc_ruler_iw).visibility = View.VISIBLE
            view!!.findViewById<TextView>(R.id.tower_loc_unit_txt).visibility = View.VISIBLE
        }
    }

    // Cycles normal → satellite → terrain → hybrid → normal; any other type, such as
    // MAP_TYPE_NONE, is left unchanged.
    fun mapTypeChange() {
        towerLocMap?.let {
            when(it.mapType){
                GoogleMap.MAP_TYPE_NORMAL -> it.mapType = GoogleMap.MAP_TYPE_SATELLITE
                GoogleMap.MAP_TYPE_SATELLITE -> it.mapType = GoogleMap.MAP_TYPE_TERRAIN
                GoogleMap.MAP_TYPE_HYBRID -> it.mapType = GoogleMap.MAP_TYPE_NORMAL
                GoogleMap.MAP_TYPE_TERRAIN -> it.mapType = GoogleMap.MAP_TYPE_HYBRID
            }
        }
    }

    // Steps one level from the camera's current zoom, e.g. 15 to 16, and stores that so
    // mapMyCurrentLocation keeps it.
    fun mapZoonIn() {
        towerLocMap?.let {
            changedZoomLevel = it.cameraPosition.zoom + 1f
            it.animateCamera(CameraUpdateFactory.zoomTo(it.cameraPosition.zoom + 1f))
        }
    }

    fun mapZoomOut() {
        towerLocMap?.let {
            changedZoomLevel = it.cameraPosition.zoom - 1f
            it.animateCamera(CameraUpdateFactory.zoomTo(it.cameraPosition.zoom - 1f))
        }
    }

    // Does nothing until a fix exists. Clears every marker and line, jumps and then animates to
    // the fix at changedZoomLevel, re-adds the position marker and calls getCurrentCell, whose
    // observer redraws the tower line once the view model delivers towers.
    fun mapMyCurrentLocation() {
        if (myLocationLat != null && myLocationLon != null){
            val myLatLng = LatLng(myLocationLat!!, myLocationLon!!)
            // current location marker
            towerLocMap!!.clear()
            towerLocMap!!.moveCamera(CameraUpdateFactory.newLatLngZoom(myLatLng, changedZoomLevel))
            towerLocMap?.let {
                it.animateCamera(CameraUpdateFactory.newLatLngZoom(myLatLng, changedZoomLevel))
                it.addMarker(
                    MarkerOptions()
                        .position(myLatLng)
                        .title("current location")
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.net_cell_ic_current_locc))
                )
                getCurrentCell()
            }
        }

    }

    // Wires marker and camera-idle callbacks, applies the raw-resource style, and, if onStart
    // found a saved position, marks it and centres there before any live fix arrives.
    override fun onMapReady(googleMap: GoogleMap) {
        towerLocMap = googleMap
        towerLocMap?.setOnMarkerClickListener(this)
        towerLocMap?.setOnCameraIdleListener(this)
        towerLocMap?.setMapStyle(
            MapStyleOptions.loadRawResourceStyle(
            requireActivity(), R.raw.net_cell_map_style));

        if (myLocationFromSPLat != null && myLocationFromSPLon != null) {
            val myLatLng = LatLng(myLocationFromSPLat!!, myLocationFromSPLon!!)
            // current location marker
            googleMap.addMarker(
                MarkerOptions()
                    .position(myLatLng)
                    .title("current location")
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.net_cell_ic_current_locc))
            )
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(myLatLng, myCurrentZoomLevel))
        }
    }

    // The fix is stored even when the map is not ready yet; the ruler is recomputed on every fix,
    // while the lookup and camera move happen only once.
    override fun onLocationChanged(currentLocation: Location) {
        myLocationLat = currentLocation.latitude
        myLocationLon = currentLocation.longitude
        if (towerLocMap == null) return
        getScale()
        if (isFirstTime){
            getCurrentCell()
            isFirstTime = false
            val myLatLng = LatLng(myLocationLat!!, myLocationLon!!)
            towerLocMap!!.moveCamera(CameraUpdateFactory.newLatLngZoom(myLatLng, myCurrentZoomLevel))
        }
    }


    // Degrees to radians, e.g. 180 gives π; used by distance.
    private fun deg2rad(deg: Double): Double {
        return deg * Math.PI / 180.0
    }

    private fun rad2deg(rad: Double): Double {
        return rad * 180.0 / Math.PI
    }

    // Stores the tower, then draws its marker, a 5-pixel line from the live fix to it, and a
    // distance marker at the midpoint. The tower needs non-null lat/lon and the map and live fix
    // must already exist, since all are read with !!.
    fun setLine(item: CellClusterItem) {
        this.item = item
        val itemLatLng = LatLng(item.lat!!, item.lon!!)
        // tower marker
        towerLocMap!!.addMarker(
            MarkerOptions()
                .position(itemLatLng)
                .title("Marker in Armenia")
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.net_cell_green_tower))
        )
        val myLatLng = LatLng(myLocationLat!!, myLocationLon!!)
        val polyline = towerLocMap!!.addPolyline(
            PolylineOptions()
                .clickable(false)
                .add(myLatLng, itemLatLng)
                .width(5f)
                .color(resources.getColor(R.color.net_cell_polylineGreenColor))
        )

        // Store a data object with the polyline, used here to indicate an arbitrary type.
        polyline.tag = "A"
        // distance returns kilometres, so × 1000 gives metres and × 3.28084 more gives feet; e.g.
        // 0.5 km shows "500 M" or "1640 Ft", with fractions truncated by toInt.
        view!!.findViewById<TextView>(R.id.marker_textview).text = if (isMetricImperial) {
            "${(distance(myLatLng.latitude, myLatLng.longitude, item.lat!!, item.lon!!) * 1000).toInt()} M"
        } else {
            // km to foots
            "${(distance(myLatLng.latitude, myLatLng.longitude, item.lat!!, item.lon!!) * 1000 * 3.28084).toInt()} Ft"
        }

        //  Create Marker View from View
        val bitmap = createBitmapFromView(requireContext(), view!!.findViewById(R.id.marker_textview))

        //Differents between lat and lon, than get middle of it and add to min lat/lon than we find middle
        val lat = Math.min(myLocationLat!!, item.lat!!) + Math.abs(myLocationLat!! - item.lat!!) / 2
        // For latitudes 40.0 and 40.2 this gives 40.0 + 0.2 / 2 = 40.1, the plain average;
        // longitude is averaged the same way.
        val lng = Math.min(myLocationLon!!, item.lon!!) + Math.abs(myLocationLon!! - item.lon!!) / 2
        val markerOptions = MarkerOptions()
            .position(LatLng(lat, lng))
            .title("Distance")
        towerLocMap!!.addMarker(markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bitmap)))
    }

    // Renders a laid-out view into an ARGB_8888 bitmap so it can serve as a marker icon. The
    // context must be an Activity because of the cast, and the bitmap size comes from the view's
    // last measure pass.
    private fun createBitmapFromView(context: Context, view: View): Bitmap {
        val displayMetrics = DisplayMetrics()
        (context as Activity).windowManager.defaultDisplay.getMetrics(displayMetrics)

        view.layoutParams = ConstraintLayout.LayoutParams(
            ConstraintLayout.LayoutParams.WRAP_CONTENT,
            ConstraintLayout.LayoutParams.WRAP_CONTENT
        )

        view.buildDrawingCache()
        val bitmap = Bitmap.createBitmap(view.measuredWidth, view.measuredHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        view.draw(canvas)
        return bitmap
    }

    // Returning true consumes the click, so the map's default reaction (info window and camera
    // move) does not happen.
    override fun onMarkerClick(marker: Marker): Boolean {
        return true
    }

    override fun onMyLocationButtonClick(): Boolean {
        TODO("Not yet implemented")
    }

    override fun onMyLocationClick(currentLocation: Location) {
        TODO("Not yet implemented")
    }

    // Returns silently when neither fine nor coarse location permission is granted. Otherwise GPS
    // and network providers both report to onLocationChanged with no minimum time or distance, so
    // fixes from both are mixed.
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
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0f, this)
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0f, this)
    }

    override fun onProviderDisabled(provider: String) {}
    override fun onProviderEnabled(provider: String) {}
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}

    // Returns kilometres; callers convert to metres or feet.
    private fun distance(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        var theta = lon1 - lon2
        var dist =
            Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2)) + Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2)) * Math.cos(deg2rad(theta))
        // Spherical law of cosines. The central angle in degrees times 60 nautical miles per
        // degree, times 1.1515 statute miles per nautical mile, times 1.609344 km per mile, gives
        // kilometres. Example: two points one degree of latitude apart give 1 × 60 × 1.1515 ×
        // 1.609344 = 111.19. Equal points give an acos argument of about 1 and a result near 0.
        return rad2deg(Math.acos(dist)) * 60 * 1.1515 * 1.609344
    }

    // Each parameter is written to one TextView; callers pass named arguments to change only some
    // fields and leave the others at "---".
    private fun setTowerLocInfo(
        arfcn: String ="---",
        rsrp: String ="---",
        rsrq: String ="---",
        rssnr: String ="---",
        ta: String ="---",
        mccmnc: String ="---",
        tac: String ="---",
        enodebId: String ="---",
        cidpci: String ="---",
        gps: String="---/---",
        ss: String ="---") {
        view!!.findViewById<TextView>(R.id.tower_loc_info_left_arfcn_info_txt).text = arfcn
        view!!.findViewById<TextView>(R.id.tower_loc_info_left_rsrp_info_txt).text = rsrp
        view!!.findViewById<TextView>(R.id.tower_loc_info_left_rsrq_info_txt).text = rsrq
        view!!.findViewById<TextView>(R.id.tower_loc_info_left_rssnr_info_txt).text = rssnr
        view!!.findViewById<TextView>(R.id.tower_loc_info_left_ta_info_txt).text = ta  // TA is not used
        view!!.findViewById<TextView>(R.id.tower_loc_info_right_mccmnc_info_txt).text = mccmnc
        view!!.findViewById<TextView>(R.id.tower_loc_info_left_tac_info_txt).text = tac
        view!!.findViewById<TextView>(R.id.tower_loc_info_left_enode_info_txt).text = enodebId
        view!!.findViewById<TextView>(R.id.tower_loc_info_right_cid_info_txt).text = cidpci
        view!!.findViewById<TextView>(R.id.tower_loc_info_right_gps_info_txt).text = gps
    }

    // Measures the visible map in metres with Location.distanceBetween between edge midpoints,
    // keeps the larger result and shows one fifth of it as the ruler label. Example: 2000.5 m
    // gives 400.1, shown as "400M", and 400.1 × 3.28084 = 1312.66, shown as "1312Ft". Needs
    // towerLocMap non-null.
    fun getScale() {
        val visibleRegion: VisibleRegion = towerLocMap!!.projection.visibleRegion
        val farRight: LatLng = visibleRegion.farRight
        val farLeft: LatLng = visibleRegion.farLeft
        val nearRight: LatLng = visibleRegion.nearRight
        val nearLeft: LatLng = visibleRegion.nearLeft

        // distance between the midpoints of the right and left edges
        val distanceWidth = FloatArray(2)
        Location.distanceBetween((farRight.latitude + nearRight.latitude) / 2,
            (farRight.longitude + nearRight.longitude) / 2,
            (farLeft.latitude + nearLeft.latitude) / 2,
            (farLeft.longitude + nearLeft.longitude) / 2,
            distanceWidth)

        val distanceHeight = FloatArray(2)
        Location.distanceBetween((farRight.latitude + nearRight.latitude) / 2,
            (farRight.longitude + nearRight.longitude) / 2,
            (farLeft.latitude + nearLeft.latitude) / 2,
            (farLeft.longitude + nearLeft.longitude) / 2,
            distanceHeight)

        // get the biggest distance
        val distance =
            if (distanceWidth[0] > distanceHeight[0]) distanceWidth[0] else distanceHeight[0]

        // a fifth of the measured distance, cut to whole units
        unitMetricStr = (distance / 5).toString()
        // Truncates at the decimal point, so 400.9 also shows "400M".
        if (unitMetricStr.contains(".")) {
            unitMetricStr = unitMetricStr.substring(0, unitMetricStr.indexOf(".")) + "M"
        }
        // Locale.US forces "." as the separator so the indexOf cut below finds it on every device
        // locale.
        unitImperialStr = String.format(Locale.US, "%.2f", (distance / 5) * 3.28084)
        if (unitImperialStr.contains(".")) {
            unitImperialStr = unitImperialStr.substring(0, unitImperialStr.indexOf(".")) + "Ft"
        }
        if(isMetricImperial) {
            view!!.findViewById<TextView>(R.id.tower_loc_unit_txt).text = unitMetricStr
        } else {
            view!!.findViewById<TextView>(R.id.tower_loc_unit_txt).text = unitImperialStr
        }
    }

    // Recomputes the ruler after each pan or zoom settles.
    override fun onCameraIdle() {
        getScale()
    }

    // Reads allCellInfo only with location permission, otherwise asks for it. Each GSM, WCDMA or
    // LTE entry overwrites the same panel, so the last such entry in the list is what remains
    // shown; CDMA entries and any other cell type leave the panel unchanged.
    private fun getAllInfoAboutCellFromPhone() {
        if(Helper.checkLocationPermissions(requireContext())) {
            val cellInfos = tel.allCellInfo
            if (cellInfos != null) {
                for (i in cellInfos.indices) {
                    var lac: String = "---"
                    var cid: String = "---"
                    var arfcn: String = "---"
                    var rsrp: String = "---"
                    var rsrq: String = "---"
                    var rssnr: String = "---"
                    var ss: String = "---"
                    var ta: String = "---"
                    var tac: String = "---"
                    // Shown as "mcc mnc", e.g. "310 260".
                    var mNc: String = "$mcc ${mnc}"
                    var pci: String = "---"

                    if (cellInfos[i] is CellInfoGsm) {
                        val signalStrengthGsm = (cellInfos[i] as CellInfoGsm).cellSignalStrength
                        val cellIdentityGsm = (cellInfos[i] as CellInfoGsm).cellIdentity
                        lac = cellIdentityGsm.lac.toString()
                        cid = cellIdentityGsm.cid.toString()
                        // The ARFCN getter needs API 24; older devices show "---".
                        arfcn = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) cellIdentityGsm.arfcn.toString() else "---"
                        ta = "---" // TA is not used
                        // For GSM the 0–4 signal level is passed as ss, and the other fields keep
                        // their defaults.
                        setTowerLocInfo(arfcn, ta=ta, mccmnc = mNc, cidpci = "$cid $pci",ss = signalStrengthGsm.level.toString() )
                    } else if (cellInfos[i] is CellInfoCdma) {
                        val cellIdentityCdma = (cellInfos[i] as CellInfoCdma).cellIdentity
                        lac = cellIdentityCdma.basestationId.toString()
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && cellInfos[i] is CellInfoWcdma) {
                        val signalStrengthWcdma = (cellInfos[i] as CellInfoWcdma).cellSignalStrength
                        val cellIdentityWcdma = (cellInfos[i] as CellInfoWcdma).cellIdentity
                        cid = cellIdentityWcdma.cid.toString()
                        arfcn = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            // The WCDMA dBm value both fills ss and picks the signal colour, only
                            // on API 24 and above.
                            ss = "${signalStrengthWcdma.dbm}dBm"
                            setSignalStrengthColor(signalStrengthWcdma.dbm)
                            cellIdentityWcdma.uarfcn.toString()
                        } else "---"
                        pci = cellIdentityWcdma.psc.toString()
                        // Relabels the panel rows for WCDMA, because the same TextViews hold LTE
                        // fields in the branch below.
                        view!!.findViewById<TextView>(R.id.tower_loc_info_left_rsrp_txt).text = "RSSI: "
                        view!!.findViewById<TextView>(R.id.tower_loc_info_left_rsrq_txt).text = "---: "
                        view!!.findViewById<TextView>(R.id.tower_loc_info_left_rssnr_txt).text = "---: "
                        view!!.findViewById<TextView>(R.id.tower_loc_info_right_tac_txt).text = "LAC:  "
                        view!!.findViewById<TextView>(R.id.tower_loc_info_right_enode_txt).text = "RNC ID: "
                        // Positional arguments put ss (the RSSI) into the RSRP slot; rsrq and
                        // rssnr are still "---" here, and the area code comes from the field set
                        // by the listener.
                        setTowerLocInfo(arfcn, ss,rsrq, rssnr,  mccmnc = mNc, tac = this.lac.toString(), cidpci =  "$cid $pci")
                    } else if (cellInfos[i] is CellInfoLte) {
                        val signalStrengthLte = (cellInfos[i] as CellInfoLte).cellSignalStrength
                        val cellIdentityLte = (cellInfos[i] as CellInfoLte).cellIdentity
                        cid = cellIdentityLte.ci.toString()
                        arfcn = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            cellIdentityLte.earfcn.toString()
                        } else "---"
                        // These getters need API 26; below it the panel shows "--- dBm" and
                        // similar.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            rsrp = signalStrengthLte.rsrp.toString()
                            rsrq = signalStrengthLte.rsrq.toString()
                            rssnr = signalStrengthLte.rssnr.toString()
                        }

                        tac = cellIdentityLte.tac.toString()
                        view!!.findViewById<TextView>(R.id.tower_loc_info_left_rsrp_txt).text = "RSRP: "
                        view!!.findViewById<TextView>(R.id.tower_loc_info_left_rsrq_txt).text = "RSRQ: "
                        view!!.findViewById<TextView>(R.id.tower_loc_info_left_rssnr_txt).text = "RSSNR: "
                        view!!.findViewById<TextView>(R.id.tower_loc_info_right_tac_txt).text = "TAC:  "
                        view!!.findViewById<TextView>(R.id.tower_loc_info_right_enode_txt).text = "eNodeB Id: "
                        // RSRP drives the colour dot with the same thresholds used for WCDMA dBm.
                        setSignalStrengthColor(signalStrengthLte.rsrp)
                        pci = cellIdentityLte.pci.toString()
                        // Only the PCI is shown in the CID/PCI row for LTE; the cell id is read
                        // above but not displayed.
                        setTowerLocInfo(arfcn, "$rsrp dBm", "$rsrq dB", "$rssnr dBm", mccmnc = mNc, tac = tac, cidpci = "--- $pci" )
                    }
                }
            }
        }else{
            Helper.requestLocationPermissions(requireContext())
        }
    }

    // signal strength listener
    val listener: PhoneStateListener = object : PhoneStateListener() {
        // Only logs the data direction code.
        override fun onDataActivity(direction: Int) {
            Log.d("INFORMATION", "direction = $direction")
            super.onDataActivity(direction)
        }

        // Reads WCDMA and LTE values into locals and logs them; the panel is filled by
        // getAllInfoAboutCellFromPhone, not here.
        override fun onCellInfoChanged(cellInfo: MutableList<CellInfo>?) {
            if (cellInfo != null) { // Not null
                for (info in cellInfo) {
                    if (info is CellInfoGsm) {
                    } else if (info is CellInfoCdma) {
                    } else if (info is CellInfoWcdma) {
                        val wcdma: CellInfoWcdma? = info
                        val cellIdentity = wcdma!!.cellIdentity
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            val uarfcn: String = "${cellIdentity.uarfcn}(dBm)"
                            val dBm = wcdma.cellSignalStrength.dbm.toString()
                            Log.d("INFORMATION1", "WCDMA uarfcn = ${cellIdentity.uarfcn}")
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        }
                    } else if (info is CellInfoLte) {
                        Log.d("INFORMATION", "Lte = $info")
                        val signalStrengthLte = (info as CellInfoLte).cellSignalStrength
                        val cellIdentityLte = (info as CellInfoLte).cellIdentity
                        var cid = cellIdentityLte.ci.toString()
                        var earfcn  = ""
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                             earfcn= cellIdentityLte.earfcn.toString()
                        }
                        var rsrp = ""
                        var rsrq = ""
                        var rssnr = ""
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                             rsrp = signalStrengthLte.rsrp.toString()
                             rsrq = signalStrengthLte.rsrq.toString()
                             rssnr = signalStrengthLte.rssnr.toString()
                        }
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        if (info is CellInfoNr) {
                            Log.d("INFORMATION", "Nr = $info")
                        }
                    }
                }
            }
            super.onCellInfoChanged(cellInfo)
        }

        override fun onCellLocationChanged(location: CellLocation?) {
            if (location != null) { // Not null
                if (location is GsmCellLocation) {
                    // Stored for the WCDMA branch of getAllInfoAboutCellFromPhone, which shows it
                    // as the LAC.
                    lac = location.lac
                } else if (location is CdmaCellLocation) {
                }
            }
            super.onCellLocationChanged(location)
        }

        override fun onUserMobileDataStateChanged(enabled: Boolean) {
            super.onUserMobileDataStateChanged(enabled)
        }

        override fun onSignalStrengthsChanged(signalStrength: SignalStrength) {
        }
    }

    // Picks a colour dot from a dBm value: above -130 and below -90 red, -90 up to below -70
    // yellow, -70 to -50 green. Example: -95 red, -80 yellow, -60 green; -45 or -140 leave the
    // previous image in place.
    fun setSignalStrengthColor(ss: Int) {
        if (ss > -130 && ss < -90) {
            view!!.findViewById<ImageView>(R.id.tower_loc_signal_color_iw).setImageDrawable(
                ContextCompat.getDrawable(requireContext(), R.drawable.net_cell_red_cycle)
            )
        }else if (ss >= -90 && ss < -70) {
            view!!.findViewById<ImageView>(R.id.tower_loc_signal_color_iw).setImageDrawable(
                ContextCompat.getDrawable(requireContext(), R.drawable.net_cell_yellow_cycle)
            )
        }else if (ss >= -70 && ss <= -50) {
            view!!.findViewById<ImageView>(R.id.tower_loc_signal_color_iw).setImageDrawable(
                ContextCompat.getDrawable(requireContext(), R.drawable.net_cell_green_cycle)
            )
        }
    }

    //  current time runnable
    val towerRunnable: Runnable = object : Runnable {
        // getGMTTime must return at least three strings, shown as local time, GMT time and date;
        // the runnable reposts itself every 1000 ms until onPause removes it.
        override fun run() {
            val arrString = getGMTTime()
            view!!.findViewById<TextView>(R.id.tower_loc_locale_txt).text  = arrString[0]
            view!!.findViewById<TextView>(R.id.tower_loc_gmt_txt).text     = arrString[1]
            view!!.findViewById<TextView>(R.id.tower_loc_date_txt).text    = arrString[2]
            mainHandler.postDelayed(this, 1000)
        }
    }

    // Non-cancellable confirmation: yes recentres, re-runs the tower lookup and rereads the cell
    // info, no just closes.
    private fun showDialog() {
        val dialog = Dialog(requireContext())
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(false)
        dialog.setContentView(R.layout.net_cell_cutsom_layout)
        val body = dialog.findViewById(R.id.body) as TextView
        val yesBtn = dialog.findViewById(R.id.yesBtn) as TextView
        val noBtn = dialog.findViewById(R.id.noBtn) as TextView
        yesBtn.setOnClickListener {
            mapMyCurrentLocation()
            getAllInfoAboutCellFromPhone()
            dialog.dismiss()
            // The spinner is shown again and hides only when getCurrentCell finds a matching
            // tower.
            view!!.findViewById<ProgressBar>(R.id.tower_loc_progress_bar).visibility = View.VISIBLE
        }
        noBtn.setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

}
