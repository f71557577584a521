/*
 * Message kinds as bare enum constants, with no values or behaviour attached.
 */
package com.normerex.tacticalnavigation.net_cell.gps.common;

public class Enums {
    public enum LiveDataMsg {
        Save, LocationService, UpdateSatelDialogSatelInfo, UpdateSatelDialogDopInfo, UpdateSatelDialogDeclinAccurInfo, PermissionGranted, GPSDisabled,
        UpdateLocationInfo, GetWhether, GetWhetherDone,
        Copy, PrepareShare, Share, ShowToastMsg, Undefined
    }
}
