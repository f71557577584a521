/*
 * Holds one shared delay value; its unit depends on the code that reads it.
 */
package com.normerex.tacticalnavigation.street_view.common;

public class Consts {
	public static final long TIMER_REQUEST_DELAY = 150;
}
