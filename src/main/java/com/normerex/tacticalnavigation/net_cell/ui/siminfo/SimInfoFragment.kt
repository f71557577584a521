/*
 * Shows SIM, operator, signal and neighbour cell details taken from TelephonyManager, in one
 * fragment with a SIM1 panel, a SIM2 panel and a RecyclerView of cells. Reading starts in
 * onViewCreated through getInfo. getInfo runs MyTelephonyManager when READ_PHONE_STATE is held and
 * otherwise asks for permissions; the permission result and the refresh button's delayed timer
 * also run MyTelephonyManager. MyTelephonyManager rebuilds the neighbour list, then calls
 * getSim1Info and, with two active subscriptions, getSim2Info; these store readings in the Current
 * and Second fields, which setSim1Info and setSim2Info then copy into the views. getSim2Info
 * reuses values that getSim1Info stored, so the two must run in that order.
 */
package com.normerex.tacticalnavigation.net_cell.ui.siminfo

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.telephony.CellIdentityGsm
import android.telephony.CellIdentityWcdma
import android.telephony.CellInfo
import android.telephony.CellInfoCdma
import android.telephony.CellInfoGsm
import android.telephony.CellInfoLte
import android.telephony.CellInfoWcdma
import android.telephony.CellSignalStrengthGsm
import android.telephony.CellSignalStrengthWcdma
import android.telephony.SubscriptionInfo
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.normerex.tacticalnavigation.R
import com.normerex.tacticalnavigation.net_cell.adapters.SimInfoCellRecyclerViewAdapter
import com.normerex.tacticalnavigation.net_cell.utils.Helper
import com.normerex.tacticalnavigation.net_cell.utils.UsageQueryHelper

import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method

/**
 * The fragment is its own click listener, so the refresh button is wired with
 * setOnClickListener(this) and onClick dispatches by view id. All readings live in fields that
 * persist across refreshes, so a value a refresh cannot read stays as it was after the previous
 * refresh.
 */
class SimInfoFragment : Fragment(),View.OnClickListener {
    /**
     * Passed to requestPermissions and matched in onRequestPermissionsResult; results carrying any
     * other request code are ignored there.
     */
    private val READ_STATE_PERMISSION_REQUEST_CODE = 101
    /**
     * Assigned at the start of each MyTelephonyManager run. getSim1Info, getSim2Info,
     * getNeighborCells, networkType and getStateType all read it, so none of them may run before
     * MyTelephonyManager has.
     */
    private lateinit var tel: TelephonyManager
    /**
     * getNeighborCells replaces this with a fresh list on every call and hands each new list to
     * the adapter, so code holding the earlier reference does not see later cells.
     */
    private var neighborCellList: ArrayList<String> = ArrayList<String>()
    private lateinit var adapter: SimInfoCellRecyclerViewAdapter
    private lateinit var layoutManager: LinearLayoutManager
    /**
     * Active subscriptions, rewritten by MyTelephonyManager and again by getSim2Info. Its size and
     * the id of its first entry decide which SIM panels are filled.
     */
    private var subInfoList:List<SubscriptionInfo> = ArrayList<SubscriptionInfo>()
    /**
     * Holds one CarrierInfo per subscription whose subscriber id could be read, in subscription
     * list order. Entry 1 feeds the second SIM's operator and country fields.
     */
    private val simInfoList = ArrayList<UsageQueryHelper.CarrierInfo>()

    /**
     * Parsed from the network operator string in getSim1Info: the first three digits and then the
     * rest, so "12345" gives 123 and 45.
     */
    private var mcc:Int = 0
    private var mnc:Int = 0
    /**
     * Signal reading from the first reported cell, kept between refreshes. A first cell of an
     * unlisted type therefore leaves the earlier reading in place.
     */
    private var ssValue: Int = 0
    private var asuValue: Int = 0
    /**
     * Set from the phone type in getSim1Info; phone types other than NONE, GSM and CDMA keep the
     * previous text.
     */
    private var strPhoneType:String = ""
    /**
     * Holds the subscriber id of the last subscription that getSim2Info could read.
     */
    private var subscriberId:String = ""

