/*
 * Holds one shared long constant, the delay value for timer requests.
 */
package com.normerex.tacticalnavigation.navigation_camera.common;

public class Const {

    public static final long TIMER_REQUEST_DELAY=100;
}
