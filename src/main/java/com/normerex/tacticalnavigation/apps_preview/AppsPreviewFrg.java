/*
 * Shows a swipeable preview of two or three screenshots for one of sixteen apps chosen by index,
 * with a title, page-indicator dots, a close button and an annual-subscription button. The host
 * calls setPreviewAppPosition before the view is built. onCreateView then picks the image set and
 * title from that index, hands the images to an inner PagerAdapter, and keeps the dots in step
 * with the selected page. Both buttons go back through the host PrepareActivity, and the subscribe
 * button also asks the host's shared utility to show the billing dialog.
 */
package com.normerex.tacticalnavigation.apps_preview;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.normerex.tacticalnavigation.Application;
import com.normerex.tacticalnavigation.PrepareActivity;
import com.normerex.tacticalnavigation.R;

public class AppsPreviewFrg extends Fragment {

    private View rootView;
    /**
     * Host activity, set by the cast in onAttach; the pager adapter also uses it to build its
     * ImageViews.
     */
    private PrepareActivity context;
    private TextView titleTxt;
    private ViewPager pager;
    private View dot1, dot2, dot3;
    private ImageView subscribeAnnuallyLyt, btnClose;

    /**
     * Index of the app to preview, from 0 to 15. It defaults to the first app and is read only
     * when the view is created.
     */
    private int appPosition = 0;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The cast requires the hosting activity to be a PrepareActivity; any other host throws
        // ClassCastException here.
        this.context = (PrepareActivity) context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.app_preview_layout, container, false);

        titleTxt = rootView.findViewById(R.id.appPreviewTitleTxt);
        subscribeAnnuallyLyt = rootView.findViewById(R.id.appPreviewBillingSubscribeAnnually);

        dot1 = rootView.findViewById(R.id.dot1);
        dot2 = rootView.findViewById(R.id.dot2);
        dot3 = rootView.findViewById(R.id.dot3);

        // Each branch picks the screenshots and the title for one index. Indices 9 to 13 have two
        // images and hide the third dot, and 14 and 15 have three and show it again. Indices 0 to
        // 8 have three and leave the third dot as the layout sets it.
        int[] arrImgs = null;
        if (appPosition == 0) {
            arrImgs = new int[]{
                    R.drawable.direction_cam_preview_1,
                    R.drawable.direction_cam_preview_2,
                    R.drawable.direction_cam_preview_3
            };
            titleTxt.setText("Direction Cam");
        } else if (appPosition == 1) {
            arrImgs = new int[]{
                    R.drawable.way_points_preview_1,
                    R.drawable.way_points_preview_2,
                    R.drawable.way_points_preview_3
            };
            titleTxt.setText("WayPoint Nav");
        } else if (appPosition == 2) {
            arrImgs = new int[]{
                    R.drawable.gps_data_preview_1,
                    R.drawable.gps_data_preview_2,
                    R.drawable.gps_data_preview_3
            };
            titleTxt.setText("Gps Test Data");
        } else if (appPosition == 3) {
            arrImgs = new int[]{
                    R.drawable.geo_camera_preview_1,
                    R.drawable.geo_camera_preview_2,
                    R.drawable.geo_camera_preview_3
            };
            titleTxt.setText("Geo Camera .Levels");
        } else if (appPosition == 4) {
            arrImgs = new int[]{
                    R.drawable.net_cell_preview_1,
                    R.drawable.net_cell_preview_2,
                    R.drawable.net_cell_preview_3
            };
            titleTxt.setText("Net.Cell World Map");
        } else if (appPosition == 5) {
            arrImgs = new int[]{
                    R.drawable.tactical_nav_preview_1,
                    R.drawable.tactical_nav_preview_2,
                    R.drawable.tactical_nav_preview_3
            };
            titleTxt.setText("Tactical Nav.,MGRS");
        } else if (appPosition == 6) {
            arrImgs = new int[]{
                    R.drawable.barometer_preview_1,
                    R.drawable.barometer_preview_2,
                    R.drawable.barometer_preview_3
            };
            titleTxt.setText("Barometer, Altimeter");
        } else if (appPosition == 7) {
            arrImgs = new int[]{
                    R.drawable.direction_compass_preview_1,
                    R.drawable.direction_compass_preview_2,
                    R.drawable.direction_compass_preview_3
            };
            titleTxt.setText("Direction Compass");
        } else if (appPosition == 8) {
            arrImgs = new int[]{
                    R.drawable.measure_map_preview_1,
                    R.drawable.measure_map_preview_2,
                    R.drawable.measure_map_preview_3
            };
            titleTxt.setText("Measure Map");
        } else if (appPosition == 9) {
            dot3.setVisibility(View.GONE);
            arrImgs = new int[]{
                    R.drawable.navigation_camera_preview_1,
                    R.drawable.navigation_camera_preview_2
            };
            titleTxt.setText("Navigation Camera");
        } else if (appPosition == 10) {
            dot3.setVisibility(View.GONE);
            arrImgs = new int[]{
                    R.drawable.heart_rate_monitor_preview_1,
                    R.drawable.heart_rate_monitor_preview_2
            };
            titleTxt.setText("Heart Rate Monitor");
        } else if (appPosition == 11) {
            dot3.setVisibility(View.GONE);
            arrImgs = new int[]{
                    R.drawable.medical_services_preview_1,
                    R.drawable.medical_services_preview_2
            };
            titleTxt.setText("Medical Services. World Map");
        } else if (appPosition == 12) {
            dot3.setVisibility(View.GONE);
            arrImgs = new int[]{
                    R.drawable.crime_index_live_map_preview_1,
                    R.drawable.crime_index_live_map_preview_2
            };
            titleTxt.setText("Crime Index Live Map");
        } else if (appPosition == 13) {
            dot3.setVisibility(View.GONE);
            arrImgs = new int[]{
                    R.drawable.binoculars_preview_1,
                    R.drawable.binoculars_preview_2
            };
            titleTxt.setText("Binoculars x15");
        } else if (appPosition == 14) {
            dot3.setVisibility(View.VISIBLE);
            arrImgs = new int[]{
                    R.drawable.street_view_preview_1,
                    R.drawable.street_view_preview_2,
                    R.drawable.street_view_preview_3
            };
            titleTxt.setText("Street View Dual Map");
        } else if (appPosition == 15) {
            dot3.setVisibility(View.VISIBLE);
            arrImgs = new int[]{
                    R.drawable.altimeter_pro_tools_preview_1,
                    R.drawable.altimeter_pro_tools_preview_2,
                    R.drawable.altimeter_pro_tools_preview_3
            };
            titleTxt.setText("Altimeter Pro Tools");
        }

        pager = rootView.findViewById(R.id.appPreviewViewPager);
        btnClose = rootView.findViewById(R.id.appPreviewClose);

        // The adapter's page count is the array length, so the pager shows either two or three
        // pages.
        pager.setAdapter(new AdPagerAdapter(arrImgs));
        // With padding clipping off and 40 dp side padding, the neighbouring pages show at the
        // edges, with a 12 dp gap between pages. At 480 dpi that is 120 px of padding and a 36 px
        // gap.
        pager.setClipToPadding(false);
        pager.setPadding(dpToPx(40), 0, dpToPx(40), 0);
        pager.setPageMargin(dpToPx(12));

        // The pager opens on page 0 and the listener fires only on later selections, so the first
        // dot is marked by hand here.
        dot1.setSelected(true);

        // Leaves the preview first, then opens the billing dialog through the host's shared
        // utility.
        subscribeAnnuallyLyt.setOnClickListener((v) -> {
            context.onBackPressed();
            context.commonUtility.prepareToShowBillingDlg();
        });

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                context.onBackPressed();
            }
        });

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                // Exactly one dot is selected for positions 0 to 2. With two images, position 2
                // never occurs, so the hidden third dot is never selected.
                dot1.setSelected(position == 0);
                dot2.setSelected(position == 1);
                dot3.setSelected(position == 2);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        return rootView;
    }

    public int dpToPx(float dp) {
        // Converts dp to pixels by the ratio densityDpi / 160 and truncates toward zero. At 320
        // dpi, 40 dp gives 80 px; at 420 dpi, 12 dp gives 31.5, which the cast turns into 31.
        return (int) (dp * (getResources().getDisplayMetrics().densityDpi / 160f));
    }

    /**
     * Only stores the index. It changes what is shown only if called before onCreateView runs,
     * because the view reads appPosition once.
     */
    public void setPreviewAppPosition(int appPosition) {

        try {

            this.appPosition = appPosition;

        } catch (Exception e) {

            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Supplies one ImageView per drawable id and uses the view itself as the page key.
     */
    private class AdPagerAdapter extends PagerAdapter {

        private int[] arrImgs;

        public AdPagerAdapter(int[] arrImgs) {
            this.arrImgs = arrImgs;
        }

        @Override
        public int getCount() {
            return arrImgs.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The check matches because instantiateItem returns the page's own view as its key
            // object.
            return (view == object);
        }

        @NonNull
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each call adds a new view to the container, and destroyItem removes it again when
            // the pager drops that page.
            ImageView imageView = new ImageView(context);
            imageView.setImageResource(arrImgs[position]);
            container.addView(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object obj) {
            View view = (View) obj;
            container.removeView(view);
        }
    }
}
