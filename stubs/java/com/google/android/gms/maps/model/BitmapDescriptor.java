/*
 * Stand-in for com.google.android.gms.maps.model.BitmapDescriptor of Google Play services maps: keeps the
 * bitmap, drawable resource or default-marker hue it was made from (see BitmapDescriptorFactory).
 */
package com.google.android.gms.maps.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

public final class BitmapDescriptor {

    final Bitmap bitmap;
    final int resourceId;
    final float hue;

    BitmapDescriptor(Bitmap bitmap, int resourceId, float hue) {
        this.bitmap = bitmap;
        this.resourceId = resourceId;
        this.hue = hue;
    }

    /** Stand-in internal: the image the map draws for a marker (the default pin is 27 x 43 dp in the hue). */
    public Bitmap toBitmap(Context context) {
        if (bitmap != null) return bitmap;
        if (resourceId != 0) {
            Bitmap decoded = BitmapFactory.decodeResource(context.getResources(), resourceId);
            if (decoded != null) return decoded;
        }
        float density = context.getResources().getDisplayMetrics().density;
        int w = Math.max(1, Math.round(27 * density));
        int h = Math.max(1, Math.round(43 * density));
        Bitmap pin = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(pin);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.HSVToColor(new float[]{hue, 1f, 1f}));
        Path path = new Path();
        path.moveTo(w * 0.1f, w / 2f);
        path.lineTo(w / 2f, h);
        path.lineTo(w * 0.9f, w / 2f);
        path.close();
        canvas.drawPath(path, paint);
        canvas.drawCircle(w / 2f, w / 2f, w / 2f, paint);
        return pin;
    }
}
