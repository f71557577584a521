package com.normerex.tacticalnavigation.net_cell.client

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Network interceptor of the cell-tower client. The code names no credential or scheme for the
 * tower server, so requests go out as they are; the answer is asked for as JSON.
 */
class AuthInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request().newBuilder()
            .header("Accept", "application/json")
            .build()
        return chain.proceed(request)
    }
}
