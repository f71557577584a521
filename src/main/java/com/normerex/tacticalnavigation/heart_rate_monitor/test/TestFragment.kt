package com.normerex.tacticalnavigation.heart_rate_monitor.test

/**
 * Multiplies each band width in TestViewModel's cursor math. For example, 60–102 divides by 2 × 21
 * = 42.
 */
const val CURSOR_INDEX = 2
