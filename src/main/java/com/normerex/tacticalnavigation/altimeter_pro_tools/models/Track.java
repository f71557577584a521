package com.normerex.tacticalnavigation.altimeter_pro_tools.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * A recorded track: its name, elapsed time ("HH:MM:SS" and milliseconds), distance in metres, top
 * speed in m/s, lowest and highest altitude in metres, the route as a JSON array of
 * {latitude, longitude} points and the pins as a JSON array of {lat, lng, altitude, name}.
 */
@Table(name = "AltimeterProToolsTrack")
public class Track extends Model {
    @Column(name = "name")
    public String name;

    @Column(name = "timeElapsed")
    public String timeElapsed;

    @Column(name = "elapsedTimeInMilliSeconds")
    public long elapsedTimeInMilliSeconds;

    @Column(name = "distanceInMeters")
    public double distanceInMeters;

    @Column(name = "maxSpeed")
    public double maxSpeed;

    @Column(name = "minAltitude")
    public double minAltitude;

    @Column(name = "maxAltitude")
    public double maxAltitude;

    @Column(name = "arrPoints")
    public String arrPoints;

    @Column(name = "arrPins")
    public String arrPins;

    public Track() {
        super();
    }
}
