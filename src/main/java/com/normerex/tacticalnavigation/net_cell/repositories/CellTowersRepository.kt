/*
 * Forwards cell-tower lookups to ApiFactory.cellTowersApi with the same arguments in the same
 * order. Each method returns that API's Single<Response> unchanged, so callers such as
 * CellIdMapViewModel choose the threads and subscribe.
 */
package com.normerex.tacticalnavigation.net_cell.repositories

import com.normerex.tacticalnavigation.net_cell.client.ApiFactory
import com.normerex.tacticalnavigation.net_cell.models.Response

import io.reactivex.Single

class CellTowersRepository {

    /**
     * Queries the API by the given mcc, net, area and cell values.
     */
    fun cellSearch(
        mcc: Int,
        net: Int,
        area: Int,
        cell: Int
    ): Single<Response> {
        return ApiFactory.cellTowersApi.cellSearch(
            mcc,
            net,
            area,
            cell
        )
    }

    fun getTowersByLoaction(mcc: Int, lat: Double, lon: Double, radius:Int): Single<Response> {
        return ApiFactory.cellTowersApi.getTowersByLoaction(
            mcc,
            lat,
            lon,
            radius

            )
    }
}
