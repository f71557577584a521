package com.normerex.tacticalnavigation.navigation_camera.model;

public class Enums {
    /**
     * Message kinds carried by TaskInfo between the scheduler and its observers.
     */
    public enum LiveDataMsg {
        CoordinateTypeChanged,
        AltitudeUnitChanged,
        VisibilityUnitChanged,
        /**
         * Carries a Location; the scheduler asks the weather server and answers with GetWhetherDone.
         */
        GetWeather,
        /**
         * Carries the visibility in metres as an Integer, or null when the weather is not known.
         */
        GetWhetherDone,
        GalleryUpdated
    }
}
