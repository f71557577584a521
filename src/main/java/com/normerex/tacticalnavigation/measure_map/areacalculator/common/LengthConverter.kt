/*
 * Divides metres by fixed factors, widening any Number to Double first; e.g. 1609.344 m gives 1
 * mile.
 */
package com.normerex.tacticalnavigation.measure_map.areacalculator.common

/**
 * Converts a length in metres.
 */
object LengthConverter {
    private const val METERS_PER_FOOT = 0.3048
    private const val METERS_PER_MILE = 1609.344

    fun meterToFeet(meter: Number): Double = meter.toDouble() / METERS_PER_FOOT

    fun meterToMile(meter: Number): Double = meter.toDouble() / METERS_PER_MILE
}
