/*
 * Supplies the two pages of the map's view pager. Position 1 gets GPSInfoFrg and every other
 * position gets CoordinatesFrg, with a title to match each page.
 */
package com.normerex.tacticalnavigation.net_cell.gps.map.view_pager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public class FragmentAdapter extends FragmentPagerAdapter {
    public FragmentAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 1:
                return new GPSInfoFrg();
        }

        return new CoordinatesFrg();
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 1:
                return "GPS Info";
        }

        return "Coordinates";
    }
}
