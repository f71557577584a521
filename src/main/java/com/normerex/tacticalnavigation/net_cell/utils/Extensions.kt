/*
 * Adds a SHA-1 hex digest helper for strings and builds a readable device name from the build
 * properties.
 */
package com.normerex.tacticalnavigation.net_cell.utils

import android.os.Build

import java.security.MessageDigest

fun String.sha1():String = hashWithAlgorithm("SHA-1")

private fun String.hashWithAlgorithm(algorithm: String): String {
    return MessageDigest.getInstance(algorithm)
        .digest(toByteArray())
        .fold("", {str, it -> str + "%02x".format(it)})
}

fun getDeviceName(): String {
    val manufacturer = Build.MANUFACTURER
    val model = Build.MODEL
    // Skips repeating the maker when the model name already starts with it, ignoring case.
    if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
        return model.capitalize()
    } else {
        return manufacturer.capitalize() + " " + model
    }
}
