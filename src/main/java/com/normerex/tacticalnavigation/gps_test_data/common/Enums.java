/*
 * Declares LiveDataMsg, a fixed set of named message kinds covering saving, location and satellite
 * updates, permission and GPS state, copy and share steps, toast display, and a final Undefined
 * constant.
 */
package com.normerex.tacticalnavigation.gps_test_data.common;

public class Enums {

    public enum LiveDataMsg {
        Save,
        /**
         * Reference location service
         */
        LocationService,
        /**
         * Send data update to dialog satellite
         */
        UpdateSatelDialogSatelInfo,
        UpdateSatelDialogDopInfo,
        UpdateSatelDialogDeclinAccurInfo,
        PermissionGranted,
        GPSDisabled,
        UpdateLocationInfo,
        GetWhether,
        GetWhetherDone,
        Copy,
        PrepareShare,
        Share,
        ShowToastMsg,
        Undefined
    }
}
