/*
 * A Retrofit service declaring two GET requests, each returning the raw response body as a String.
 */
package com.normerex.tacticalnavigation.medical_services.interfaces;

import retrofit2.Call;
import retrofit2.http.GET;

public interface HealthCareMethods {

    @GET("dev/get_health_care")
    Call<String> getHealthCareList();


    @GET(" ")
    Call<String> getHealthCareInfo();
}
