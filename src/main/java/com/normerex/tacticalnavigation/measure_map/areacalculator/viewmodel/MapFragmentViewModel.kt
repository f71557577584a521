/*
 * Holds map-screen state. It writes the latest GPS fix into preferences and reads the unit,
 * compass and map-type settings back. It also keeps the selected measuring tab as observable
 * LiveData. All persistence goes through one PreferenceManager built from the application context.
 * The location keys it writes are the same ones SettingsViewModel reads back.
 */
package com.normerex.tacticalnavigation.measure_map.areacalculator.viewmodel

import android.app.Application
import android.location.Location

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

import com.normerex.tacticalnavigation.measure_map.areacalculator.common.MeasurementUnitType
import com.normerex.tacticalnavigation.measure_map.areacalculator.data.preference.PreferenceManager

class MapFragmentViewModel(application: Application) : AndroidViewModel(application) {

  private val preferenceManager: PreferenceManager = PreferenceManager(getApplication())

  val currentSelectedTab: MutableLiveData<SelectedTab> =
    MutableLiveData(SelectedTab.DEFAULT)

  /**
   * Coordinates are narrowed from Double to Float, which keeps about seven significant digits, so
   * 48.123456789 is stored as roughly 48.12346.
   */
  fun setCurrentLocation(location: Location) {
    preferenceManager.setValueForKey("user.pref.current.location.latitude", location.latitude.toFloat())
    preferenceManager.setValueForKey("user.pref.current.location.longitude", location.longitude.toFloat())
    preferenceManager.setValueForKey("user.pref.gps.accuracy", location.accuracy)
  }

  /**
   * The !! throws if the preference layer yields null despite the non-null default.
   */
  fun getPreferenceMeasurementUnitType() = MeasurementUnitType.fromString(
    preferenceManager.getValueForKey("user.pref.measure.units", MeasurementUnitType.DEFAULT.value)!!
  )

  fun getPreferenceMapCompass() = preferenceManager.getValueForKey("user.pref.map.compass", false)

  enum class SelectedTab {
    AREA,
    DISTANCE,
    NOTHING;

    fun nothingSelected() = this == NOTHING

    fun isArea() = this == AREA

    fun isDistance() = this == DISTANCE

    companion object {
      val DEFAULT = NOTHING
    }
  }

  /**
   * postValue may be called from any thread; observers get the value later on the main thread, and
   * only the last of several quick posts is delivered.
   */
  fun setCurrentSelectedTab(selectedTab: SelectedTab) = currentSelectedTab.postValue(selectedTab)

  /**
   * The popup position is stored as the map type, and reading it falls back to 0.
   */
  var mapType: Int
    get() = preferenceManager.getValueForKey("user.pref.map.type", 0)
    set(popUpPos) = preferenceManager.setValueForKey("user.pref.map.type", popUpPos)

}
