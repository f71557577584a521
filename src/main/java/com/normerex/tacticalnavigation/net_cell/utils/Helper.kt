/*
 * Checks and requests the app's location and phone-state permissions, and every request goes
 * through the Activity passed in as a Context. requestAllPermissions first shows an explanation
 * that cannot be dismissed when phone-state access is missing, and only its Ok button sends the
 * combined request; otherwise it sends the request at once. Results arrive in the Activity's
 * onRequestPermissionsResult under one of the three request codes, which the caller must match.
 */
package com.normerex.tacticalnavigation.net_cell.utils

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat

class Helper {
    companion object{
        /**
         * The request codes tell which request a permission result belongs to, so each value must
         * differ from the others.
         */
        val READ_STATE_PERMISSION_REQUEST_CODE = 101
        val LOCATION_PERMISSION_REQUEST_CODE = 102
        val All_PERMISSION_REQUEST_CODE = 103

        /**
         * This checks only fine location, although the matching request asks for coarse and fine
         * together.
         */
        fun checkLocationPermissions(context: Context) : Boolean{
            return ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        }
        fun checkReadPhonePermissions(context: Context) : Boolean{
            return ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
        }

        fun requestLocationPermissions(context: Context){
            // The cast throws ClassCastException unless the Context is an Activity, so callers
            // must pass one.
            ActivityCompat.requestPermissions(context as Activity,
                arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.ACCESS_FINE_LOCATION),
                Companion.LOCATION_PERMISSION_REQUEST_CODE)
        }

        fun requestReadPhonePermissions(context: Context){
            ActivityCompat.requestPermissions(context as Activity,
                arrayOf(Manifest.permission.READ_PHONE_STATE),
                Companion.READ_STATE_PERMISSION_REQUEST_CODE)
            }

        fun requestAllPermissions(context: Context) {
            if (ActivityCompat.checkSelfPermission(
                    context,
                    Manifest.permission.READ_PHONE_STATE
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                // The explanation appears only while phone-state permission is not granted.
                val alertDialog = AlertDialog.Builder(context).create()
                alertDialog.setMessage("Manage phone calls permission is needed only for getting technical data of Sim card. App has no call functionality and does not require access to numbers.")
                // With no way to cancel, the user can leave only through Ok, so the permission
                // request always follows the dialog.
                alertDialog.setCancelable(false)

                alertDialog.setButton(
                    AlertDialog.BUTTON_POSITIVE, "Ok"
                ) { _, _ ->
                    ActivityCompat.requestPermissions(
                        context as Activity,
                        arrayOf(
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.READ_PHONE_STATE
                        ),
                        Companion.All_PERMISSION_REQUEST_CODE
                    )
                }

                // The positive button exists only once the dialog is shown, so its color is set in
                // the show listener.
                alertDialog.setOnShowListener { _: DialogInterface? ->
                    val btn = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                    btn.setTextColor(context.resources.getColor(android.R.color.black))
                }
                alertDialog.show()

            } else {
                // When phone-state access is already granted, all three permissions are requested
                // without the dialog.
                ActivityCompat.requestPermissions(
                    context as Activity,
                    arrayOf(
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.READ_PHONE_STATE
                    ),
                    Companion.All_PERMISSION_REQUEST_CODE
                    )
            }
        }
    }
}
