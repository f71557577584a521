package com.normerex.tacticalnavigation.barometer.model;

public class Enums {
	/**
	 * Message kinds passed through the activity's scheduleTask. GetWeather and GetAirportWeather
	 * are requests that the TaskScheduler answers with GetWhetherDone and GetAirportWeatherDone;
	 * the others reach the observers as they are.
	 */
	public enum LiveDataMsg {
		CoordinateSelected,
		ShowToastMsg,
		UpdateScreenStatus,
		Share,
		SMS,
		UpdateUnits,
		UpdatePressureUnit,
		GetAirportWeather,
		GetAirportWeatherDone,
		GetWeather,
		GetWhetherDone
	}
}
