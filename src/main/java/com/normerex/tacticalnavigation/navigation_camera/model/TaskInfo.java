/*
 * Pairs a LiveDataMsg with its payload, e.g. a Location for GetWeather; TaskScheduler queues and
 * relays these.
 */
package com.normerex.tacticalnavigation.navigation_camera.model;

public class TaskInfo {
    public Enums.LiveDataMsg liveDataMsg;
    public Object data;

    public TaskInfo(Enums.LiveDataMsg liveDataMsg, Object data) {
        this.liveDataMsg = liveDataMsg;
        this.data = data;
    }
}
