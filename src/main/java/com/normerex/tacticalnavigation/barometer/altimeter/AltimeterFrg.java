/*
 * Shows the device's current altitude and its horizontal and vertical accuracy, in metres or feet.
 * A LocationProvider listener receives each fix, swaps the waiting layout for the info layout,
 * caches the fix and draws it through updateAltitude. The host activity supplies the unit setting
 * and a LiveData of TaskInfo; an UpdateUnits message redraws the cached fix so a unit change shows
 * without waiting for a new fix. The provider is started in onResume and stopped in onPause and
 * onStop, and the view tree is inflated once and reused.
 */
package com.normerex.tacticalnavigation.barometer.altimeter;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.normerex.tacticalnavigation.Application;
import com.normerex.tacticalnavigation.R;
import com.normerex.tacticalnavigation.barometer.BarometerPrepareActivity;
import com.normerex.tacticalnavigation.barometer.LocationProvider;
import com.normerex.tacticalnavigation.barometer.model.TaskInfo;

public class AltimeterFrg extends Fragment
{
    /**
     * Set by the cast in onAttach, so the host must be a BarometerPrepareActivity; if the cast
     * throws, the exception is only recorded and this stays null.
     */
    private BarometerPrepareActivity context;
    
    private View rootView;
    private TextView altitudeTxt;
    private TextView unitTxt;
    private LinearLayout horAccLyt;
    private LinearLayout verAccLyt;
    private TextView horAccTxt;
    private TextView horAccValue;
    private TextView verAccTxt;
    private TextView verAccValue;
    private LinearLayout infoLyt;
    private LinearLayout waitLyt;
    
    private LocationProvider locationProvider;
    /**
     * Most recent fix, kept so the task observer can redraw it in another unit; null until the
     * first location update.
     */
    private Location savedLocation;
    
    /**
     * Non-null once observation is registered, which makes it the guard that keeps onResume from
     * registering the observer a second time.
     */
    private LiveData<TaskInfo> taskInfoChanged;
    
    @Override
    public void onAttach(Context context)
    {
        try
        {
            super.onAttach(context);
            this.context = (BarometerPrepareActivity) context;
        }
        catch (Exception e)
        {
            Application.firebaseCrashlytics.recordException(e);
        }
    }
    
    @Override
    public void onResume()
    {
        try
        {
            super.onResume();
            
            // The observer is registered once per fragment instance and is bound to the fragment's
            // lifecycle.
            if (taskInfoChanged == null)
            {
                // The LiveData comes from the host activity and carries TaskInfo messages such as
                // unit changes.
                taskInfoChanged = context.getTaskInfoForObserve();
                taskInfoChanged.observe(this, taskInfoObserver);
            }
            
            // The provider and its listener are built on the first resume only; later resumes
            // restart the same instance.
            if (locationProvider == null)
            {
                locationProvider = new LocationProvider(context);
                LocationProvider.LocationProviderListener locationProviderListener = getLocationProviderListener();
                locationProvider.setListener(locationProviderListener);
            }
            locationProvider.start();
        }
        catch (Exception e)
        {
            Application.firebaseCrashlytics.recordException(e);
        }
    }
    
    @Override
    public void onPause()
    {
        try
        {
            super.onPause();
            // The provider object is kept after stopping, so the next onResume calls start on the
            // same instance.
            locationProvider.stop();
        }
        catch (Exception e)
        {
            Application.firebaseCrashlytics.recordException(e);
        }
    }
    
