/*
 * Wraps one private preferences file with get and set overloads picked by the value's type; each
 * setter opens its own editor and applies immediately.
 */
package com.normerex.tacticalnavigation.measure_map.areacalculator.data.preference

import android.content.Context
import android.content.SharedPreferences

/**
 * The user's measure settings, one SharedPreferences value a key.
 */
class PreferenceManager(context: Context) {

  /**
   * Fixed file name, so every instance reads and writes the same settings.
   */
  private val preferences: SharedPreferences =
    context.getSharedPreferences("measure_map_preferences", Context.MODE_PRIVATE)

  fun getValueForKey(key: String, defaultValue: String): String? = preferences.getString(key, defaultValue)

  /**
   * Reading a key through an overload of a different type than it was stored with makes
   * SharedPreferences throw ClassCastException.
   */
  fun getValueForKey(key: String, defaultValue: Boolean): Boolean = preferences.getBoolean(key, defaultValue)

  fun getValueForKey(key: String, defaultValue: Float): Float = preferences.getFloat(key, defaultValue)

  fun getValueForKey(key: String, defaultValue: Int): Int = preferences.getInt(key, defaultValue)

  fun setValueForKey(key: String, value: String) = preferences.edit().putString(key, value).apply()

  fun setValueForKey(key: String, value: Boolean) = preferences.edit().putBoolean(key, value).apply()

  fun setValueForKey(key: String, value: Float) = preferences.edit().putFloat(key, value).apply()

  fun setValueForKey(key: String, value: Int) = preferences.edit().putInt(key, value).apply()
}
