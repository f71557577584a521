/*
 * Supplies the two pager pages: position 0 is a new CoordinatesFrg titled Coordinates, and
 * position 1 is a new GPSInfoFrg titled GPS Info.
 */
package com.normerex.tacticalnavigation.gps_test_data.map.view_pager;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public class FragmentAdapter extends FragmentPagerAdapter {

    public FragmentAdapter(@NonNull FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment;
        switch (position) {
            case 0:
                fragment = new CoordinatesFrg();
                break;
            case 1:
                fragment = new GPSInfoFrg();
                break;
            // Any position other than 0 or 1 falls back to the coordinates page, matching the
            // title fallback in getPageTitle.
            default:
                fragment = new CoordinatesFrg();
                break;
        }
        return fragment;
    }

    @Override
    public int getCount() {
        // Must agree with the cases handled in getItem and getPageTitle.
        return 2;
    }

    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
                return "Coordinates";
            case 1:
                return "GPS Info";
            default:
                return "Coordinates";
        }
    }
}
