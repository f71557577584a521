/*
 * Stand-in for uCrop's UCrop (com.yalantis:ucrop; the only build on Maven Central, 2.2.0, runs on the old
 * support library, which this AndroidX build does not hold, and the AndroidX builds are not served):
 * UCrop.of(source, destination).withOptions(options).start(activity) opens the stand-in UCropActivity for
 * REQUEST_CROP; getOutput reads the cropped image's Uri from the result. Options carry the colours of
 * the crop screen's bar.
 */
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class UCrop {

    public static final int REQUEST_CROP = 69;

    static final String EXTRA_SOURCE = "ucrop.source";
    static final String EXTRA_DESTINATION = "ucrop.destination";
    static final String EXTRA_BAR_COLOR = "ucrop.bar_color";
    static final String EXTRA_STATUS_BAR_COLOR = "ucrop.status_bar_color";
    static final String EXTRA_BAR_WIDGET_COLOR = "ucrop.bar_widget_color";

    private final Bundle extras = new Bundle();

    private UCrop(Uri source, Uri destination) {
        extras.putParcelable(EXTRA_SOURCE, source);
        extras.putParcelable(EXTRA_DESTINATION, destination);
    }

    public static UCrop of(Uri source, Uri destination) {
        return new UCrop(source, destination);
    }

    public UCrop withOptions(Options options) {
        extras.putAll(options.getBundle());
        return this;
    }

    public void start(Activity activity) {
        activity.startActivityForResult(getIntent(activity), REQUEST_CROP);
    }

    private Intent getIntent(Context context) {
        return new Intent(context, UCropActivity.class).putExtras(extras);
    }

    /** The Uri of the cropped image, from the crop screen's result. */
    public static Uri getOutput(Intent result) {
        return result.getParcelableExtra(EXTRA_DESTINATION);
    }

    public static class Options {

        private final Bundle bundle = new Bundle();

        Bundle getBundle() {
            return bundle;
        }

        /** Colour of the bar's title and buttons. */
        public void setToolbarWidgetColor(int color) {
            bundle.putInt(EXTRA_BAR_WIDGET_COLOR, color);
        }

        public void setToolbarColor(int color) {
            bundle.putInt(EXTRA_BAR_COLOR, color);
        }

        public void setStatusBarColor(int color) {
            bundle.putInt(EXTRA_STATUS_BAR_COLOR, color);
        }
    }
}
