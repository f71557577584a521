/*
 * Declares Retrofit GET calls that hand each response body back as a raw string.
 */
package com.normerex.tacticalnavigation.crime_index.interfaces;

import retrofit2.Call;
import retrofit2.http.GET;

public interface HealthCareMethods {
    @GET("dev/get_health_care")
    Call<String> getHealthCareList ();

    @GET(" ")
    Call<String> getHealthCareInfo ();
}
