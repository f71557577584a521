/*
 * A task that TaskScheduler queues and publishes to observers: the message kind plus a payload of
 * any type.
 */
package com.normerex.tacticalnavigation.gps_test_data.model;

import com.normerex.tacticalnavigation.gps_test_data.common.Enums;

public class TaskInfo {
    public Enums.LiveDataMsg liveDataMsg;
    public Object data;

    public TaskInfo(Enums.LiveDataMsg liveDataMsg, Object data) {
        this.liveDataMsg = liveDataMsg;
        this.data = data;
    }
}
