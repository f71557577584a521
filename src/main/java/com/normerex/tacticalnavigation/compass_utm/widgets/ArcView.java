package com.normerex.tacticalnavigation.compass_utm.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

// LOCAL ONLY (gpsdata worktree, not committed): lets CompassMagnetic compile until compass_utm's ArcView lands.
public class ArcView extends View {
    private float startAngle, endAngle;
    public ArcView(Context c) { super(c); }
    public ArcView(Context c, AttributeSet a) { super(c, a); }
    public void setStartAngle(float a) { startAngle = a; invalidate(); }
    public float getStartAngle() { return startAngle; }
    public void setEndAngle(float a) { endAngle = a; invalidate(); }
}