    @Override
    public void onStop()
    {
        try
        {
            super.onStop();
            locationProvider.stop();
        }
        catch (Exception e)
        {
            Application.firebaseCrashlytics.recordException(e);
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The inflated tree and the view fields are cached, so a recreated view gets the same tree
        // back; if inflation throws, rootView stays null and null is returned.
        if (rootView == null)
        {
            try
            {
                rootView = inflater.inflate(R.layout.barometer_fragment_altimeter, container, false);
                altitudeTxt = rootView.findViewById(R.id.altimeterAltitude);
                unitTxt = rootView.findViewById(R.id.altimeterUnit);
                horAccLyt = rootView.findViewById(R.id.altimeterHorAccLyt);
                verAccLyt = rootView.findViewById(R.id.altimeterVerAccLyt);
                horAccTxt = rootView.findViewById(R.id.altimeterHorAccTxt);
                horAccValue = rootView.findViewById(R.id.altimeterHorAccValue);
                verAccTxt = rootView.findViewById(R.id.altimeterVerAccTxt);
                verAccValue = rootView.findViewById(R.id.altimeterVerAccValue);
                infoLyt = rootView.findViewById(R.id.altimeterInfoLyt);
                waitLyt = rootView.findViewById(R.id.altimeterWaitLyt);
            }
            catch (Exception e)
            {
                Application.firebaseCrashlytics.recordException(e);
            }
        }
        
        return rootView;
    }
    
    private LocationProvider.LocationProviderListener getLocationProviderListener()
    {
        return new LocationProvider.LocationProviderListener()
        {
            @Override
            public void onUpdateLocation(Location location)
            {
                try
                {
                    // On the first fix the info panel replaces the wait panel; the checks skip
                    // setVisibility when the state is already correct.
                    if (infoLyt.getVisibility() != View.VISIBLE)
                        infoLyt.setVisibility(View.VISIBLE);
                    if (waitLyt.getVisibility() != View.INVISIBLE)
                        waitLyt.setVisibility(View.INVISIBLE);
                    
                    // Cached before drawing so a later UpdateUnits message can redraw this fix.
                    savedLocation = location;
                    
                    updateAltitude(location);
                }
                catch (Exception e)
                {
                    Application.firebaseCrashlytics.recordException(e);
                }
            }
        };
    }
    
    private void updateAltitude(Location location)
    {
        try
        {
            // Location reports altitude and both accuracies in metres.
            double altitude = location.getAltitude();
            double horAcc = location.getAccuracy();
            double verAcc;
            // -9999 marks vertical accuracy as unavailable on older API levels
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                verAcc = (double) location.getVerticalAccuracyMeters();
            else
                verAcc = -9999;
            
            String unit;
            // The int casts below truncate toward zero, so 123.9 m is shown as 123.
            int value = 0;
            int horAccValue = 0;
            int verAccValue = 0;
            // Metric is chosen only when the configured unit equals the metric resource string;
            // any other value falls through to feet.
            if (context.configSettings.getUnit().equals(context.getResources().getString(R.string.barometer_metric)))
            {
                value = (int) altitude;
                horAccValue = (int) horAcc;
                verAccValue = (int) verAcc;
                unit = "METER";
            }
            else
            {
                // metres to feet
                altitude = altitude * 3.28084;
                // For example, 100 m becomes 328.084 and is shown as 328 FEET.
                value = (int) altitude;
                horAccValue = (int) (horAcc * 3.28084);
                verAccValue = (int) (verAcc * 3.28084);
                unit = "FEET";
            }
            
            altitudeTxt.setText(value + "");
            unitTxt.setText(unit);
    
            // The sentinel is assigned directly, so this exact comparison detects the pre-O
            // branch; in that case only a single combined accuracy row is shown.
            if(verAcc == -9999)
            {
                verAccLyt.setVisibility(View.GONE);
                horAccTxt.setText("Accuracy");
                SpannableString spannableText = new SpannableString("+- " + horAccValue + " " + unit);
                // The span shrinks the last five characters to 0.8 size: for "+- 5 METER" that is
                // "METER", and for "+- 16 FEET" it is " FEET".
                spannableText.setSpan(new RelativeSizeSpan(0.8f), spannableText.length()-5, spannableText.length(), 0);
                this.horAccValue.setText(spannableText);
            }
            else
            {
                // Set back to visible because an earlier update may have hidden this row.
                verAccLyt.setVisibility(View.VISIBLE);
                horAccTxt.setText("Horizontal accuracy");
                SpannableString spannableText = new SpannableString("+- " + horAccValue + " " + unit);
                spannableText.setSpan(new RelativeSizeSpan(0.8f), spannableText.length()-5, spannableText.length(), 0);
                this.horAccValue.setText(spannableText);
                verAccTxt.setText("Vertical accuracy");
                SpannableString verSpannableText = new SpannableString("+- " + verAccValue + " " + unit);
                verSpannableText.setSpan(new RelativeSizeSpan(0.8f), verSpannableText.length()-5, verSpannableText.length(), 0);
                this.verAccValue.setText(verSpannableText);
            }
        }
        catch (Exception e)
        {
            Application.firebaseCrashlytics.recordException(e);
        }
    }
    
    /**
     * Registered in onResume against this fragment's lifecycle, so it receives messages only while
     * the fragment is started.
     */
    Observer taskInfoObserver = new Observer<TaskInfo>()
    {
        @Override
        public void onChanged(TaskInfo taskInfo)
        {
            try
            {
                // Only UpdateUnits is handled; any other message is ignored.
                switch (taskInfo.liveDataMsg)
                {
                    case UpdateUnits:
                        // With no fix yet there is nothing to redraw; the next location update
                        // already reads the new unit setting.
                        if (savedLocation == null)
                            return;
                        
                        updateAltitude(savedLocation);
                        
                        break;
                }
            }
            catch (Exception e)
            {
                Application.firebaseCrashlytics.recordException(e);
            }
        }
    };
}
