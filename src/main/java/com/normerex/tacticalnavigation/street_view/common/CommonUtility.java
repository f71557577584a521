/*
 * Builds the street-view screen's toasts and dialogs for one StreetViewPrepareActivity, which
 * supplies the window context and owns the pin list, settings store and bottom button layout that
 * the dialogs change. Rename dialogs fill an edit field, show the soft keyboard when shown and
 * hide it on dismiss; the library and dropped-marker flows then write the whole totalPinsInfo list
 * back as JSON through configSettings.setPins. Marker click dialogs sit at the bottom edge, hide
 * the bottom buttons while open, and find the pin behind a marker by exact latitude/longitude
 * equality. The progress dialog is kept in a field so a later dismissProgressDialog call can close
 * it. Each public method wraps its setup in try/catch and reports failures to Crashlytics instead
 * of throwing.
 */
package com.normerex.tacticalnavigation.street_view.common;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.normerex.tacticalnavigation.Application;
import com.normerex.tacticalnavigation.R;
import com.normerex.tacticalnavigation.street_view.StreetViewPrepareActivity;
import com.normerex.tacticalnavigation.street_view.interfaces.IStringCallback;
import com.normerex.tacticalnavigation.street_view.model.PinInfo;
import com.normerex.tacticalnavigation.street_view.model.PinsInfo;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.Gson;

import java.util.ArrayList;

public class CommonUtility {
	/**
	 * Used both to build every dialog and as the owner of totalPinsInfo, configSettings,
	 * scheduleTask and the bottom button layout.
	 */
	private final StreetViewPrepareActivity context;
	/**
	 * One Gson instance, reused to turn the full totalPinsInfo list into the JSON string passed to
	 * setPins.
	 */
	private Gson gson;
	/**
	 * Null until showProgressDialog first runs; each call replaces it, so dismissProgressDialog
	 * reaches only the most recent progress dialog.
	 */
	private Dialog progressDialog;

	public CommonUtility(StreetViewPrepareActivity context) {
		this.context = context;
		this.gson = new Gson();
	}

	public void showToast(String msg) {
		try {
			Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			Application.firebaseCrashlytics.recordException(e);
		}
	}

