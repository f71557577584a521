/*
 * Wraps a tower query result. Gson maps the JSON key data into articles, next to the message and
 * count fields.
 */
package com.normerex.tacticalnavigation.net_cell.models

import com.google.gson.annotations.SerializedName

data class Response(

    @SerializedName("data")
    val articles: List<CellClusterItem>? = null,

    @SerializedName("message")
    val message: String? = null,

    @SerializedName("count")
    val count: Int? = null


)
