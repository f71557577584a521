/*
 * Stand-in for uCrop's UCropActivity (com.yalantis:ucrop, see UCrop): a plain crop screen. A bar in the
 * colours of UCrop.Options holds "Cancel" and "Crop"; below it the source image, fitted to the screen,
 * with a centred crop frame of the image's proportions, and a SeekBar setting the frame's size (10 to
 * 100 % of the image's sides). "Crop" writes the framed part as a JPEG to the destination Uri and
 * finishes with RESULT_OK and that Uri (UCrop.getOutput); "Cancel" or back gives RESULT_CANCELED.
 */
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * onCreate builds the whole screen in code. The SeekBar listener and crop() both read the frame's
 * size through fraction(), so the drawn frame matches the part that is cut out. Unlike uCrop's
 * screen, this stub offers no gestures, no rotation and no choice of aspect ratio.
 */
public class UCropActivity extends Activity {

    private static final String TAG = "UCropActivity";
    private static final int MIN_PERCENT = 10;

    private Bitmap source;
    private Uri destination;
    private SeekBar size;
    private FrameView frame;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        destination = intent.getParcelableExtra(UCrop.EXTRA_DESTINATION);
        try (InputStream in = getContentResolver().openInputStream(intent.getParcelableExtra(UCrop.EXTRA_SOURCE))) {
            source = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            Log.e(TAG, "cannot read the image", e);
        }
        // If the source can't be read, this stub finishes with RESULT_CANCELED, unlike uCrop,
        // which finishes with UCrop.RESULT_ERROR and the error.
        if (source == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        int barColor = intent.getIntExtra(UCrop.EXTRA_BAR_COLOR, Color.DKGRAY);
        int widgetColor = intent.getIntExtra(UCrop.EXTRA_BAR_WIDGET_COLOR, Color.WHITE);
        getWindow().setStatusBarColor(intent.getIntExtra(UCrop.EXTRA_STATUS_BAR_COLOR, Color.BLACK));

        LinearLayout bar = new LinearLayout(this);
        bar.setBackgroundColor(barColor);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        Button cancel = barButton("Cancel", widgetColor);
        cancel.setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
        Button crop = barButton("Crop", widgetColor);
        crop.setOnClickListener(v -> crop());
        bar.addView(cancel);
        bar.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
        bar.addView(crop);

        ImageView image = new ImageView(this);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setImageBitmap(source);
        frame = new FrameView(this, image);
        FrameLayout area = new FrameLayout(this);
        area.setBackgroundColor(Color.BLACK);
        area.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        area.addView(frame, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        size = new SeekBar(this);
        size.setMax(100);
        size.setProgress(80);
        size.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                frame.setFraction(fraction());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        frame.setFraction(fraction());

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(area, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        size.setPadding(pad, pad, pad, pad);
        root.addView(size, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);
    }

    private Button barButton(String text, int color) {
        Button button = new Button(this);
        button.setText(text);
        button.setTextColor(color);
        button.setBackgroundColor(Color.TRANSPARENT);
        return button;
    }

    /** The frame's sides as a fraction of the image's. */
    private float fraction() {
        return Math.max(MIN_PERCENT, size.getProgress()) / 100f;
    }

    private void crop() {
        float fraction = fraction();
        int width = Math.max(1, Math.round(source.getWidth() * fraction));
        int height = Math.max(1, Math.round(source.getHeight() * fraction));
        Bitmap cropped = Bitmap.createBitmap(source, (source.getWidth() - width) / 2, (source.getHeight() - height) / 2, width, height);
        try (OutputStream out = getContentResolver().openOutputStream(destination)) {
            // The stub always writes JPEG at quality 90 and ignores any compression options passed
            // in, whereas uCrop takes the format and quality from its options.
            cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (Exception e) {
            Log.e(TAG, "cannot write " + destination, e);
            // A failed write is reported as a cancel here, unlike uCrop, which finishes with
            // UCrop.RESULT_ERROR and the error.
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        setResult(RESULT_OK, new Intent().putExtra(UCrop.EXTRA_DESTINATION, destination));
        finish();
    }

    /** Draws the centred crop frame over the image shown by the ImageView beneath, dimming the rest. */
    static class FrameView extends View {

        private final ImageView image;
        private final Paint shade = new Paint();
        private final Paint line = new Paint();
        private final RectF shown = new RectF();
        private float fraction = 1f;

        FrameView(Context context, ImageView image) {
            super(context);
            this.image = image;
            shade.setColor(0x99000000);
            line.setColor(Color.WHITE);
            line.setStyle(Paint.Style.STROKE);
            line.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
        }

        void setFraction(float fraction) {
            this.fraction = fraction;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            Drawable drawable = image.getDrawable();
            if (drawable == null) return;
            shown.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            image.getImageMatrix().mapRect(shown);
            shown.offset(image.getPaddingLeft(), image.getPaddingTop());
            float dx = shown.width() * (1 - fraction) / 2, dy = shown.height() * (1 - fraction) / 2;
            float left = shown.left + dx, top = shown.top + dy, right = shown.right - dx, bottom = shown.bottom - dy;
            canvas.drawRect(shown.left, shown.top, shown.right, top, shade);
            canvas.drawRect(shown.left, bottom, shown.right, shown.bottom, shade);
            canvas.drawRect(shown.left, top, left, bottom, shade);
            canvas.drawRect(right, top, shown.right, bottom, shade);
            canvas.drawRect(left, top, right, bottom, line);
        }
    }
}
