/*
 * Holds one cell tower record in which every field is nullable and defaults to null, so keys
 * missing from the JSON stay null. CellClusterItem.getTag fills it field by field in this
 * constructor order.
 */
package com.normerex.tacticalnavigation.net_cell.models

import com.google.gson.annotations.SerializedName

data class Cell(

    @SerializedName("radio")
    val radio: String? = null,

    @SerializedName("mcc")
    val mcc: Int? = null,

    @SerializedName("net")
    val net: Int? = null,

    @SerializedName("area")
    val area: Int? = null,

    @SerializedName("cell")
    val cell: Int? = null,

    @SerializedName("unit")
    val unit: Int? = null,

    @SerializedName("lon")
    val lon: Double? = null,

    @SerializedName("lat")
    val lat: Double? = null,

    @SerializedName("range")
    val range: Int? = null,

    @SerializedName("samples")
    val samples: Int? = null,

    @SerializedName("changeable")
    val changeable: Int? = null,

    @SerializedName("created")
    val created: Int? = null,

    @SerializedName("updated")
    val updated: Int? = null,

    @SerializedName("averageSignalStrength")
    val averageSignalStrength: Int? = null,

    ) {
    /**
     * Prints only the radio type and coordinates, in place of the data class default that lists
     * all fourteen fields.
     */
    override fun toString(): String {
        return "Cell(radio=$radio,  lon=$lon, lat=$lat)"
    }
}
