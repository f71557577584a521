/*
 * Turns square metres into acres, square yards or square nautical miles by dividing by fixed
 * square-metre factors.
 */
package com.normerex.tacticalnavigation.measure_map.areacalculator.common

/**
 * Converts an area in square metres.
 */
object AreaConverter {
    private const val SQUARE_METERS_PER_ACRE = 4046.8564224
    private const val SQUARE_METERS_PER_SQUARE_YARD = 0.83612736
    // A nautical mile is 1852 m.
    private const val SQUARE_METERS_PER_SQUARE_NMI = 1852.0 * 1852.0

    fun squareMeterToAcre(squareMeter: Double): Double = squareMeter / SQUARE_METERS_PER_ACRE

    fun squareMeterToSquareYard(squareMeter: Double): Double = squareMeter / SQUARE_METERS_PER_SQUARE_YARD

    fun squareMeterToSquareNmi(squareMeter: Double): Double = squareMeter / SQUARE_METERS_PER_SQUARE_NMI
}
