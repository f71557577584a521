/*
 * Gson fills these fields from a reply's "data", "message" and "count" keys; any absent key leaves
 * its field null.
 */
package com.normerex.tacticalnavigation.net_cell.models

import com.google.gson.annotations.SerializedName

data class ResponseCell(
    @SerializedName("data")
    val articles: List<Cell>? = null,

    @SerializedName("message")
    val message: String? = null,
    @SerializedName("count")
    val count: Int? = null
)