    /**
     * Readings for the subscription handled by getSim1Info. MyTelephonyManager shows them in the
     * SIM1 or the SIM2 panel, depending on the first subscription's id.
     */
    private var ssValueCurrent: Int = 0
    private var asuValueCurrent: Int = 0
    private var operatorCurrent:String = ""
    private var networkTypeCurrent:String = ""
    private var operatorCodeCurrent:String = ""
    private var countryCodeCurrent:String = ""
    private var stateCurrent:String = ""
    private var imeiCurrent:String = ""

    /**
     * Readings for the other subscription. getSim2Info fills them only on API 22 to 28 and only
     * when at least two CarrierInfo entries exist; otherwise they keep their earlier or initial
     * values.
     */
    private var ssValueSecond: Int = 0
    private var asuValueSecond: Int = 0
    private var operatorSecond:String = ""
    private var networkTypeSecond:String = ""
    private var operatorCodeSecond:String = ""
    private var countryCodeSecond:String = ""
    private var stateSecond:String = ""
    private var imeiSecond:String = ""

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.net_cell_fragment_sim_info, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // getInfo runs before the adapter exists, so the list it builds reaches the adapter
        // through the setList call two lines below.
        getInfo()
        // Set the adapter
        adapter = SimInfoCellRecyclerViewAdapter(view.getContext())
        adapter.setList(neighborCellList)
        val recyclerView: RecyclerView = getView()!!.findViewById<View>(R.id.sim_info_cells_rw) as RecyclerView
        recyclerView.setAdapter(adapter)
        layoutManager = LinearLayoutManager(view.getContext(), LinearLayoutManager.VERTICAL, false)
        val recyclerViewCells: RecyclerView = getView()!!.findViewById<View>(R.id.sim_info_cells_rw) as RecyclerView
        recyclerViewCells.setLayoutManager(layoutManager)
        // init controls
        getView()!!.findViewById<ImageButton>(R.id.sim_info_refesh_btn).setOnClickListener(this)

    }


    /**
     * Runs one full refresh. When no SIM is present it does nothing. A SIM in UNKNOWN state gets
     * only getSim1Info. Otherwise it rebuilds the neighbour list and, from API 22, reads the
     * active subscriptions; if there are none, it stops before touching the SIM panels. Below API
     * 22 only the neighbour list is refreshed.
     */
    private fun MyTelephonyManager(){
        tel = context?.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

        if (tel.getSimState() != TelephonyManager.SIM_STATE_ABSENT) {
            if (tel.simState != TelephonyManager.SIM_STATE_UNKNOWN) {
                getNeighborCells()
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {    // API 22
                    val subscriptionManager =
                            requireActivity().getApplicationContext().getSystemService("telephony_subscription_service") as SubscriptionManager
                    subInfoList = subscriptionManager.getActiveSubscriptionInfoList() ?: ArrayList<SubscriptionInfo>()
                    if (subInfoList.isEmpty()) return
                    // With no active subscription the refresh stops here, so [0] below always
                    // exists.
                    val subscriptionId: Int = subInfoList[0].subscriptionId
                    // With two or more subscriptions both readers run. getSim1Info goes first
                    // because getSim2Info copies the network type, operator code and state that
                    // getSim1Info stored.
                    if (subInfoList.size > 1) {                                         //Dual SIM
                        // A first subscription id of 1 puts the Current values in SIM1 and the
                        // Second values in SIM2. After both panels are filled, the SIM2 signal
                        // texts are hidden and the SIM2 bar is set to 0.
                        if (subInfoList[0].subscriptionId == 1) {                     //Start with SIM1 (and always SIM2)
                            getSim1Info()
                            getSim2Info()
                            setSim1Info(
                                    ssValueCurrent.toDouble(),
                                    asuValueCurrent,
                                    operatorCurrent,
                                    networkTypeCurrent,
                                    operatorCodeCurrent,
                                    countryCodeCurrent,
                                    stateCurrent,
                                    imeiCurrent
                            )
                            setSim2Info(
                                    ssValueSecond.toDouble(),
                                    asuValueSecond,
                                    operatorSecond,
                                    networkTypeSecond,
                                    operatorCodeSecond,
                                    countryCodeSecond,
                                    stateSecond,
                                    imeiSecond

                            )
                            getView()!!.findViewById<TextView>(R.id.sim_info_sim2_api1_txt).setVisibility(View.INVISIBLE)
                            getView()!!.findViewById<TextView>(R.id.sim_info_sim2_api2_txt).setVisibility(View.INVISIBLE)
                            getView()!!.findViewById<ProgressBar>(R.id.sim_info_sim2_seekbar)
                                .setProgress(
                                    0
                                )
                        } else {                                                    //Start with SIM2 (and always SIM1)
                            // Any other first id swaps the panels: the Current values fill SIM2
                            // and the Second values fill SIM1. The SIM1 signal texts are then
                            // hidden and the SIM1 bar is set to 0.
                            getSim1Info()
                            getSim2Info()
                            setSim2Info(
                                    ssValueCurrent.toDouble(),
                                    asuValueCurrent,
                                    operatorCurrent,
                                    networkTypeCurrent,
                                    operatorCodeCurrent,
                                    countryCodeCurrent,
                                    stateCurrent,
                                    imeiCurrent
                            )
                            setSim1Info(
                                    ssValueSecond.toDouble(),
                                    asuValueSecond,
                                    operatorSecond,
                                    networkTypeSecond,
                                    operatorCodeSecond,
                                    countryCodeSecond,
                                    stateSecond,
                                    imeiSecond
                            )
                            getView()!!.findViewById<TextView>(R.id.sim_info_sim1_api1_txt).setVisibility(View.INVISIBLE)
                            getView()!!.findViewById<TextView>(R.id.sim_info_sim1_api2_txt).setVisibility(View.INVISIBLE)
                            getView()!!.findViewById<ProgressBar>(R.id.sim_info_sim1_seekbar)
                                    .setProgress(0)
                        }
                    } else {                                                            //Only one active SIM
                        // With a single subscription only getSim1Info runs. Id 1 fills SIM1 and
                        // hides the SIM2 signal rows; any other id fills SIM2 and hides the SIM1
                        // rows.
                        if (subscriptionId == 1) {                                    //Is SIM1
                            getSim1Info()
                            setSim1Info(
                                    ssValueCurrent.toDouble(),
                                    asuValueCurrent,
                                    operatorCurrent,
                                    networkTypeCurrent,
                                    operatorCodeCurrent,
                                    countryCodeCurrent,
                                    stateCurrent,
                                    imeiCurrent
                            )
                            getView()!!.findViewById<TextView>(R.id.sim_info_sim2_api1_txt).setVisibility(View.INVISIBLE)
                            getView()!!.findViewById<TextView>(R.id.sim_info_sim2_api2_txt).setVisibility(View.INVISIBLE)
                            getView()!!.findViewById<ProgressBar>(R.id.sim_info_sim2_seekbar)
                                    .setProgress(0)
                        } else {                                                        //Is SIM2
                            getSim1Info()
                            setSim2Info(
                                    ssValueCurrent.toDouble(),
                                    asuValueCurrent,
                                    operatorCurrent,
                                    networkTypeCurrent,
                                    operatorCodeCurrent,
                                    countryCodeCurrent,
                                    stateCurrent,
                                    imeiCurrent
                            )
                            getView()!!.findViewById<TextView>(R.id.sim_info_sim1_api1_txt).setVisibility(View.INVISIBLE)
                            getView()!!.findViewById<TextView>(R.id.sim_info_sim1_api2_txt).setVisibility(View.INVISIBLE)
                            getView()!!.findViewById<ProgressBar>(R.id.sim_info_sim1_seekbar)
                                    .setProgress(0)
                        }
                    }

                }

            } else if (tel.simState != TelephonyManager.SIM_STATE_ABSENT) {
                // SIM_STATE_ABSENT -> Do not check, does not exist
                getSim1Info()
            }
        }
    }

    /**
     * Writes every text of the SIM2 panel. Both signal lines show the same values, and because
     * ssValue arrives as a Double, -90 prints as "-90.0 dBm". The bar maps dBm linearly: -90 gives
     * (130 - 90) * 1.25 = 50, -130 gives 0 and -50 gives 100. The country code is upper-cased and
     * the IMEI gets an "IMEI: " prefix.
     */
    private fun setSim2Info(ssValue:Double, asuValue: Int, operator:String, networkType:String, operatorCode:String, countryCode:String, state:String, imei:String = "IMEI: N/A"){
        getView()!!.findViewById<TextView>(R.id.sim_info_sim2_api1_txt).text = "$ssValue dBm asu $asuValue API"
        getView()!!.findViewById<TextView>(R.id.sim_info_sim2_api2_txt).text = "$ssValue dBm asu $asuValue SYS API"
        getView()!!.findViewById<ProgressBar>(R.id.sim_info_sim2_seekbar).progress = ((130 + ssValue) * 1.25).toInt()
        getView()!!.findViewById<TextView>(R.id.sim_info_sim2_operator_txt).text = "Operator: " + operator
        getView()!!.findViewById<TextView>(R.id.sim_info_sim2_network_type_txt).text = "Network type: " + networkType
        getView()!!.findViewById<TextView>(R.id.sim_info_sim2_operator_code_txt).text = "Operator code: " + operatorCode
        getView()!!.findViewById<TextView>(R.id.sim_info_sim2_country_code_txt).text = "Country code: " + countryCode.toUpperCase()
        getView()!!.findViewById<TextView>(R.id.sim_info_sim2_state_txt).text = "State: " + state
        getView()!!.findViewById<TextView>(R.id.sim_info_sim2_imei_txt).text = "IMEI: " + imei
    }
    /**
     * Uses the same layout as setSim2Info against the SIM1 views, so a format change in one panel
     * needs the same change in the other.
     */
    private fun setSim1Info(ssValue:Double, asuValue: Int, operator:String, networkType:String, operatorCode:String, countryCode:String, state:String, imei:String = "IMEI: N/A"){
        getView()!!.findViewById<TextView>(R.id.sim_info_sim1_api1_txt).text = "$ssValue dBm asu $asuValue API"
        getView()!!.findViewById<TextView>(R.id.sim_info_sim1_api2_txt).text = "$ssValue dBm asu $asuValue SYS API"
        getView()!!.findViewById<ProgressBar>(R.id.sim_info_sim1_seekbar).progress = ((130 + ssValue) * 1.25).toInt()
        getView()!!.findViewById<TextView>(R.id.sim_info_sim1_operator_txt).text = "Operator: " + operator
        getView()!!.findViewById<TextView>(R.id.sim_info_sim1_network_type_txt).text = "Network type: " + networkType
        getView()!!.findViewById<TextView>(R.id.sim_info_sim1_operator_code_txt).text = "Operator code: " + operatorCode
        getView()!!.findViewById<TextView>(R.id.sim_info_sim1_country_code_txt).text = "Country code: " + countryCode.toUpperCase()
        getView()!!.findViewById<TextView>(R.id.sim_info_sim1_state_txt).text = "State: " + state
        getView()!!.findViewById<TextView>(R.id.sim_info_sim1_imei_txt).text = "IMEI: " + imei
    }

    /**
     * Acts only on API 22 to 28. It lists the active subscriptions and reads each subscriber id
     * through TelephonyManager's getSubscriberId(int), found by reflection. It stores a
     * CarrierInfo for each id it could read. With at least two entries, it fills the Second fields
     * from entry 1 and from the values getSim1Info left in the Current fields.
     */
    private fun getSim2Info(){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {

                val subscriptionManager =
                        requireActivity().getApplicationContext().getSystemService("telephony_subscription_service") as SubscriptionManager

                subInfoList = subscriptionManager.getActiveSubscriptionInfoList()
                Log.d("SIIIIIIM", "subscriptionId =   " + subInfoList.get(0).subscriptionId)
                simInfoList.clear()
                if (subInfoList != null) {
                    for (i in 0 until subInfoList.size) {
                        val sInfo: SubscriptionInfo = subInfoList.get(i)
                        val subscriptionId: Int = sInfo.subscriptionId
                        val carrierName = sInfo.carrierName.toString()
                        val countryIso: String? = sInfo.countryIso
                        // Resolved again on every pass of the loop; the Integer.TYPE argument
                        // selects the overload that takes a subscription id.
                        @SuppressLint("PrivateApi") val clazz: Class<*>? = try {
                            Class.forName("android.telephony.TelephonyManager")
                        } catch (e: ClassNotFoundException) {
                            e.printStackTrace()
                            null
                        }
                        val method: Method? = try {
                            clazz!!.getMethod("getSubscriberId", *arrayOf<Class<*>>(
                                    Integer.TYPE))
                        } catch (e: NoSuchMethodException) {
                            e.printStackTrace()
                            null
                        }
                        val ob_phone: Any?
                        // A missing method, a failed invoke or a null subscriber id skips the
                        // entry.
                        ob_phone = try {
                            method?.invoke(tel, subscriptionId)
                        } catch (e: IllegalAccessException) {
                            e.printStackTrace()
                            null
                        } catch (e: InvocationTargetException) {
                            e.printStackTrace()
                            null
                        }
                        subscriberId = ob_phone as? String ?: continue
                        // simInfoList is cleared on every call, then one entry is appended per
                        // subscription.
                        simInfoList.add(
                                UsageQueryHelper.CarrierInfo(
                                        subscriberId,
                                        carrierName,
                                        countryIso
                                )
                        )
                    }
                }
                if (simInfoList.size > 1) { //Sim2 ready and has been added to simInfoList
                    //********************************************************* Second Sim(Sim2) properties
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {//API 23
                        // From API 23 this asks for the device id of slot index 1; below that,
                        // imeiSecond keeps its earlier value.
                        imeiSecond = tel.getDeviceId(1)
                    }
                    // Signal values for the second subscription are not read here; every pass
                    // resets them to 0.
                    ssValueSecond = 0
                    asuValueSecond = 0
                    operatorSecond = simInfoList[1].operatorName
                    // These take the values getSim1Info has just read, without the labels that
                    // setSim2Info adds.
                    networkTypeSecond = networkTypeCurrent
                    operatorCodeSecond = operatorCodeCurrent
                    countryCodeSecond = simInfoList[1].networkType.toUpperCase()
                    stateSecond = stateCurrent
                }
            }
        }
    }

    /**
     * Fills the Current fields from the default TelephonyManager. Everything except the phone type
     * depends on a non-empty network operator string; when that string is empty, the Current
     * fields keep their last values. Signal data is read only when Helper reports location
     * permission.
     */
    private fun getSim1Info(){
        // Check for Network operator
        if (!tel.getNetworkOperator().isNullOrEmpty()){
            mcc = Integer.parseInt(tel.getNetworkOperator().substring(0, 3)) // 3
            mnc = Integer.parseInt(tel.getNetworkOperator().substring(3))
            val operator = tel.getNetworkOperatorName()
            // check MNC and MNC hidden method
            var defaultSim = 0

                // getDefaultSim is looked up as a declared method on the runtime class. Any
                // failure, including a non-Int result failing the cast, is printed and leaves
                // defaultSim at 0.
                try {
                    @SuppressLint("PrivateApi") val method_getDefaultSim =
                            tel.javaClass.getDeclaredMethod("getDefaultSim")
                    method_getDefaultSim.setAccessible(true)
                    val ob_phone = method_getDefaultSim.invoke(tel)
                    defaultSim = ob_phone as Int
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            // signal strength of the first reported cell
            if (Helper.checkLocationPermissions(requireContext()) && tel.getAllCellInfo() != null) {
                if (!tel.getAllCellInfo().isEmpty()) {
                    // Only index 0 is read. GSM, CDMA, LTE and WCDMA cells each supply dbm and
                    // asuLevel. A cell of any other type leaves ssValue and asuValue as they were,
                    // and those values are still copied into the Current fields.
                    val cellInfo = tel.getAllCellInfo()[0]
                    if (cellInfo is CellInfoGsm) {
                        val cellSignalStrengthGsm  =
                                (cellInfo as CellInfoGsm).getCellSignalStrength()
                        ssValue = cellSignalStrengthGsm.dbm
                        asuValue = cellSignalStrengthGsm.asuLevel
                    } else if (cellInfo is CellInfoCdma) {
                        val cellSignalStrengthCdma =
                                (cellInfo as CellInfoCdma).cellSignalStrength
                        ssValue =
                                cellSignalStrengthCdma.dbm
                        asuValue = cellSignalStrengthCdma.asuLevel
                    } else if (cellInfo is CellInfoLte) {
                        val cellSignalStrengthLte =
                                (cellInfo as CellInfoLte).cellSignalStrength
                        ssValue =
                                cellSignalStrengthLte.dbm
                        asuValue = cellSignalStrengthLte.asuLevel
                    } else if (cellInfo is CellInfoWcdma) {
                        val cellSignalStrengthWcdma =
                                (cellInfo as CellInfoWcdma).cellSignalStrength
                        ssValue =
                                cellSignalStrengthWcdma.dbm
                        asuValue = cellSignalStrengthWcdma.asuLevel
                    }
                    ssValueCurrent = ssValue
                    asuValueCurrent = asuValue
                }
            }
            operatorCurrent = operator
            networkTypeCurrent = networkType()
            operatorCodeCurrent = tel.getNetworkOperator()
            countryCodeCurrent = tel.getNetworkCountryIso().toUpperCase()
            stateCurrent = getStateType()

            // API 22 to 25 use getDeviceId and API 26 to 28 use getImei, each only when
            // READ_PHONE_STATE is granted; without it, imeiCurrent keeps its last value. Every
            // other API level stores "N/A", which setSim1Info or setSim2Info shows as "IMEI: N/A".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                if (checkPermissions()) {
                    imeiCurrent = tel.getDeviceId()
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                if (checkPermissions()) {
                    imeiCurrent = tel.getImei() //Only Android 8 and above!!
                }
            } else {
                imeiCurrent = "N/A" //Below API 22 or above API 28
            }
        }

        // Runs even when the network operator string is empty, so the phone type label updates on
        // every refresh.
        when (tel.getPhoneType()) {
            TelephonyManager.PHONE_TYPE_NONE -> strPhoneType = "NONE"
            TelephonyManager.PHONE_TYPE_GSM -> strPhoneType = "GSM"
            TelephonyManager.PHONE_TYPE_CDMA -> strPhoneType = "CDMA"
        }
        getView()!!.findViewById<TextView>(R.id.sim_info_common_phone_type_txt).text = "Phone type: " + strPhoneType
    }

    /**
     * Builds one text entry for each GSM, LTE or WCDMA cell in getAllCellInfo, in a new
     * neighborCellList, and passes the list to the adapter after each entry; cells of other types
     * add nothing. Each entry is the cell index followed by three lines joined with CR LF. It
     * returns the last entry's text, or an empty string when no entry was built or location
     * permission is missing.
     */
    private fun getNeighborCells(): String {
        neighborCellList = ArrayList<String>()
        var itemsText = ""
        var cellSignalStrengthGsm: CellSignalStrengthGsm
        var cellIdentityGsm: CellIdentityGsm
        var cellSignalStrengthWcdma: CellSignalStrengthWcdma
        var cellIdentityWcdma: CellIdentityWcdma
        if (Helper.checkLocationPermissions(requireContext())) {
            val availableCellInfo = tel.getAllCellInfo()
            if (availableCellInfo != null && availableCellInfo.size > 0) {
                for (i in availableCellInfo.indices) {
                    try {
                        val mCellInfo = availableCellInfo[i] as CellInfo
                        if (mCellInfo is CellInfoGsm) {
                            cellSignalStrengthGsm  =
                                (mCellInfo as CellInfoGsm).cellSignalStrength
                            cellIdentityGsm  =
                                (mCellInfo as CellInfoGsm).cellIdentity
                            // trimIndent strips each raw string's shared indent and its
                            // surrounding blank lines, so every block adds a single line. For
                            // example, index 2 with MCC 123 and MNC 45 starts as "2)MCC: 123
                            // MNC:45".
                            itemsText = "$i)"
                            itemsText += """
                                        MCC: ${cellIdentityGsm.mcc} MNC:${cellIdentityGsm.mnc}
                                        """.trimIndent()
                            itemsText += "\r\n"
                            itemsText += """
                                        ${cellSignalStrengthGsm.level} ${cellSignalStrengthGsm.dbm}dBm asu ${cellSignalStrengthGsm.asuLevel}
                                        """.trimIndent()
                            itemsText += "\r\n"
                            itemsText += """
                                        LAC:${cellIdentityGsm.lac} CID:${cellIdentityGsm.cid} PSC:${cellIdentityGsm.psc}
                                        """.trimIndent()
                            neighborCellList.add(itemsText)
                            adapter.setList(neighborCellList)
                        } else if (mCellInfo is CellInfoLte) {
                            val cellSignalStrengthLte =
                                (mCellInfo as CellInfoLte).cellSignalStrength
                            val cellIdentityLte =
                                (mCellInfo as CellInfoLte).cellIdentity
                            itemsText = "$i)"
                            itemsText += """
                                        MCC: ${cellIdentityLte.mcc} MNC:${cellIdentityLte.mnc}
                                        """.trimIndent()
                            itemsText += "\r\n"
                            itemsText += """
                                        ${cellIdentityLte.ci} 
                                        """.trimIndent()
                            itemsText += "\r\n"
                            itemsText += """
                                         PSC:${cellIdentityLte.pci} uarfcn:${cellIdentityLte.earfcn} 
                                        """.trimIndent()
                            neighborCellList.add(itemsText)
                            adapter.setList(neighborCellList)
                        } else if (mCellInfo is CellInfoWcdma) {
                            cellSignalStrengthWcdma =
                                (mCellInfo as CellInfoWcdma).cellSignalStrength
                            cellIdentityWcdma =
                                (mCellInfo as CellInfoWcdma).cellIdentity
                            itemsText = "$i)"
                            itemsText += """
                                        MCC: ${cellIdentityWcdma.mcc} MNC:${cellIdentityWcdma.mnc}
                                        """.trimIndent()
                            itemsText += "\r\n"
                            itemsText += """
                                        ${cellSignalStrengthWcdma.dbm}dBm asu ${cellSignalStrengthWcdma.asuLevel}
                                        """.trimIndent()
                            itemsText += "\r\n"
                            itemsText += """
                                        LAC:${cellIdentityWcdma.lac} CID:${cellIdentityWcdma.cid} PSC:${cellIdentityWcdma.psc} uarfcn:${cellIdentityWcdma.uarfcn} 
                                        """.trimIndent()
                            neighborCellList.add(itemsText)
                            adapter.setList(neighborCellList)
                        }
                    } catch (e: java.lang.Exception) {
                        // A failure on one cell is logged, and the loop goes on with the next
                        // cell.
                        Log.i("neighboring error 2: ", e.message.toString())
                    }
                }
            }
            // Logs only the last entry's text, because itemsText is reassigned for each cell.
            Log.i("Info display", itemsText)
        } else {
            // Without location permission no cells are read, the list stays empty and the
            // permission request goes through Helper.
            requireContext()!!.let { Helper.requestLocationPermissions(it) }
        }
        return itemsText
    }
    //Permission checker
    private fun checkPermissions(): Boolean{

        // Checks only READ_PHONE_STATE; location permission is checked separately through Helper
        // before any cell data is read.
        return ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
    }

    //Request permission
    private fun requestPermissions(){
        // Requests phone state and both location permissions in one dialog under
        // READ_STATE_PERMISSION_REQUEST_CODE. READ_PHONE_STATE comes first, which is why
        // onRequestPermissionsResult tests grantResults[0].
        ActivityCompat.requestPermissions(requireActivity(), arrayOf(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION), READ_STATE_PERMISSION_REQUEST_CODE)
    }

    //Readable name of the current network type
    private fun networkType():String{
        // Maps the code from getNetworkType to a label; any code not listed throws
        // RuntimeException.
        var networkType = ""
        when (tel.getNetworkType()) {
            TelephonyManager.NETWORK_TYPE_1xRTT -> networkType = "1xRTT"
            TelephonyManager.NETWORK_TYPE_CDMA -> networkType = "CDMA"
            TelephonyManager.NETWORK_TYPE_EDGE -> networkType = "EDGE"
            TelephonyManager.NETWORK_TYPE_EHRPD -> networkType = "eHRPD"
            TelephonyManager.NETWORK_TYPE_EVDO_A -> networkType = "EVDO rev. A"
            TelephonyManager.NETWORK_TYPE_EVDO_B -> networkType = "EVDO rev. B"
            TelephonyManager.NETWORK_TYPE_EVDO_0 -> networkType = "EVDO rev. 0"
            TelephonyManager.NETWORK_TYPE_GPRS -> networkType = "GPRS"
            TelephonyManager.NETWORK_TYPE_HSDPA -> networkType = "HSDPA"
            TelephonyManager.NETWORK_TYPE_HSPA -> networkType = "HSPA"
            TelephonyManager.NETWORK_TYPE_HSPAP -> networkType = "HSPA+"
            TelephonyManager.NETWORK_TYPE_HSUPA -> networkType = "HSUPA"
            TelephonyManager.NETWORK_TYPE_IDEN -> networkType = "iDen"
            TelephonyManager.NETWORK_TYPE_LTE -> networkType = "LTE"
            TelephonyManager.NETWORK_TYPE_UMTS -> networkType = "UMTS"
            TelephonyManager.NETWORK_TYPE_UNKNOWN -> networkType = "Unknown"
            TelephonyManager.NETWORK_TYPE_GSM -> networkType = "GSM"
            TelephonyManager.NETWORK_TYPE_TD_SCDMA -> networkType = "TD-SCDMA"
            TelephonyManager.NETWORK_TYPE_IWLAN -> networkType = "IWLAN"
            19 -> networkType = "LTE CA"
            TelephonyManager.NETWORK_TYPE_NR -> networkType = "5G"
            else -> throw RuntimeException("New type of network")
        }
        return networkType
    }

    //Readable text for the SIM state
    fun getStateType():String{
        /*  Возвращает текущее состояние указанной SIM-карты.
            Возможные значения:
            SIM_STATE_UNKNOWN,
            SIM_STATE_ABSENT,
            SIM_STATE_PUK_REQUIRED,
            SIM_STATE_PIN_REQUIRED,
            SIM_STATE_NETWORK_LOCKED,
            SIM_STATE_READY.*/
        var state = ""
        // Reads the overall SIM state, not the state of one subscription; states not listed return
        // an empty string. getSim2Info copies this same text for the second SIM.
        when (tel.simState) {
            TelephonyManager.SIM_STATE_ABSENT -> state = "No Sim Found!"
            TelephonyManager.SIM_STATE_NETWORK_LOCKED -> state = "Network Locked!"
            TelephonyManager.SIM_STATE_PIN_REQUIRED -> state = "PIN Required to access SIM!"
            TelephonyManager.SIM_STATE_PUK_REQUIRED -> state = "PUK Required to access SIM!"
            TelephonyManager.SIM_STATE_READY -> state = "READY"
            TelephonyManager.SIM_STATE_UNKNOWN -> state = "Unknown SIM State!"
        }
        return state
    }

    /**
     * Entry point from onViewCreated. With READ_PHONE_STATE held it refreshes at once; otherwise
     * it asks for permissions and leaves the refresh to onRequestPermissionsResult.
     */
    fun getInfo() {
        //Get all required permissions before further execution
        if (checkPermissions()) {
            MyTelephonyManager()
        } else {
            requestPermissions()
        }
    }

    //Handle the request of permission result
    //DEPRICATED
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Only grantResults[0], READ_PHONE_STATE, decides the outcome. A denied location
        // permission still lets MyTelephonyManager run, and cell reading then goes through
        // Helper's own check.
        if(requestCode == READ_STATE_PERMISSION_REQUEST_CODE){
            if (grantResults.isNotEmpty() && grantResults[0] ==
                    PackageManager.PERMISSION_GRANTED) {
                // if ur request is cancelled, the result arrays are empty.
                MyTelephonyManager()
            } else {
                Toast.makeText(context, "You don't have requires permission to make the Action!", Toast.LENGTH_SHORT).show()
            }
            return
        }
    }

    /**
     * Shows the refresh spinner and waits three seconds; the one-second ticks do nothing. It then
     * hides the spinner and reruns MyTelephonyManager. The null view check covers the fragment's
     * view being destroyed while the timer runs, since every later step calls getView()!!.
     */
    private fun refreshSimInfo() {
        getView()!!.findViewById<ProgressBar>(R.id.sim_info_refresh_progressbar).visibility = View.VISIBLE
        // Timer
        object : CountDownTimer(3000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
            }
            override fun onFinish() {
                if (getView() == null) return
                getView()!!.findViewById<ProgressBar>(R.id.sim_info_refresh_progressbar).visibility = View.INVISIBLE
                MyTelephonyManager()
            }
        }.start()
    }

    /**
     * Only the refresh button is handled; clicks from any other view are ignored.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.sim_info_refesh_btn -> run { refreshSimInfo() }
        }
    }
}
