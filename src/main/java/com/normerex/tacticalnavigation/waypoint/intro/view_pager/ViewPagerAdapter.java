/*
 * Supplies the four intro pages to the pager in IntroFrg, creating a new page fragment for each
 * position it is asked for.
 */
package com.normerex.tacticalnavigation.waypoint.intro.view_pager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public class ViewPagerAdapter extends FragmentPagerAdapter {


    public ViewPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        return 4;
    }

    @Override
    public Fragment getItem(int position) {

        switch (position) {

            case 1:

                return new SecondIntroFrg();



            case 2:

                return new ThirdIntroFrg();

            case 3:

                return new FourthIntroFrg();
        }

        // Position 0, and any position outside 1 to 3, yields the first page.
        return new FirstIntroFrg();
    }


}
