package com.normerex.tacticalnavigation.direction_compass.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * One saved pin, stored by ActiveAndroid: its name, street address, position in degrees and the
 * time it was saved in milliseconds since the epoch.
 */
@Table(name = "PinInfo")
public class PinInfo extends Model {
    @Column(name = "name")
    public String name;

    @Column(name = "address")
    public String address;

    @Column(name = "lat")
    public double lat;

    @Column(name = "lng")
    public double lng;

    @Column(name = "date")
    public long date;

    public PinInfo() {
        super();
    }
}
