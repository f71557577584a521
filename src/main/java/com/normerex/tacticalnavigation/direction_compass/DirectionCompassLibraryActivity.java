/*
 * Shows the saved PinInfo records, highest Id first, and lets the user rename, delete or open each
 * one. The activity and its adapter share arrData, so every change to that list is followed by a
 * notify call and, for size changes, by updateEmptyView. The Edit button flips isEditMode and
 * redraws all rows; each bound row then slides its info layer 84 dp to the right to show the
 * rename and delete buttons. onResume reloads the list 300 ms later and rebuilds both formatters
 * from the settings in DirectionCompassAppManager, always in UTC.
 */
package com.normerex.tacticalnavigation.direction_compass;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.query.Select;
import com.normerex.tacticalnavigation.R;
import com.normerex.tacticalnavigation.tactical_nav.models.PinInfo;
import com.normerex.tacticalnavigation.compass_utm.utils.CustomTypefaceSpan;
import com.normerex.tacticalnavigation.direction_compass.utils.DirectionCompassAppManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class DirectionCompassLibraryActivity extends AppCompatActivity {
    private LibraryAdapter adapter;
    private List<PinInfo> arrData;
    private boolean isEditMode = false;
    /**
     * The initial patterns are replaced in onResume by the ones the user chose in settings, and
     * the time zone is set to UTC there.
     */
    private final SimpleDateFormat gmtTimeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
    private final SimpleDateFormat dateFormatMarker = new SimpleDateFormat("EEEMM.dd.yyyy", Locale.US);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.direction_compass_activity_library);
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.btnEdit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the flag and the button image change here. The sliding happens in
                // onBindViewHolder when the rows are rebound.
                isEditMode = !isEditMode;
                ((ImageView) view).setImageResource(isEditMode
                    ? R.drawable.direction_compass_selector_btn_lib_done
                    : R.drawable.direction_compass_selector_btn_lib_edit);
                // A full redraw rebinds every visible row, so each one replays its slide animation
                // in the new direction.
                adapter.notifyDataSetChanged();
            }
        });
        // Sorting by "Id DESC" puts the record with the highest primary key at the top of the
        // list.
        arrData = new Select().from(PinInfo.class).orderBy("Id DESC").execute();

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter = new LibraryAdapter());

        // With no records the Edit button is hidden, so edit mode cannot be turned on for an empty
        // list.
        updateEmptyView();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The query runs again 300 ms after resume on the main thread. The new list replaces
        // arrData, so renames or deletions made on other screens appear here, and the empty view
        // is updated to match.
        new Handler().postDelayed(() -> {
            arrData = new Select().from(PinInfo.class).orderBy("Id DESC").execute();
            adapter.notifyDataSetChanged();
            updateEmptyView();
        }, 300);

        // Type 0 puts the month first and any other value puts the day first. For example, date 0
        // becomes "Thu01.01.1970" and then "THU01.01.1970" after the upper-casing in
        // onBindViewHolder.
        dateFormatMarker.applyPattern(DirectionCompassAppManager.getInstance().dateFormatType == 0 ? "EEEMM.dd.yyyy" : "EEEdd.MM.yyyy");
        dateFormatMarker.setTimeZone(TimeZone.getTimeZone("UTC"));

        // Type 0 gives a 24-hour clock with seconds, such as "14:05:09". Any other value gives a
        // 12-hour clock with a marker, such as "02:05 PM". UTC keeps the time in step with the
        // "GMT" prefix.
        gmtTimeFormat.applyPattern(DirectionCompassAppManager.getInstance().timeFormatType == 0 ? "HH:mm:ss" : "hh:mm a");
        gmtTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * The empty-list text and the Edit button are always set to opposite visibility, based only on
     * the current size of arrData.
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

    public class LibraryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.direction_compass_item_library, parent, false);
            return new LibraryAdapter.RegularViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder rawHolder, int position) {
            LibraryAdapter.RegularViewHolder holder = (LibraryAdapter.RegularViewHolder) rawHolder;
            PinInfo pinInfo = arrData.get(position);

            holder.txtName.setText(pinInfo.name);
            holder.txtAddress.setText(pinInfo.address);

            // pinInfo.date is passed to Date(long), so it is read as milliseconds since the epoch.
            Date date = new Date(pinInfo.date);

            // The time part looks like "GMT14:05:09  ", and the two trailing spaces separate it
            // from the date. The span from 0 to 3 sets the Arial font on "GMT" only.
            SpannableString timeStr = new SpannableString("GMT" + gmtTimeFormat.format(date) + "  ");
            timeStr.setSpan (new CustomTypefaceSpan("",  ResourcesCompat.getFont(DirectionCompassLibraryActivity.this, R.font.arial)), 0, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            SpannableString dateStr = new SpannableString(dateFormatMarker.format(date).toUpperCase(Locale.US));
            // The same 0 to 3 span here covers the three-letter weekday, such as "THU".
            dateStr.setSpan (new CustomTypefaceSpan("",  ResourcesCompat.getFont(DirectionCompassLibraryActivity.this, R.font.arial)), 0, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            holder.txtDateTime.setText(TextUtils.concat(timeStr, dateStr));

            holder.btnRename.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read when the click happens, not taken from the bound
                    // position, so it stays right after earlier rows were removed. A negative
                    // value means the row has no current adapter position, and the click is
                    // ignored.
                    if (holder.getAdapterPosition() < 0) return;
                    PinInfo item = arrData.get(holder.getAdapterPosition());

                    AlertDialog.Builder builder = new AlertDialog.Builder(DirectionCompassLibraryActivity.this);

                    EditText editText = new EditText(DirectionCompassLibraryActivity.this);
                    editText.setText(item.name);

                    builder.setMessage("Edit Name");
                    builder.setView(editText);
                    // OK stores the typed text, even if it is empty, saves the record and redraws
                    // only that row.
                    builder.setPositiveButton("OK", (dialog, which) -> {
                        item.name = editText.getText().toString();
                        item.save();
                        notifyItemChanged(holder.getAdapterPosition());
                    });
                    builder.setNegativeButton("Cancel", null);
                    // Tapping outside the dialog does not close it, so it ends only through OK or
                    // Cancel.
                    builder.setCancelable(false);
                    builder.show();

                    // Simulate a tap so the keyboard opens, then put the cursor at the end
                    new Handler().postDelayed(() -> {
                        editText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
                        editText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
                        // The cursor is placed at the end of the name the dialog started with.
                        editText.setSelection(item.name.length());
                    }, 200);
                }
            });

            holder.btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (holder.getAdapterPosition() < 0) return;
                    // The bounds check stops a late click from indexing past the end of the list.
                    if (holder.getAdapterPosition() < arrData.size()) {
                        // The record is deleted from the database first and then from arrData.
                        // notifyItemRemoved lets the list animate the removal, and updateEmptyView
                        // shows the empty text when the last record goes.
                        arrData.get(holder.getAdapterPosition()).delete();
                        arrData.remove(holder.getAdapterPosition());
                        notifyItemRemoved(holder.getAdapterPosition());

                        updateEmptyView();
                    }
                }
            });
            holder.layInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (holder.getAdapterPosition() < 0) return;
                    if (holder.getAdapterPosition() < arrData.size()) {
                        PinInfo pinInfo = arrData.get(holder.getAdapterPosition());

                        Intent intent = new Intent(DirectionCompassLibraryActivity.this, DirectionCompassLibItemDetailActivity.class);
                        // Only the database id is passed, under the key "id"; the detail screen
                        // gets the record from it.
                        intent.putExtra("id", pinInfo.getId());
                        startActivity(intent);
                    }
                }
            });
            // In edit mode the layer moves from 0 to 84 dp. Otherwise it animates from its current
            // getX() value back to 0. Both run on every bind.
            if (isEditMode) {
                ObjectAnimator.ofFloat(holder.layInfo, "translationX", 0, DirectionCompassAppManager.getInstance().pxFromDp(84)).start();
            } else {
                ObjectAnimator.ofFloat(holder.layInfo, "translationX", holder.layInfo.getX(), 0).start();
            }
        }

        @Override
        public int getItemCount() {
            return arrData.size();
        }


        /**
         * Returns the enclosing activity, not the parent view's context.
         */
        public Context getContext() {
            return DirectionCompassLibraryActivity.this;
        }

        /**
         * Holds the row's views so they are looked up once per inflated row.
         */
        private class RegularViewHolder extends RecyclerView.ViewHolder {
            TextView txtName;
            TextView txtAddress;
            TextView txtDateTime;
            ImageView btnRename;
            ImageView btnDelete;
            View layInfo;

            RegularViewHolder(View view) {
                super(view);

                layInfo = view.findViewById(R.id.layInfo);
                btnRename = (ImageView) view.findViewById(R.id.btnRename);
                btnDelete = (ImageView) view.findViewById(R.id.btnDelete);
                txtName =  view.findViewById(R.id.txtName);
                txtAddress =  view.findViewById(R.id.txtAddress);
                txtDateTime =  view.findViewById(R.id.txtDateTime);
            }
        }
    }
}
