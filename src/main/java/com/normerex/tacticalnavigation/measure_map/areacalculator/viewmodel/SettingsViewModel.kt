/*
 * Reads and writes user settings through a PreferenceManager with fixed string keys, and turns
 * stored strings into enum-like types on read. Compass, pin-dot type, keep-screen-on, date format
 * and time format are also exposed as LiveData wrapped in Event. Each of these is seeded once from
 * preferences when the ViewModel is created. The location and GPS accuracy getters read keys that
 * MapFragmentViewModel writes, so they return 0.0f until a fix has been stored.
 */
package com.normerex.tacticalnavigation.measure_map.areacalculator.viewmodel

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

import com.normerex.tacticalnavigation.measure_map.areacalculator.common.Color
import com.normerex.tacticalnavigation.measure_map.areacalculator.common.CoordinateFormatType
import com.normerex.tacticalnavigation.measure_map.areacalculator.common.DateFormat
import com.normerex.tacticalnavigation.measure_map.areacalculator.common.Event
import com.normerex.tacticalnavigation.measure_map.areacalculator.common.MarkerType
import com.normerex.tacticalnavigation.measure_map.areacalculator.common.MeasurementUnitType
import com.normerex.tacticalnavigation.measure_map.areacalculator.common.TimeFormat
import com.normerex.tacticalnavigation.measure_map.areacalculator.data.preference.PreferenceManager

class SettingsViewModel(application: Application) : AndroidViewModel(application) {

  private val preferenceManager: PreferenceManager = PreferenceManager(getApplication())

  /**
   * Seeded at construction; setPreferenceMapCompass only writes the preference, so it does not
   * refresh this value.
   */
  val preferenceMapCompassLiveData: MutableLiveData<Event> =
    MutableLiveData(Event(preferenceManager.getValueForKey("user.pref.map.compass", false)))

  fun setPreferenceMapCompass(checked: Boolean) {
    preferenceManager.setValueForKey("user.pref.map.compass", checked)
  }

  /**
   * Stores the raw string as given; getPreferenceCoordinateFormatType returns it back unparsed.
   */
  fun setPreferenceCoordinateFormatType(checked: String) {
    preferenceManager.setValueForKey("user.pref.displaying.coordinates", checked)
  }

  fun setPreferenceMeasurementUnitType(checked: String) {
    preferenceManager.setValueForKey("user.pref.measure.units", checked)
  }

  /**
   * Falls back to MarkerType.DEFAULT.value when the key is unset, then parses the string; the !!
   * throws if the read still yields null.
   */
  val preferencePinDotTypeLiveData: MutableLiveData<Event> = MutableLiveData(
    Event(
      MarkerType.fromString(
        preferenceManager.getValueForKey(
          "user.pref.pin.dot",
          MarkerType.DEFAULT.value
        )!!
      )
    )
  )

  fun setPreferencePinDotType(selectedType: MarkerType) {
    preferenceManager.setValueForKey("user.pref.pin.dot", selectedType.value)
    // Assigning value directly must happen on the main thread, and observers see the new Event at
    // once. The other setters here only persist.
    preferencePinDotTypeLiveData.value = Event(selectedType)
  }

  fun setPreferencePinDotColor(selectedType: String) {
    preferenceManager.setValueForKey("user.pref.pin.dot.color", selectedType)
  }

  fun setPreferenceAreaColor(selectedType: String) {
    preferenceManager.setValueForKey("user.pref.area.color", selectedType)
  }

  val preferenceKeepScreenOnLiveData: MutableLiveData<Event> =
    MutableLiveData(Event(preferenceManager.getValueForKey("user.pref.keep.screen.on", false)))

  fun setPreferenceKeepScreenOn(checked: Boolean) {
    preferenceManager.setValueForKey("user.pref.keep.screen.on", checked)
  }

  val preferenceDateFormatLiveData: MutableLiveData<Event> = MutableLiveData(
    Event(
      DateFormat.fromString(
        preferenceManager.getValueForKey(
          "user.pref.date.format",
          DateFormat.DEFAULT.value
        )!!
      )
    )
  )

  /**
   * Persists the format's string value; preferenceDateFormatLiveData keeps the value read at
   * construction.
   */
  fun setPreferenceDateFormat(dateFormat: DateFormat) {
    preferenceManager.setValueForKey("user.pref.date.format", dateFormat.value)
  }

  val preferenceTimeFormatLiveData: MutableLiveData<Event> = MutableLiveData(
    Event(
      TimeFormat.fromString(
        preferenceManager.getValueForKey(
          "user.pref.time.format",
          TimeFormat.DEFAULT.value
        )!!
      )
    )
  )

  fun setPreferenceTimeFormat(timeFormat: TimeFormat) {
    preferenceManager.setValueForKey("user.pref.time.format", timeFormat.value)
  }

  fun getPreferenceCurrentLocationLatitude() =
    preferenceManager.getValueForKey("user.pref.current.location.latitude", 0.0f)

  fun getPreferenceCurrentLocationLongitude() =
    preferenceManager.getValueForKey("user.pref.current.location.longitude", 0.0f)

  fun getPreferenceKeepScreenOn() =
    preferenceManager.getValueForKey("user.pref.keep.screen.on", false)

  /**
   * Accuracy is stored in meters, as Location.accuracy provides it; 0.0f means none has been
   * stored.
   */
  fun getPreferenceGpsAccuracy() =
    preferenceManager.getValueForKey("user.pref.gps.accuracy", 0.0f)

  fun getPreferencePinDotType(): MarkerType =
    MarkerType.fromString(
      preferenceManager.getValueForKey(
        "user.pref.pin.dot",
        MarkerType.DEFAULT.value
      )!!
    )

  /**
   * Unlike the colour and pin-dot getters, this returns the stored string without parsing,
   * nullable as the preference layer declares it.
   */
  fun getPreferenceCoordinateFormatType(): String? =
    preferenceManager.getValueForKey(
      "user.pref.displaying.coordinates",
      CoordinateFormatType.DEFAULT.value
    )

  fun getPreferenceMeasurementUnitType(): String? =
    preferenceManager.getValueForKey(
      "user.pref.measure.units",
      MeasurementUnitType.DEFAULT.value
    )

  /**
   * Unset colour keys fall back to Color.DEFAULT.value before parsing, so pin dot and area share
   * the same default.
   */
  fun getPreferencePinDotColor(): Color =
    Color.fromString(
      preferenceManager.getValueForKey(
        "user.pref.pin.dot.color",
        Color.DEFAULT.value
      )!!
    )

  fun getPreferenceAreaColor(): Color =
    Color.fromString(
      preferenceManager.getValueForKey(
        "user.pref.area.color",
        Color.DEFAULT.value
      )!!
    )

}
