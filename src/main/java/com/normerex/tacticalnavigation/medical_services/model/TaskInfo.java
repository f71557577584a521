/*
 * Pairs a message kind with an untyped payload; it carries both queued requests and their results.
 */
package com.normerex.tacticalnavigation.medical_services.model;

public class TaskInfo {

    public Enums.LiveDataMsg liveDataMsg;
    public Object data;

    public TaskInfo(Enums.LiveDataMsg liveDataMsg,Object data){
        this.liveDataMsg = liveDataMsg;
        this.data = data;
    }
}
