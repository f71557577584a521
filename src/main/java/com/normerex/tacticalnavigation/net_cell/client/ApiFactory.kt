/*
 * Builds one Retrofit proxy per API, each with its own HTTP client using the default timeout. The
 * cell-tower base URL can be overridden by a system property; the geo URL is fixed.
 */
package com.normerex.tacticalnavigation.net_cell.client

object ApiFactory {

    private const val BASE_URL = "https://203.0.113.10/api/"
    private const val BASE1_URL = "https://www.googleapis.com/"

    val cellTowersApi: CellTowersApi = NetworkFactory.buildRetrofit(CellTowersApi::class.java,
        System.getProperty("tacticalnavigation.celltowers.url", BASE_URL),
        NetworkFactory.buildHttpClient())

    val geoApi: GeoApi = NetworkFactory.buildRetrofit(GeoApi::class.java,
        BASE1_URL,
        NetworkFactory.buildHttpClient())

}
