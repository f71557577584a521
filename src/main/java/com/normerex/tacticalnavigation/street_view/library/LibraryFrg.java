/*
 * Full-screen dialog that lists the saved pins held by the hosting StreetViewPrepareActivity
 * through a LibraryRva and reacts to TaskInfo messages from the activity's LiveData. A Delete
 * message removes a pin and saves the remaining list as JSON, Rename opens the activity's rename
 * dialog, RenameDone redraws the matching row, and PrepareNavigate schedules a Navigate task and
 * closes the dialog. The pin list is shared with the adapter, so every change to it here is
 * followed by a matching adapter notification. onAttach must set the activity before
 * onCreateDialog runs. onResume registers the observer once, and onDismiss removes it and restores
 * the caller's library views.
 */
package com.normerex.tacticalnavigation.street_view.library;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.normerex.tacticalnavigation.Application;
import com.normerex.tacticalnavigation.R;
import com.normerex.tacticalnavigation.street_view.StreetViewPrepareActivity;
import com.normerex.tacticalnavigation.street_view.common.Enums;
import com.normerex.tacticalnavigation.street_view.model.PinsInfo;
import com.normerex.tacticalnavigation.street_view.model.TaskInfo;
import com.google.gson.Gson;

public class LibraryFrg extends DialogFragment implements View.OnClickListener{

    /**
     * Host activity, set by a cast in onAttach; the pin list, settings, LiveData and task
     * scheduling all come from it. If attached to another activity type, the cast throws, the
     * exception is recorded, and this stays null.
     */
    private StreetViewPrepareActivity context;
    private Dialog dialog;
    private LinearLayout editLyt, exitLyt;
    private TextView editTxt;
    private RecyclerView recyclerView;
    private LibraryRva libraryRva;
    /**
     * Views owned by whoever opened the library. They stay null when the no-argument constructor
     * is used, which is why onDismiss checks each one.
     */
    private LinearLayout libraryLyt;
    private ImageView libraryBookImg,libraryArrowImg;
    /**
     * Non-null exactly while the observer is registered, so onResume registers only once and
     * onDismiss resets it.
     */
    private LiveData<TaskInfo> taskInfoChanged;
    private Gson gson;

    /**
     * Leaves the caller's views null, so only the Gson instance used for saving pins is prepared.
     */
    public LibraryFrg(){
        gson = new Gson();
    }

