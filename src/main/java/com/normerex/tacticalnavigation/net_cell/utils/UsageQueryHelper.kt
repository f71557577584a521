package com.normerex.tacticalnavigation.net_cell.utils

class UsageQueryHelper {

    /**
     * One active SIM subscription: its subscriber id, carrier name and the ISO country code its
     * subscription reports, which SIM info shows as the country code (empty when unknown).
     */
    class CarrierInfo(val subscriberId: String, val operatorName: String, countryIso: String?) {
        val networkType: String = countryIso ?: ""
    }
}
