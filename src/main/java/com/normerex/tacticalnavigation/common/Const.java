/*
 * Holds one shared long constant, TIMER_REQUEST_DELAY, set to 100.
 */
package com.normerex.tacticalnavigation.common;

public class Const {

    public static final long TIMER_REQUEST_DELAY = 100;
}
