/*
 * Pairs an Enums.AppTaskName with an untyped payload; readers must cast data according to the task
 * name.
 */
package com.normerex.tacticalnavigation.model;

public class AppTaskInfo {

    public Enums.AppTaskName appTaskName;
    public Object data;

    public AppTaskInfo(Enums.AppTaskName appTaskName, Object data){
        this.appTaskName=appTaskName;
        this.data=data;
    }
}
