/*
 * Builds the HTTP client and the Retrofit proxies that ApiFactory hands out. buildHttpClient
 * applies one timeout in seconds to connect, read and write, and adds AuthInterceptor as a network
 * interceptor. buildRetrofit then attaches that client, an RxJava 2 call adapter and a Gson
 * converter.
 */
package com.normerex.tacticalnavigation.net_cell.client

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

object NetworkFactory {

    fun <T> buildRetrofit(clazz: Class<T>,
                          baseUrl: String, okHttpClient: OkHttpClient): T {
        // Retrofit's builder rejects a base URL that does not end in a slash, and this includes a
        // system-property override.
        return Retrofit
            .Builder()
            .baseUrl(baseUrl)
            .client(okHttpClient)
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(clazz)
    }

    fun buildHttpClient(timeout: Long = 5L): OkHttpClient {
        return OkHttpClient.Builder()
            .connectTimeout(timeout, TimeUnit.SECONDS)
            .readTimeout(timeout, TimeUnit.SECONDS)
            .writeTimeout(timeout, TimeUnit.SECONDS)
            .apply {
                addNetworkInterceptor(AuthInterceptor())
            }
            .build()
    }

}
