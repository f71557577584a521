/*
 * Holds one shared constant, the request timer delay, for the waypoint code.
 */
package com.normerex.tacticalnavigation.waypoint.common;

public class Consts {

    public static final long TIMER_REQUEST_DELAY = 150;
}
