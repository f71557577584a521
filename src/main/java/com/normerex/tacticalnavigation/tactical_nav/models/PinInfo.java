package com.normerex.tacticalnavigation.tactical_nav.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * A pin dropped on the tactical map: its name, the address found for it, when it was dropped
 * (epoch milliseconds) and where.
 */
@Table(name = "TacticalNavPinInfo")
public class PinInfo extends Model {
    @Column(name = "name")
    public String name;

    @Column(name = "address")
    public String address;

    @Column(name = "date")
    public long date;

    @Column(name = "lat")
    public double lat;

    @Column(name = "lng")
    public double lng;

    public PinInfo() {
        super();
    }
}
