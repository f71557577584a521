/*
 * Shared constants: a timer delay value and three fixed status strings whose text equals their
 * names.
 */
package com.normerex.tacticalnavigation.barometer.common;

public class Consts {
	
	public static final long  TIMER_REQUEST_DELAY = 150;
	
	public static final String unknown        ="unknown";
	public static final String no_connection   ="no_connection";
	public static final String no_result   ="no_result";
}
