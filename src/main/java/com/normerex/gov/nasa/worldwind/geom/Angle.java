package com.normerex.gov.nasa.worldwind.geom;

/**
 * The app's WorldWind angle. The coordinate classes beside it hand the work on to the served
 * WorldWind package (gov.nasa:worldwind) and give their angles back in this form.
 */
public class Angle {
    public final double degrees;

    private Angle(double degrees) {
        this.degrees = degrees;
    }

    public static Angle fromDegrees(double degrees) {
        return new Angle(degrees);
    }
}
