/*
 * Lists the message kinds that TaskInfo values carry between components.
 */
package com.normerex.tacticalnavigation.direction_cam.model;

public class Enums {
    public enum LiveDataMsg {
        UpdateCoordinates,
        Share,
        SMS,
        GalleryUpdated,
        Undefined;
    }
}
