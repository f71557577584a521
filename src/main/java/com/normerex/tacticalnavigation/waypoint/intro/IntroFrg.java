/*
 * Hosts the four-page intro pager and turns page messages from the host activity into page moves.
 * onAttach stores the host as WayPointPrepareActivity. onCreateView builds the pager and its
 * adapter once. onResume subscribes taskInfoObserver to the activity's TaskInfo LiveData, so each
 * NextPage or PreviousPage message shifts the pager by one page. onResume relies on the host
 * field, which is safe because the fragment lifecycle always runs onAttach before onResume.
 */
package com.normerex.tacticalnavigation.waypoint.intro;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.viewpager.widget.ViewPager;

import com.normerex.tacticalnavigation.Application;
import com.normerex.tacticalnavigation.R;
import com.normerex.tacticalnavigation.waypoint.WayPointPrepareActivity;
import com.normerex.tacticalnavigation.waypoint.intro.view_pager.ViewPagerAdapter;
import com.normerex.tacticalnavigation.waypoint.model.TaskInfo;

public class IntroFrg extends Fragment {

    private View rootView;
    /**
     * Host activity, set in onAttach; onResume uses it to get the LiveData to observe.
     */
    private WayPointPrepareActivity context;
    private ViewPager viewPager;
    private ViewPagerAdapter adapter;
    /**
     * Stays null until the first onResume; once it is non-null, the observer is already registered
     * and is not added again.
     */
    private LiveData<TaskInfo> taskInfoChanged;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view is inflated once per fragment instance, and later calls return the same view.
        // If inflation throws, rootView stays null, null is returned, and the next call tries
        // again.
        if (rootView == null) {


            try {

                rootView = inflater.inflate(R.layout.waypoint_fragment_intro, container, false);

                viewPager = rootView.findViewById(R.id.introViewPager);
                // Pages are added through this fragment's child FragmentManager, so they are
                // owned by and restored with this fragment.
                adapter = new ViewPagerAdapter(getChildFragmentManager());
                viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageSelected(int position) {

                    }

                    @Override
                    public void onPageScrolled(int arg0, float arg1, int arg2) {

                    }

                    @Override
                    public void onPageScrollStateChanged(int arg0) {

                    }
                });
                viewPager.setAdapter(adapter);

            } catch (Exception e) {

                Application.firebaseCrashlytics.recordException(e);
            }

        }
        // Return the View associated with provided LayoutId.
        return rootView;
    }


    /**
     * Built when the fragment is constructed, so the one instance passed to observe in onResume is
     * the one LiveData keeps.
     */
    Observer<TaskInfo> taskInfoObserver = new Observer<TaskInfo>() {

        @Override
        public void onChanged(@Nullable final TaskInfo taskInfo) {

            try {

                // Only NextPage and PreviousPage move the pager; any other message is ignored
                // here. Any exception thrown inside this block is recorded instead of being
                // propagated.
                switch (taskInfo.liveDataMsg) {

                    case NextPage:

                        // FOCUS_RIGHT asks the pager to move one page forward, for example from
                        // page 0 to page 1; FOCUS_LEFT below moves one page back.
                        viewPager.arrowScroll(View.FOCUS_RIGHT);
                        break;

                    case PreviousPage:

                        viewPager.arrowScroll(View.FOCUS_LEFT);
                        break;
                }

            } catch (Exception e) {

                Application.firebaseCrashlytics.recordException(e);
            }
        }


    };

    @Override
    public void onResume() {

        super.onResume();

        // The null check means the observer is registered only once per instance. Because this
        // fragment is the lifecycle owner, delivery follows this fragment's lifecycle and the
        // observer is removed when the fragment is destroyed.
        if (taskInfoChanged == null) {

            taskInfoChanged = context.getTaskInfoForObserve();
            taskInfoChanged.observe(this, taskInfoObserver);

        }

    }


    @Override
    public void onAttach(@NonNull Context context) {

        super.onAttach(context);
        // Throws ClassCastException for any other host type, so this fragment can only live in
        // WayPointPrepareActivity.
        this.context = (WayPointPrepareActivity) context;
    }

}
