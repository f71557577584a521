/*
 * Has no request methods, so its Retrofit proxy exposes no calls.
 */
package com.normerex.tacticalnavigation.net_cell.client

interface GeoApi {
}
