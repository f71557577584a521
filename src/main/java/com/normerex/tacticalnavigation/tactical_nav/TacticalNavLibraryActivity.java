/*
 * Shows the saved PinInfo records from the ActiveAndroid database, highest Id first, in a
 * RecyclerView, and lets the user rename, delete or open each one. onCreate loads arrData,
 * attaches the inner adapter and sets the empty-state view. onResume reloads the list after a
 * short delay and applies the date and time patterns chosen in TacticalNAvAppManager;
 * onBindViewHolder then uses those patterns for every row. The activity and its adapter share
 * arrData and isEditMode: deletes change the database and the list together, and the edit button
 * flips the mode, which each bind reads to slide the row.
 */
package com.normerex.tacticalnavigation.tactical_nav;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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
import com.normerex.tacticalnavigation.tactical_nav.utilities.TacticalNAvAppManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class TacticalNavLibraryActivity extends AppCompatActivity {
    /**
     * Rows shown by the adapter. onCreate and onResume replace the whole list with a new query
     * result, while a delete removes single entries in place.
     */
    private List<PinInfo> arrData;

    /**
     * The pattern and UTC time zone are set again in every onResume. This starting pattern matches
     * timeFormatType 0.
     */
    private final SimpleDateFormat gmtTimeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
    /**
     * The starting pattern matches dateFormatType 0. The pattern puts the weekday abbreviation
     * directly before the digits, and bind styles those first three characters.
     */
    private final SimpleDateFormat dateFormatMarker = new SimpleDateFormat("EEEMM.dd.yyyy", Locale.US);

    /**
     * When true, every bound row animates its info panel 84 dp to the right; when false, it
     * animates the panel back to 0.
     */
    private boolean isEditMode = false;

    private LibraryAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tactical_nav_activity_library);

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.btnEdit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag only takes effect when rows are rebound, so notifyDataSetChanged is
                // needed to replay the slide animation on every visible row.
                isEditMode = !isEditMode;
                ((ImageView) view).setImageResource(isEditMode ? R.drawable.tactical_nav_selector_btn_lib_done : R.drawable.tactical_nav_selector_btn_lib_edit);
                adapter.notifyDataSetChanged();
            }
        });

        // ActiveAndroid's query gives a List. Ordering by "Id DESC" puts the record with the
        // highest Id at position 0.
        arrData = new Select().from(PinInfo.class).orderBy("Id DESC").execute();

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));

        adapter = new LibraryAdapter();
        recyclerView.setAdapter(adapter);

        // Must run after arrData is assigned, because it reads arrData.size().
        updateEmptyView();
    }

    @Override
    public void onResume() {
        super.onResume();

        // After 300 ms the list is queried and rebound again, so changes made to the records while
        // this screen was hidden appear. The empty view is updated in the same step.
        new android.os.Handler().postDelayed(
                () -> {
                    arrData = new Select().from(PinInfo.class).orderBy("Id DESC").execute();
                    adapter.notifyDataSetChanged();

                    updateEmptyView();
                }, 300);

        // dateFormatType 0 gives month before day; any other value gives day before month. Both
        // are preceded by the three-letter weekday.
        dateFormatMarker.applyPattern(TacticalNAvAppManager.getInstance().dateFormatType == 0 ? "EEEMM.dd.yyyy" : "EEEdd.MM.yyyy");
        dateFormatMarker.setTimeZone(TimeZone.getTimeZone("UTC"));

        // timeFormatType 0 gives 24-hour time with seconds; any other value gives 12-hour time
        // with an AM/PM marker. UTC matches the "GMT" label that bind puts in front of the time.
        gmtTimeFormat.applyPattern(TacticalNAvAppManager.getInstance().timeFormatType == 0 ? "HH:mm:ss" : "hh:mm a");
        gmtTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Shows the empty-list text and hides the edit button when arrData is empty, and does the
     * reverse otherwise. It runs after each load and each delete, so removing the last row
     * switches to the empty state.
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

    /**
     * Binds arrData rows to the tactical_nav_item_library layout. It has a single view type, so
     * each holder is cast to RegularViewHolder.
     */
    public class LibraryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.tactical_nav_item_library, parent, false);
            return new RegularViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            RegularViewHolder holder = (RegularViewHolder) viewHolder;

            PinInfo item = arrData.get(position);
            holder.txtName.setText(item.name);

            holder.txtAddress.setText(item.address);

            // item.date is read as epoch milliseconds, and both formatters render it in UTC.
            Date date = new Date(item.date);

            // The text is "GMT", the time, then two spaces that separate it from the date, for
            // example "GMT14:05:09  ". The span over 0..3 sets Arial on just the "GMT" prefix.
            SpannableString spannableStringTime = new SpannableString("GMT" + gmtTimeFormat.format(date) + "  ");

            spannableStringTime.setSpan(new CustomTypefaceSpan("", ResourcesCompat.getFont(TacticalNavLibraryActivity.this, R.font.arial)), 0, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // The date is upper-cased with Locale.US, so the weekday becomes, for example, "MON".
            // The span over 0..3 sets Arial on those three letters only.
            SpannableString spannableString = new SpannableString(dateFormatMarker.format(date).toUpperCase(Locale.US));
            spannableString.setSpan(new CustomTypefaceSpan("", ResourcesCompat.getFont(TacticalNavLibraryActivity.this, R.font.arial)), 0, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            holder.txtDateTime.setText(TextUtils.concat(spannableStringTime, spannableString));

            holder.btnRename.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read at click time because deletes can shift rows after this
                    // bind. NO_POSITION (-1) or an index past the end ends the click without
                    // effect.
                    if (holder.getAdapterPosition() < 0 || holder.getAdapterPosition() >= arrData.size()) {
                        return;
                    }

                    PinInfo item = arrData.get(holder.getAdapterPosition());

                    AlertDialog.Builder builder = new AlertDialog.Builder(TacticalNavLibraryActivity.this);
                    EditText edt = new EditText(TacticalNavLibraryActivity.this);
                    edt.setText(item.name);

                    builder.setMessage("Edit Name");
                    builder.setView(edt);
                    // OK stores the field's text, even an empty one, as the name and saves it to
                    // the database. It then rebinds only that row.
                    builder.setPositiveButton("OK", (dialog, which) -> {
                        item.name = edt.getText().toString();
                        item.save();

                        notifyItemChanged(holder.getAdapterPosition());
                    });
                    builder.setNegativeButton("Cancel", null);
                    // The dialog can only be closed with OK or Cancel; back and outside taps do
                    // not close it.
                    builder.setCancelable(false);
                    builder.show();

                    // Simulate a tap so the field gets focus, then put the cursor at the end
                    new android.os.Handler().postDelayed(
                            () -> {
                                edt.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
                                edt.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
                                // item.name still holds the text placed in edt, so this moves the
                                // cursor to the end of that text.
                                edt.setSelection(item.name.length());
                            }, 200);
                }
            });

            holder.btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // NO_POSITION means the holder is detached or its removal is pending, so the
                    // click does nothing.
                    if (holder.getAdapterPosition() < 0) {
                        return;
                    }

                    if (holder.getAdapterPosition() < arrData.size()) {
                        // The record is deleted from the database, then removed from the list,
                        // then the removal is announced. All three calls read the same position,
                        // because the adapter does not learn of the removal until
                        // notifyItemRemoved.
                        arrData.get(holder.getAdapterPosition()).delete();
                        arrData.remove(holder.getAdapterPosition());

                        notifyItemRemoved(holder.getAdapterPosition());

                        updateEmptyView();
                    }
                }
            });

            holder.layInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (holder.getAdapterPosition() < 0) {
                        return;
                    }

                    if (holder.getAdapterPosition() < arrData.size()) {
                        PinInfo item = arrData.get(holder.getAdapterPosition());

                        // Opens the detail screen for this record and passes its database id under
                        // the key "id".
                        Intent i = new Intent(TacticalNavLibraryActivity.this, TacticalNavLibItemDetailActivity.class);
                        i.putExtra("id", item.getId());

                        startActivity(i);
                    }
                }
            });

            if (isEditMode) {
                // In edit mode the panel slides from 0 to 84 dp, converted to pixels by the app
                // manager.
                ObjectAnimator animator = ObjectAnimator.ofFloat(holder.layInfo, "translationX", 0, TacticalNAvAppManager.getInstance().pxFromDp(84));
                animator.start();
            } else {
                // Outside edit mode the panel slides from its current x back to 0. Since this runs
                // on every bind, rebinding replays the animation.
                ObjectAnimator animator = ObjectAnimator.ofFloat(holder.layInfo, "translationX", holder.layInfo.getX(), 0);
                animator.start();
            }
        }

        @Override
        public int getItemCount() {
            return arrData.size();
        }

        public Context getContext() {
            return TacticalNavLibraryActivity.this;
        }

        /**
         * Looks up the row's child views once so that binds do not repeat the findViewById calls.
         */
        private class RegularViewHolder extends RecyclerView.ViewHolder {

            View layInfo;
            ImageView btnRename, btnDelete;
            TextView txtName, txtAddress, txtDateTime;

            RegularViewHolder(View itemView) {
                super(itemView);

                layInfo = itemView.findViewById(R.id.layInfo);
                btnRename = itemView.findViewById(R.id.btnRename);
                btnDelete = itemView.findViewById(R.id.btnDelete);
                txtName = itemView.findViewById(R.id.txtName);
                txtAddress = itemView.findViewById(R.id.txtAddress);
                txtDateTime = itemView.findViewById(R.id.txtDateTime);
            }
        }
    }
}
