/*
 * Shows every saved Track as a list, newest first, loaded from the database once in onCreate into
 * arrData, which the adapter reads and the click handlers change. Each row shows the name, the
 * maximum altitude in the current unit system and the elapsed time. Tapping a row opens the detail
 * screen for that track's id. The edit button switches edit mode, and every row is rebound so its
 * info panel slides aside. While a panel is aside, rename and delete act on the list and the
 * database together, and the empty-state view is refreshed after each removal.
 */
package com.normerex.tacticalnavigation.altimeter_pro_tools;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.query.Select;
import com.normerex.tacticalnavigation.R;
import com.normerex.tacticalnavigation.altimeter_pro_tools.models.Track;
import com.normerex.tacticalnavigation.altimeter_pro_tools.utils.AltimeterProToolsAppManager;
import com.normerex.tacticalnavigation.compass_utm.utils.CustomTypefaceSpan;
import com.normerex.tacticalnavigation.compass_utm.utils.UnitConverter;

import java.util.List;
import java.util.Locale;

public class AltimeterProToolsLibraryActivity extends AppCompatActivity {

  private Paint backgroundPaint = new Paint();
  private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

  /**
   * Holds the tracks in display order. Adapter positions index straight into it, so every removal
   * must also be reported to the adapter at the same index.
   */
  private List<Track> arrData;
  private LibraryAdapter adapter;
  /**
   * Read by onBindViewHolder to decide which way each row's info panel slides; it is flipped only
   * by the edit button.
   */
  private boolean isEditMode = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.altimeter_pro_tools_activity_library);
    findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });
    findViewById(R.id.btnEdit).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Flips the mode, swaps the button image between done and edit, then rebinds all rows so
        // each one replays its slide animation for the new mode.
        isEditMode = !isEditMode;
        ((ImageView) view).setImageResource(isEditMode ?
                R.drawable.altimeter_pro_tools_selector_btn_lib_done :
                R.drawable.altimeter_pro_tools_selector_btn_lib_edit);
        adapter.notifyDataSetChanged();
      }
    });

    // Ordering by Id descending puts the most recently created track first. The list is read only
    // here, so changes made on other screens are not seen until the activity is created again.
    arrData = new Select().from(Track.class).orderBy("Id DESC").execute();
    RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
    recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
    adapter = new LibraryAdapter();
    recyclerView.setAdapter(adapter);

    // Must run after arrData is loaded because it reads its size.
    updateEmptyView();
  }

  /**
   * With no tracks it shows the empty-state text and hides the edit button, since there is nothing
   * to edit; otherwise it does the reverse. It is called after each deletion, so removing the last
   * row hides the edit button.
   */
  private void updateEmptyView() {
    if (arrData.size() == 0) {
      findViewById(R.id.libraryEmptyTextView).setVisibility(View.VISIBLE);
      findViewById(R.id.btnEdit).setVisibility(View.GONE);
    } else {
      findViewById(R.id.libraryEmptyTextView).setVisibility(View.GONE);
      findViewById(R.id.btnEdit).setVisibility(View.VISIBLE);
    }
  }

  private void initSwipe(final RecyclerView recyclerView) {
    ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {

      @Override
      public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return false;
      }

      @Override
      public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        int swipedPosition = viewHolder.getAdapterPosition();

        if (direction == ItemTouchHelper.LEFT) {
          Track track = arrData.get(swipedPosition);
          track.delete();
          arrData.remove(swipedPosition);
          recyclerView.getAdapter().notifyItemRemoved(swipedPosition);
          updateEmptyView();
        }
      }

      @Override
      public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY,
                              int actionState, boolean isCurrentlyActive) {
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
          View itemView = viewHolder.itemView;
          float height = (float) itemView.getBottom() - (float) itemView.getTop();
          float fontSize = AltimeterProToolsAppManager.getInstance().spToPx(18);

          if (dX < 0) {
            backgroundPaint.setColor(Color.parseColor("#ff3b30"));
            textPaint.setColor(Color.parseColor("#ffffff"));
            textPaint.setTextSize(AltimeterProToolsAppManager.getInstance().spToPx(18));

            RectF background = new RectF(itemView.getRight() + dX, itemView.getTop(), itemView.getRight(), itemView.getBottom());
            c.drawRect(background, backgroundPaint);

            c.drawText("Swipe to delete", itemView.getRight() - AltimeterProToolsAppManager.getInstance().pxFromDp(160), itemView.getTop() + height / 2 + fontSize / 2, textPaint);
          }
        }
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
      }
    };

    new ItemTouchHelper(simpleItemTouchCallback).attachToRecyclerView(recyclerView);
  }

  /**
   * Binds arrData rows into item views. Every click listener looks up the holder's current adapter
   * position rather than the bound position, so handlers stay correct after earlier rows are
   * removed.
   */
  public class LibraryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.altimeter_pro_tools_item_library, parent, false);
      return new RegularViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      final RegularViewHolder regularViewHolder = (RegularViewHolder) holder;
      final Track track = arrData.get(position);
      regularViewHolder.txtName.setText(track.name);
      // Formats the altitude with two decimals and a unit suffix, then shrinks the suffix to 0.616
      // of the size and sets it in the bold font. For example, 12.5 m gives "12.50 M", and the
      // spans cover only the final "M".
      if (AltimeterProToolsAppManager.getInstance().isMetric) {
        double meter = track.maxAltitude;
        SpannableString
                altitude = new SpannableString(String.format(Locale.US, "%.2f %s", meter,
                "M"));
        altitude.setSpan(new RelativeSizeSpan(0.616f), altitude.length() - 1, altitude.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        Typeface tf = ResourcesCompat.getFont(getContext(), R.font.arialbd);
        CustomTypefaceSpan span = new CustomTypefaceSpan("", tf);
        altitude.setSpan(span, altitude.length() - 1, altitude.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        regularViewHolder.txtMaxAltitude.setText(altitude);
      } else {
        // In imperial mode the stored meters are converted first. The suffix "FT" is two
        // characters, so the spans start at length minus 2 instead of length minus 1.
        double feet = UnitConverter.meterToFeet(track.maxAltitude);
        SpannableString
                altitude = new SpannableString(String.format(Locale.US, "%.2f %s", feet,
                "FT"));
        altitude.setSpan(new RelativeSizeSpan(0.616f), altitude.length() - 2, altitude.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        Typeface tf = ResourcesCompat.getFont(getContext(), R.font.arialbd);
        CustomTypefaceSpan span = new CustomTypefaceSpan("", tf);
        altitude.setSpan(span, altitude.length() - 2, altitude.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        regularViewHolder.txtMaxAltitude.setText(altitude);
      }


      regularViewHolder.txtTime.setText(track.timeElapsed);

      regularViewHolder.btnRename.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // A negative position means the holder is no longer attached to an adapter item, for
          // example while it is being removed. Handling the tap would then index arrData with -1.
          if (regularViewHolder.getAdapterPosition() < 0) {
            return;
          }
          final Track track = arrData.get(regularViewHolder.getAdapterPosition());

          AlertDialog.Builder alert = new AlertDialog.Builder(AltimeterProToolsLibraryActivity.this);

          final EditText input = new EditText(AltimeterProToolsLibraryActivity.this);
          input.setText(track.name);

          alert.setMessage("Edit Name");

          alert.setView(input);

          alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
              // The name changes in memory and in the database only when OK is pressed. The dialog
              // cannot be dismissed by tapping outside, so the user must choose OK or Cancel.
              track.name = input.getText().toString();
              track.save();
              notifyItemChanged(regularViewHolder.getAdapterPosition());
            }
          });

          alert.setNegativeButton("Cancel", null);

          alert.setCancelable(false);

          alert.show();

          // Simulate a tap so the text field gets focus and the cursor moves to the end
          new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
              long now = SystemClock.uptimeMillis();
              MotionEvent motionEvent = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0);
              input.dispatchTouchEvent(motionEvent);

              motionEvent = MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0);
              input.dispatchTouchEvent(motionEvent);

              // Uses the name as it was when the dialog opened, which is also the text that was
              // put into the field, so the cursor lands at its end.
              input.setSelection(track.name.length());
            }
          }, 200);

        }
      });

      regularViewHolder.btnDelete.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          if (regularViewHolder.getAdapterPosition() < 0) {
            return;
          }
          // Guards against a position beyond the list. The track is then deleted from the database
          // and from arrData, and the adapter is told to animate the removal at that same index.
          if (regularViewHolder.getAdapterPosition() < arrData.size()) {
            Track track = arrData.get(regularViewHolder.getAdapterPosition());
            track.delete();
            arrData.remove(regularViewHolder.getAdapterPosition());
            notifyItemRemoved(regularViewHolder.getAdapterPosition());
            updateEmptyView();
          }
        }
      });

      regularViewHolder.layInfo.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          if (regularViewHolder.getAdapterPosition() < 0) {
            return;
          }
          if (regularViewHolder.getAdapterPosition() < arrData.size()) {
            Track track = arrData.get(regularViewHolder.getAdapterPosition());
            Intent it = new Intent(AltimeterProToolsLibraryActivity.this, AltimeterProToolsLibItemDetailActivity.class);
            // The detail screen receives only the database id under "id" and loads the track
            // itself.
            it.putExtra("id", track.getId());
            startActivity(it);
          }
        }
      });

      // Edit mode slides the info panel 84 dp to the right. Leaving edit mode animates it back to
      // 0 from its current X, so rows that were already at rest simply stay in place.
      if (isEditMode) {
        ObjectAnimator
                .ofFloat(regularViewHolder.layInfo, "translationX", 0.0f, AltimeterProToolsAppManager.getInstance().pxFromDp(84))
                .start();
      } else {
        ObjectAnimator
                .ofFloat(regularViewHolder.layInfo, "translationX", regularViewHolder.layInfo.getX(), 0.0f)
                .start();
      }
    }

    @Override
    public int getItemCount() {
      return arrData.size();
    }

    /**
     * Gives the adapter the activity as its context, which the font lookups during binding need.
     */
    public Context getContext() {
      return AltimeterProToolsLibraryActivity.this;
    }

    /**
     * Caches the views of one list row: the sliding info panel, the rename and delete buttons it
     * uncovers, and the three text fields.
     */
    private class RegularViewHolder extends RecyclerView.ViewHolder {

      View layInfo;
      ImageView btnRename;
      ImageView btnDelete;
      TextView txtName;
      TextView txtMaxAltitude;
      TextView txtTime;

      RegularViewHolder(View itemView) {
        super(itemView);
        layInfo = itemView.findViewById(R.id.layInfo);
        btnRename = itemView.findViewById(R.id.btnRename);
        btnDelete = itemView.findViewById(R.id.btnDelete);
        txtName = itemView.findViewById(R.id.txtName);
        txtMaxAltitude = itemView.findViewById(R.id.txtMaxAltitude);
        txtTime = itemView.findViewById(R.id.txtTime);
      }
    }
  }
}
