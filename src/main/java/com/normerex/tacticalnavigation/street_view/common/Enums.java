/*
 * Lists the message kinds that scheduleTask takes; here RenameDone is sent with the renamed
 * PinsInfo after the library list has been saved.
 */
package com.normerex.tacticalnavigation.street_view.common;

public class Enums {
	public enum LiveDataMsg {
		ShowToastMsg,
		GetWeather,
		GetWeatherGPSInfoDone,
		GetWeatherCrossPointDone,
		GetWeatherDroppedPinDone,
		GetWeatherYourLocationDone,
		Share,
		SMS,
		UpdateUnits,
		TellFriend,
		GetAddress,
		GetAddressDualMapDone,
		GetAddressCrossPointDone,
		GetAddressYourLocationDone,
		GetAddressDroppedPinDone,
		GetAltitude,
		GetAltitudeCrossPointDone,
		GetAltitudeDroppedPinDone,
		RemovePinsFromMap,
		Delete,
		Rename,
		RenameDone,
		PrepareNavigate,
		Navigate,
		Undefined
	}
}
