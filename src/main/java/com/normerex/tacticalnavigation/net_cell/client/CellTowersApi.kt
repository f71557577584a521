/*
 * Declares two GET requests to the tower service, each returning a Single that Gson parses into a
 * Response. The first looks up one cell by four identifiers; the second finds towers within a
 * radius of a coordinate.
 */
package com.normerex.tacticalnavigation.net_cell.client

import com.normerex.tacticalnavigation.net_cell.models.Response

import io.reactivex.Single

import retrofit2.http.GET
import retrofit2.http.Query

interface CellTowersApi {

    @GET("towers")
    fun cellSearch(
        @Query("mcc") mcc: Int,
        @Query("net") net: Int,
        @Query("area") area: Int,
        @Query("cell") cell: Int
    ): Single<Response>

    @GET("radius")
    fun getTowersByLoaction(
        @Query("mcc") mcc: Int,
        @Query("lat") lat: Double,
        @Query("lon") lon: Double,
        @Query("radius") radius: Int
    ): Single<Response>
}
