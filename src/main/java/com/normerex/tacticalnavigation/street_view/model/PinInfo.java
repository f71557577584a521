/*
 * Holds one dropped pin's coordinates and address as plain public fields.
 */
package com.normerex.tacticalnavigation.street_view.model;

public class PinInfo {

    public double lat;
    public double lng;
    public String address;
}
