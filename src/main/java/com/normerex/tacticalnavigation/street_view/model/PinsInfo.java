/*
 * Groups a named, dated list of dropped pins with an address.
 */
package com.normerex.tacticalnavigation.street_view.model;

import java.util.ArrayList;

public class PinsInfo {

    public String name;
    public String address;
    public long date;
    public ArrayList<PinInfo> dropPins = new ArrayList<>();
}
