/*
 * Fourth and last intro page, with previous, next and skip buttons. Previous sends PreviousPage to
 * the host activity. Next and skip both send IntroFinished, because this is the last of the four
 * pages the adapter supplies. As on the other pages, the clicked button is disabled while the
 * message is sent and enabled again 200 ms later, which limits a burst of taps to one message.
 */
package com.normerex.tacticalnavigation.waypoint.intro.view_pager;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.normerex.tacticalnavigation.Application;
import com.normerex.tacticalnavigation.R;
import com.normerex.tacticalnavigation.waypoint.WayPointPrepareActivity;
import com.normerex.tacticalnavigation.waypoint.common.Enums;

public class FourthIntroFrg extends Fragment implements View.OnClickListener {

    private View rootView;
    private WayPointPrepareActivity context;

    private Button previousBtn;
    private Button nextBtn;
    private Button skipBtn;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view is built and wired once per instance; later calls reuse it, and a failed
        // inflation leaves it null so the next call retries.
        if (rootView == null) {


            try {

                rootView = inflater.inflate(R.layout.waypoint_fragment_fourth_intro, container, false);

                previousBtn = rootView.findViewById(R.id.introPreviousBtn);
                previousBtn.setOnClickListener(this);

                nextBtn = rootView.findViewById(R.id.introNextBtn);
                nextBtn.setOnClickListener(this);

                skipBtn = rootView.findViewById(R.id.introSkipBtn);
                skipBtn.setOnClickListener(this);

            } catch (Exception e) {

                Application.firebaseCrashlytics.recordException(e);

            }

        }
        // Return the View associated with provided LayoutId.
        return rootView;
    }

    @Override
    public void onAttach(@NonNull Context context) {

        super.onAttach(context);

        // Required by onClick to send messages; the cast throws for any host that is not
        // WayPointPrepareActivity.
        this.context = (WayPointPrepareActivity) context;

    }

    @Override
    public void onClick(final View view) {

        // Disabled at once so repeat taps within the 200 ms window are ignored.
        view.setEnabled(false);

        try {

            switch (view.getId()) {

                case R.id.introPreviousBtn:

                    context.scheduleTask(Enums.LiveDataMsg.PreviousPage, null);
                    break;

                case R.id.introNextBtn:

                // Next has no statement of its own and falls through to this case, so on this page
                // both buttons end the intro.
                case R.id.introSkipBtn:

                    context.scheduleTask(Enums.LiveDataMsg.IntroFinished, null);
                    break;

            }

        } catch (Exception e) {

            Application.firebaseCrashlytics.recordException(e);

        } finally {

            // Runs in finally, so the button is enabled again even when scheduleTask throws.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    view.setEnabled(true);
                }
            }, 200);;
        }

    }


}
