/*
 * Pairs a message kind with an untyped payload; requests and their Done results both travel in
 * this form.
 */
package com.normerex.tacticalnavigation.crime_index.model;

public class TaskInfo {
    public Enums.LiveDataMsg liveDataMsg;
    public Object data;
    public TaskInfo(Enums.LiveDataMsg liveDataMsg, Object data)
    {
        this.liveDataMsg=liveDataMsg;
        this.data=data;
    }
}
