/*
 * Pairs a LiveDataMsg kind with an untyped payload, which may be null and which the receiver
 * casts.
 */
package com.normerex.tacticalnavigation.barometer.model;

public class TaskInfo {

    public TaskInfo(Enums.LiveDataMsg taskMsg, Object taskVar) {

        liveDataMsg = taskMsg;
        data = taskVar;
    }

    public Enums.LiveDataMsg liveDataMsg;
    public Object data;
}