    public LibraryFrg(LinearLayout libraryLyt,ImageView libraryBookImg, ImageView libraryArrowImg){
        try {
            this.libraryLyt = libraryLyt;
            this.libraryBookImg = libraryBookImg;
            this.libraryArrowImg = libraryArrowImg;
            gson = new Gson();
        }catch (Exception e){
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onAttach(@NonNull Context mContext) {
        try {
            super.onAttach(mContext);
            context = (StreetViewPrepareActivity) mContext;
        }catch (Exception e){
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onResume() {
        try {
            super.onResume();
            // The observer is bound to the activity's lifecycle, not the fragment's, so it would
            // outlive the dialog. The null check stops a second registration on each resume, and
            // onDismiss removes it explicitly.
            if(taskInfoChanged == null){
                taskInfoChanged = context.getTaskInfoForObserve();
                taskInfoChanged.observe(context, taskInfoObserver);
            }
            // Rebinds every row from the activity's list, picking up changes made while the dialog
            // was paused.
            refreshPins();
        }catch (Exception e){
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        try {
            super.onDismiss(dialog);
            // Cancel a still-pending hide so the layout made visible below is not hidden again
            // after dismissal.
            libraryImgHandler.removeCallbacks(libraryImgRunnable);
            if(libraryBookImg != null) libraryBookImg.setSelected(false);
            if(libraryArrowImg != null) libraryArrowImg.setSelected(false);
            if(libraryLyt != null) libraryLyt.setVisibility(View.VISIBLE);
            if(taskInfoChanged != null){
                taskInfoChanged.removeObserver(taskInfoObserver);
                taskInfoChanged = null;
            }
        }catch (Exception e){
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Each case acts only when the payload is a PinsInfo; other payloads and other message values
     * are ignored.
     */
    Observer<TaskInfo> taskInfoObserver = new Observer<TaskInfo>() {
        @Override
        public void onChanged(TaskInfo taskInfo) {
            try {
                switch (taskInfo.liveDataMsg) {
                    case Delete:
                        if (taskInfo.data instanceof PinsInfo) {
                            PinsInfo data = (PinsInfo) taskInfo.data;
                            deleteItem(data);
                        }
                        break;
                    case Rename:
                        if (taskInfo.data instanceof PinsInfo) {
                            PinsInfo data = (PinsInfo) taskInfo.data;
                            renameItem(data);
                        }
                        break;
                    case RenameDone:
                        if (taskInfo.data instanceof PinsInfo) {
                            PinsInfo data = (PinsInfo) taskInfo.data;
                            // Find the renamed pin by equals and redraw only the first matching
                            // row; if none match, nothing is redrawn.
                            for(int i = 0;i<context.totalPinsInfo.size();i++){
                                if(context.totalPinsInfo.get(i).equals(data)){
                                    libraryRva.notifyItemChanged(i);
                                    break;
                                }
                            }
                        }
                        break;
                    case PrepareNavigate:
                        if (taskInfo.data instanceof PinsInfo) {
                            PinsInfo data = (PinsInfo) taskInfo.data;
                            prepareToNavigate(data);
                        }
                        break;
                }
            }catch (Exception e){
                Application.firebaseCrashlytics.recordException(e);
            }
        }
    };

    /**
     * Hides the caller's library layout once the delay set in onCreateDialog has passed.
     */
    Handler libraryImgHandler =  new Handler();
    Runnable libraryImgRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if(libraryLyt != null) {
                    libraryLyt.setVisibility(View.INVISIBLE);
                }
            }catch (Exception e){
                Application.firebaseCrashlytics.recordException(e);
            }
        }
    };

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Uses the activity set in onAttach; the window gets no title and a transparent
        // background.
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.street_view_fragment_library);

        // Copy the current window attributes first so that only width and height change, to fill
        // the screen.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.getWindow().setAttributes(layoutParams);

        try {
            editLyt = dialog.findViewById(R.id.libraryEditLyt);
            exitLyt = dialog.findViewById(R.id.libraryExitLyt);
            editTxt = dialog.findViewById(R.id.libraryEditTxt);
            editLyt.setOnClickListener(this);
            exitLyt.setOnClickListener(this);
            libraryRva = new LibraryRva(context);
            recyclerView = dialog.findViewById(R.id.libraryRecyclerView);
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            recyclerView.hasFixedSize();
            recyclerView.setAdapter(libraryRva);
            // The caller's layout goes invisible after 500 ms; onDismiss cancels this and makes it
            // visible again.
            libraryImgHandler.postDelayed(libraryImgRunnable,500);
        }catch (Exception e){
            Application.firebaseCrashlytics.recordException(e);
        }

        return dialog;
    }


    private void refreshPins(){
        try {
            libraryRva.notifyDataSetChanged();
        }catch (Exception e){
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Removes the first pin equal to the selected one, saves the remaining list as JSON through
     * configSettings, then reports the vanished position to the adapter. For example, deleting the
     * pin at index 2 of 5 saves four pins and animates the removal of row 2. If no pin matches,
     * nothing is saved.
     */
    private void deleteItem(PinsInfo selectedPinsInfo){
        try {
            for (int i = 0; i < context.totalPinsInfo.size(); i++) {
                PinsInfo pinsInfo = context.totalPinsInfo.get(i);
                if (pinsInfo.equals(selectedPinsInfo)) {
                    // Removing while iterating is harmless here only because the method returns
                    // right after.
                    context.totalPinsInfo.remove(pinsInfo);
                    String mData = gson.toJson(context.totalPinsInfo);
                    context.configSettings.setPins(mData);
                    libraryRva.notifyItemRemoved(i);
                    return;
                }
            }
        }catch (Exception e){
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    private void renameItem(PinsInfo selectedPinsInfo){
        try {
            context.commonUtility.showLibraryRenameDialog(selectedPinsInfo);
        }catch (Exception e){
            Application.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * The activity receives the pin as a Navigate task before the dialog closes, so onDismiss's
     * cleanup follows the scheduling.
     */
    private void prepareToNavigate(PinsInfo pinsInfo){
        try {
            context.scheduleTask(Enums.LiveDataMsg.Navigate, pinsInfo);
            dialog.dismiss();
        }catch (Exception e){
            Application.firebaseCrashlytics.recordException(e);
        }
    }


    @Override
    public void onClick(final View view) {
        try{
            // Disable the tapped view at once; the finally block re-enables it after 200 ms even
            // if handling threw.
            view.setEnabled(false);
            int i = view.getId();
            if (i == R.id.libraryExitLyt) {
                dialog.dismiss();
            } else if (i == R.id.libraryEditLyt) {
                // The label switches from Edit to Done when it reads "edit" in any case, and back
                // to Edit otherwise. The adapter's flag is flipped on every tap regardless of the
                // label text.
                if(editTxt.getText().toString().toLowerCase().equals("edit"))
                    editTxt.setText("Done");
                else
                    editTxt.setText("Edit");
                libraryRva.setEditBoolean();
                // A full rebind makes every visible row run its width animation for the new mode.
                libraryRva.notifyDataSetChanged();
            }
        }catch (Exception e){
            Application.firebaseCrashlytics.recordException(e);
        }finally {
            // re-enable the view shortly after to ignore repeated taps
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    view.setEnabled(true);
                }
            }, 200);
        }
    }
}