	/**
	 * Save writes the edited name into the matching entry of the activity's list, then persists
	 * and announces it; Cancel, back or an outside touch closes the dialog without changes.
	 */
	public void showLibraryRenameDialog(final PinsInfo selectedPinsInfo) {
		try {
			final Dialog dialog = new Dialog(context);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			// With a transparent window background, only the background defined in the inflated
			// layout is drawn.
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			dialog.setCancelable(true);
			dialog.setContentView(R.layout.street_view_rename_library_dialog);

			final EditText editText = dialog.findViewById(R.id.renameLibraryDlgEditText);
			LinearLayout saveLyt = dialog.findViewById(R.id.renameLibraryDlgSaveLyt);
			LinearLayout cancelLyt = dialog.findViewById(R.id.renameLibraryDlgCancelLyt);

			if (selectedPinsInfo.name!= null) {
				editText.setText(selectedPinsInfo.name);
			}
			// Places the cursor after the prefilled name, or at 0 when no name was set.
			editText.setSelection(editText.getText().length());

			saveLyt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Finds the entry with PinsInfo.equals; if none matches, nothing is saved or
					// scheduled, but the dialog still closes.
					for (int i = 0; i < context.totalPinsInfo.size(); i++) {
						PinsInfo pi = context.totalPinsInfo.get(i);
						if (pi.equals(selectedPinsInfo)) {
							pi.name = editText.getText().toString();
							// The whole list is serialized, not just the renamed entry, so setPins
							// always receives the complete pin set.
							String json = gson.toJson(context.totalPinsInfo);
							context.configSettings.setPins(json);
							// RenameDone carries the renamed entry so the activity can update its
							// views after the save.
							context.scheduleTask(Enums.LiveDataMsg.RenameDone, pi);
							break;
						}
					}
					dialog.dismiss();
				}
			});
			cancelLyt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dialog.dismiss();
				}
			});
			// Fetched once and captured by both listeners, so showing and hiding the keyboard use
			// the same manager.
			final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			dialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialog) {
					// Requested in onShow because the edit field belongs to the dialog window only
					// once that window is showing.
					imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
				}
			});
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// Save, Cancel, back and outside touches all end here, so the keyboard is
					// hidden on every exit path.
					imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
				}
			});
			dialog.show();
		} catch (Exception e) {
			Application.firebaseCrashlytics.recordException(e);
		}
	}

	/**
	 * Only collects text: Save hands the field's current text, possibly empty, to the callback,
	 * and the caller decides what to update or store.
	 */
	public void showMarkerRenameDialog(String text, final IStringCallback callback) {
		try {
			final Dialog dialog = new Dialog(context);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			dialog.setCancelable(true);
			dialog.setContentView(R.layout.street_view_rename_marker_dialog);

			final EditText editText = dialog.findViewById(R.id.renameMarkerDlgEditText);
			LinearLayout saveLyt = dialog.findViewById(R.id.renameMarkerDlgSaveLyt);
			LinearLayout cancelLyt = dialog.findViewById(R.id.renameMarkerDlgCancelLyt);
			if (text != null) {
				editText.setText(text);
			}
			editText.setSelection(editText.getText().length());

			saveLyt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					String markerTitle = editText.getText().toString();
					callback.execute(markerTitle);
					dialog.dismiss();
				}
			});
			cancelLyt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dialog.dismiss();
				}
			});
			final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			dialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialog) {
					imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
				}
			});
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
				}
			});
			dialog.show();
		} catch (Exception e) {
			Application.firebaseCrashlytics.recordException(e);
		}
	}

	/**
	 * Works like showMarkerRenameDialog but inflates its own layout and view ids.
	 */
	public void showDroppedMarkerRenameDialog(String text, final IStringCallback callback) {
		try {
			final Dialog dialog = new Dialog(context);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			dialog.setCancelable(true);
			dialog.setContentView(R.layout.street_view_rename_dropped_marker_dialog);

			final EditText editText = dialog.findViewById(R.id.renameDroppedMarkerDlgEditText);
			LinearLayout saveLyt = dialog.findViewById(R.id.renameDroppedMarkerDlgSaveLyt);
			LinearLayout cancelLyt = dialog.findViewById(R.id.renameDroppedMarkerDlgCancelLyt);
			if (text != null) {
				editText.setText(text);
			}
			editText.setSelection(editText.getText().length());

			saveLyt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					String markerTitle = editText.getText().toString();
					callback.execute(markerTitle);
					dialog.dismiss();
				}
			});
			cancelLyt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dialog.dismiss();
				}
			});
			final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			dialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialog) {
					imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
				}
			});
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
				}
			});
			dialog.show();
		} catch (Exception e) {
			Application.firebaseCrashlytics.recordException(e);
		}
	}

	/**
	 * Rename and delete act on pinsInfo.dropPins in memory; this variant does not call setPins.
	 */
	public void showMarkerClickDialog(final Marker marker, final PinsInfo pinsInfo) {
		try {
			final Dialog dialog = new Dialog(context);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			dialog.setCancelable(true);
			dialog.setContentView(R.layout.street_view_marker_click_dialog);

			WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
			// Starts from the window's current attributes, then overrides size and gravity so the
			// dialog spans the full width at the bottom of the screen.
			wmlp.copyFrom(dialog.getWindow().getAttributes());
			wmlp.width = WindowManager.LayoutParams.MATCH_PARENT;
			wmlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
			wmlp.gravity = Gravity.BOTTOM;

			dialog.getWindow().setAttributes(wmlp);

			Button renameBtn = dialog.findViewById(R.id.markerClickDlgRenameBtn);
			Button deleteBtn = dialog.findViewById(R.id.markerClickDlgDeleteBtn);

			renameBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					final String markerTitle = marker.getTitle();
					// Opens a second dialog on top of this one; the callback runs only when its
					// Save is tapped.
					showMarkerRenameDialog(markerTitle, new IStringCallback() {
						@Override
						public void execute(String data) {
							double lat = marker.getPosition().latitude;
							double lng = marker.getPosition().longitude;
							ArrayList<PinInfo> droppedPinsInfo = pinsInfo.dropPins;
							for (int i = 0; i < droppedPinsInfo.size(); i++) {
								PinInfo pi = droppedPinsInfo.get(i);
								double lat1 = pi.lat;
								double lng1 = pi.lng;
								// Exact double comparison: a marker at (40.5, -3.25) matches a pin
								// stored as (40.5, -3.25), but not one at 40.5000001.
								if (lat == lat1 && lng == lng1) {
									pi.address = data;
									marker.setTitle(data);
									marker.showInfoWindow();
									break;
								}
							}
						}
					});
				}
			});
			deleteBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					double lat = marker.getPosition().latitude;
					double lng = marker.getPosition().longitude;
					ArrayList<PinInfo> droppedPinsInfo = pinsInfo.dropPins;
					for (int i = 0; i < droppedPinsInfo.size(); i++) {
						PinInfo pi = droppedPinsInfo.get(i);
						double lat1 = pi.lat;
						double lng1 = pi.lng;
						if (lat == lat1 && lng == lng1) {
							droppedPinsInfo.remove(pi);
							// Breaking right after the removal stops the index loop before it
							// reads the shifted list, so at most one pin is removed.
							break;
						}
					}
					// The marker leaves the map even when no stored pin matched its position.
					marker.remove();
					dialog.dismiss();
				}
			});

			dialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialog) {
					// The bottom buttons are hidden while the dialog covers the bottom edge and
					// shown again on any dismissal.
					context.hideBottomBtnLyt();
				}
			});
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					context.showBottomBtnLyt();
				}
			});

			dialog.show();
		} catch (Exception e) {
			Application.firebaseCrashlytics.recordException(e);
		}
	}

	/**
	 * Same flow as showMarkerClickDialog, but each successful rename or delete also saves
	 * totalPinsInfo.
	 */
	public void showDroppedMarkerClickDialog(final Marker marker, final PinsInfo navigatePinsInfo) {
		try {
			final Dialog dialog = new Dialog(context);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			dialog.setCancelable(true);
			dialog.setContentView(R.layout.street_view_dropped_marker_click_dialog);

			WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
			wmlp.copyFrom(dialog.getWindow().getAttributes());
			wmlp.width = WindowManager.LayoutParams.MATCH_PARENT;
			wmlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
			wmlp.gravity = Gravity.BOTTOM;

			dialog.getWindow().setAttributes(wmlp);

			Button renameBtn = dialog.findViewById(R.id.droppedMarkerClickDlgRenameBtn);
			Button deleteBtn = dialog.findViewById(R.id.droppedMarkerClickDlgDeleteBtn);

			renameBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					final String markerTitle = marker.getTitle();
					showDroppedMarkerRenameDialog(markerTitle, new IStringCallback() {
						@Override
						public void execute(String data) {
							double lat = marker.getPosition().latitude;
							double lng = marker.getPosition().longitude;
							ArrayList<PinInfo> droppedPinsInfo = navigatePinsInfo.dropPins;
							for (int i = 0; i < droppedPinsInfo.size(); i++) {
								PinInfo pi = droppedPinsInfo.get(i);
								double lat1 = pi.lat;
								double lng1 = pi.lng;
								if (lat == lat1 && lng == lng1) {
									pi.address = data;
									// Only the full totalPinsInfo is saved, so a change to
									// navigatePinsInfo reaches storage only when that object is
									// one of its entries.
									String json = gson.toJson(context.totalPinsInfo);
									context.configSettings.setPins(json);
									marker.setTitle(data);
									marker.showInfoWindow();
									break;
								}
							}
						}
					});
				}
			});
			deleteBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					double lat = marker.getPosition().latitude;
					double lng = marker.getPosition().longitude;
					ArrayList<PinInfo> droppedPinsInfo = navigatePinsInfo.dropPins;
					for (int i = 0; i < droppedPinsInfo.size(); i++) {
						PinInfo pi = droppedPinsInfo.get(i);
						double lat1 = pi.lat;
						double lng1 = pi.lng;
						if (lat == lat1 && lng == lng1) {
							droppedPinsInfo.remove(pi);
							// Saved after the removal, so the stored JSON no longer contains the
							// deleted pin.
							String json = gson.toJson(context.totalPinsInfo);
							context.configSettings.setPins(json);
							break;
						}
					}
					marker.remove();
					dialog.dismiss();
				}
			});

			dialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialog) {
					context.hideBottomBtnLyt();
				}
			});
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					context.showBottomBtnLyt();
				}
			});

			dialog.show();
		} catch (Exception e) {
			Application.firebaseCrashlytics.recordException(e);
		}
	}

	public void showProgressDialog() {
		try {
			progressDialog = new Dialog(context);
			progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			// Back presses and outside touches cannot close it; only dismissProgressDialog does.
			progressDialog.setCancelable(false);
			progressDialog.setContentView(R.layout.street_view_progress_dialog);
			progressDialog.show();
		} catch (Exception e) {
			Application.firebaseCrashlytics.recordException(e);
		}
	}

	public void dismissProgressDialog() {
		try {
			// Does nothing when showProgressDialog never ran, failed before assigning the field,
			// or the dialog is already closed.
			if (progressDialog != null && progressDialog.isShowing()) {
				// Activity.isDestroyed exists only from API 17, so older devices dismiss without
				// checking whether the activity is gone.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
					if (!context.isDestroyed()) {
						progressDialog.dismiss();
					}
				} else {
					progressDialog.dismiss();
				}
			}
		} catch (Exception e) {
			Application.firebaseCrashlytics.recordException(e);
		}
	}
}
