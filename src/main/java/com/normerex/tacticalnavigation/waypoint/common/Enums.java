/*
 * Names the kinds of request passed to the activity's scheduleTask; the dialogs in CommonUtility
 * send PinCurrentLocation, PinUseMap, SetLongClickPin and EnableGps.
 */
package com.normerex.tacticalnavigation.waypoint.common;

public class Enums
{
    public enum LiveDataMsg
    {
        ShowToastMsg,
        Share,
        AddMark,
        PinCurrentLocation,
        PinUseMap,
        SetLongClickPin,
        UpdateUnits,
        UpdatePinColor,
        UpdateLocationFormat,
        UpdateWayPoints,
        NavigatePin,
        NavigateRadioBtn,
        EditDelete,
        Rename,
        UpdatePinLocation,
        UpdateScreenTimeOut,
        IntroFinished,
        NextPage,
        PreviousPage,
        ShowInterstitialAd,
        EnableGps,
        GoToMyLocation,
        AdsRemoved,
        Undefined
    }
}
