/*
 * Supplies the pages of a seven-page pager, each page a fragment showing one coordinate format. A
 * new fragment instance is built each time the pager asks for a position, and position 0 or any
 * unmatched value falls through to DegMinSecsFrg.
 */
package com.normerex.tacticalnavigation.direction_cam.main;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.normerex.tacticalnavigation.direction_cam.main.dec_degs.DecDegsFrg;
import com.normerex.tacticalnavigation.direction_cam.main.dec_degs_micro.DecDegsMicroFrg;
import com.normerex.tacticalnavigation.direction_cam.main.dec_mins.DecMinsFrg;
import com.normerex.tacticalnavigation.direction_cam.main.dec_mins_secs.DecMinsSecsFrg;
import com.normerex.tacticalnavigation.direction_cam.main.deg_min_secs.DegMinSecsFrg;
import com.normerex.tacticalnavigation.direction_cam.main.mgrs.MgrsFrg;
import com.normerex.tacticalnavigation.direction_cam.main.utm.UtmFrg;

public class CoordinateAdapter extends FragmentPagerAdapter {

    public CoordinateAdapter(@NonNull FragmentManager fm) {
        super(fm);
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        Fragment frg;

        // Positions 1 to 6 each pick one fragment class, and position 0 takes the default branch,
        // so DegMinSecsFrg is the first page; for example, position 2 yields UtmFrg and position 6
        // yields MgrsFrg.
        switch (position) {
            case 1:
                frg = new DecMinsSecsFrg();
                break;
            case 2:
                frg = new UtmFrg();
                break;
            case 3:
                frg = new DecDegsFrg();
                break;
            case 4:
                frg = new DecDegsMicroFrg();
                break;
            case 5:
                frg = new DecMinsFrg();
                break;
            case 6:
                frg = new MgrsFrg();
                break;
            default:
                frg = new DegMinSecsFrg();
                break;
        }

        return frg;
    }

    @Override
    public int getCount() {
        // Must agree with the switch, since the pager requests positions 0 to 6; a larger count
        // with no new case would fill the extra pages with DegMinSecsFrg.
        return 7;
    }
}
