/*
 * Small extensions used across the area calculator: string repetition, density-based pixel
 * conversion, decimal rounding, snackbar helpers, cursor column reads and permission checks. Each
 * snackbar overload resolves its string resources and passes them to the four-argument String
 * version, which adds an action only when an action message is given.
 */
package com.normerex.tacticalnavigation.measure_map.areacalculator.common

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.database.Cursor
import android.net.Uri
import android.provider.Settings
import android.view.View
import androidx.core.content.ContextCompat
import com.google.android.material.snackbar.Snackbar
import java.util.Locale
import kotlin.math.pow
import kotlin.math.roundToInt

// Repeats this string x times.
operator fun String.times(x: Int): String = buildString {
    // When x is zero or negative the range is empty, so the result is an empty string.
    for (i in 1..x) {
        append(this@times)
    }
}

/**
 * Multiplies by the screen density and truncates the result; at density 2.75, 10.toPx is 27.
 */
val Int.toPx: Int
    get() = (this * Resources.getSystem().displayMetrics.density).toInt()

val Int.toDp: Int
    get() = (this / Resources.getSystem().displayMetrics.density).toInt()

fun Number.roundTo(numFractionDigits: Int): Double {
    val pattern = "%.${numFractionDigits}f"
    return String.format(Locale.ENGLISH, pattern, this.toDouble()).toDouble()
}

fun Double.roundTo(numFractionDigits: Int): Double {
    val factor = 10.0.pow(numFractionDigits.toDouble())
    // Scales, rounds to the nearest Int and scales back: 3.14159 with 2 digits becomes 314 / 100.0
    // = 3.14. A Double receiver uses this overload rather than Number.roundTo.
    return (this * factor).roundToInt() / factor
}


fun Context.openAppSystemSettings() {
    startActivity(Intent().apply {
        action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        data = Uri.fromParts("package", packageName, null)
    })
}

fun View.showSnackbar(msgId: Int, length: Int) =
    showSnackbar(context.getString(msgId), length)

fun View.showSnackbar(
    msg: String, length: Int
) = showSnackbar(msg, length, null) {}

fun View.showSnackbar(
    msgId: Int,
    length: Int,
    actionMessageId: Int,
    action: (View) -> Unit
) = showSnackbar(context.getString(msgId), length, context.getString(actionMessageId), action)

fun View.showSnackbar(
    msg: String,
    length: Int,
    actionMessage: CharSequence?,
    action: (View) -> Unit
) {
    Snackbar.make(this, msg, length).also { snackbar ->
        actionMessage?.let { snackbar.setAction(it) { action(this) } }
        snackbar.show()
    }
}

fun Cursor.getStringValue(key: String): String? {
    return this.getString(this.getColumnIndex(key))
}

fun Cursor.getIntValue(key: String): Int {
    return this.getInt(this.getColumnIndex(key))
}

fun Context.hasPermissions(permissionList: Set<String>): Boolean = permissionList.all { permission ->
    hasPermission(permission)
}

fun Context.hasPermission(permission: String): Boolean = ContextCompat.checkSelfPermission(
    this, permission
) == PackageManager.PERMISSION_GRANTED

/**
 * Returns true when every result is granted; an empty array also yields true.
 */
fun Context.confirmPermissionResults(results: IntArray): Boolean = results.none { result ->
    result != PackageManager.PERMISSION_GRANTED
}
