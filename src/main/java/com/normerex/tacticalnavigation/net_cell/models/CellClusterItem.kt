/*
 * Holds one tower record parsed by Gson from a Response and lets the Maps clustering library place
 * it on the map. Its position comes from lat and lon, its title is the cell value and its snippet
 * is the range. The setters are private, so values arrive only through Gson, which writes fields
 * by reflection. getTag copies all fourteen values into an immutable Cell.
 */
package com.normerex.tacticalnavigation.net_cell.models

import com.google.android.gms.maps.model.LatLng
import com.google.gson.annotations.SerializedName
import com.google.maps.android.clustering.ClusterItem

class CellClusterItem : ClusterItem {

    @SerializedName("radio")
    var radio: String? = null
        private set

    @SerializedName("mcc")
    var mcc: Int? = null
        private set

    @SerializedName("net")
    var net: Int? = null
        private set

    @SerializedName("area")
    var area: Int? = null
        private set

    @SerializedName("cell")
    var cell: Int? = null
        private set

    @SerializedName("unit")
    var unit: Int? = null
        private set

    @SerializedName("lon")
    var lon: Double? = null
        private set

    @SerializedName("lat")
    var lat: Double? = null
        private set

    @SerializedName("range")
    var range: Int? = null
        private set

    @SerializedName("samples")
    var samples: Int? = null
        private set

    @SerializedName("changeable")
    var changeable: Int? = null
        private set

    @SerializedName("created")
    var created: Int? = null
        private set

    @SerializedName("updated")
    var updated: Int? = null
        private set

    @SerializedName("averageSignalStrength")
    var averageSignalStrength: Int? = null
        private set


    /**
     * Throws NullPointerException if the JSON lacked lat or lon, because both are forced with !!.
     */
    override fun getPosition(): LatLng {
        return LatLng(lat!!, lon!!)
    }

    /**
     * A missing cell yields the text "null", since toString on a null Int? returns that string;
     * the same holds for range in getSnippet.
     */
    override fun getTitle(): String {
        return cell.toString()
    }

    override fun getSnippet(): String {
        return range.toString()
    }

    fun getTag(): Cell {
        return Cell(
            radio,
            mcc,
            net,
            area,
            cell,
            unit,
            lon,
            lat,
            range,
            samples,
            changeable,
            created,
            updated,
            averageSignalStrength
        )
    }
}
