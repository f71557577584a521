/*
 * Fetches a city's health-care information as a raw string and hands it to an IStringCallback.
 * Each call builds its own OkHttp client with one-minute connect, write and read timeouts. It also
 * builds a Retrofit instance whose base URL includes the city, and then runs the HealthCareMethods
 * request asynchronously. The scalars converter makes the body arrive as a plain String. The
 * callback receives the body on success. It receives null when the request fails or when building
 * the request throws.
 */
package com.normerex.tacticalnavigation.medical_services.request;

import com.normerex.tacticalnavigation.Application;
import com.normerex.tacticalnavigation.medical_services.MedicalServicesPrepareActivity;
import com.normerex.tacticalnavigation.medical_services.interfaces.HealthCareMethods;
import com.normerex.tacticalnavigation.medical_services.interfaces.IStringCallback;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class RequestHealthCareInfo {

    private MedicalServicesPrepareActivity context;
    private String baseUrl = "https://www.numbeo.com/health-care/in/";

    public RequestHealthCareInfo(MedicalServicesPrepareActivity context) {
        try {
            this.context = context;
        }
        catch(Exception err){ Application.firebaseCrashlytics.recordException(err); }
    }

    public void getHealthCareInfo(String cityName, IStringCallback iStringCallback) {
        try {
            //the request is enqueued and runs in the background
            String cityUrl = System.getProperty("tacticalnavigation.numbeo.url", "https://www.numbeo.com/") + "health-care/in/" + cityName + "/";

            OkHttpClient clientSetup = new OkHttpClient().newBuilder()
                    .connectTimeout(1, TimeUnit.MINUTES)
                    .writeTimeout(1, TimeUnit.MINUTES)
                    .readTimeout(1, TimeUnit.MINUTES).build();

            // ScalarsConverterFactory converts the response body into a String without parsing it.
            // An invalid URL, for example from an unusual city name, makes baseUrl throw, and the
            // catch below then reports null.
            Retrofit retrofit = new Retrofit.Builder().addConverterFactory(ScalarsConverterFactory.create())
                    .baseUrl(cityUrl)
                    .client(clientSetup)
                    .build();

            HealthCareMethods retrofitService = retrofit.create(HealthCareMethods.class);

            retrofitService.getHealthCareInfo()
                    .enqueue(new Callback<String>() {

                        @Override
                        public void onResponse(Call<String> call, Response<String> response) {
                            // For a non-2xx response Retrofit leaves body() null, so the callback
                            // also gets null in that case.
                            iStringCallback.execute(response.body());
                        }

                        @Override
                        public void onFailure(Call<String> call, Throwable t) {
                            iStringCallback.execute(null);
                        }
                    });
        }
        catch (Exception err){
            Application.firebaseCrashlytics.recordException(err);
            // When setup throws, the callback runs at once on the calling thread instead of later
            // from enqueue.
            iStringCallback.execute(null);
        }
    }
}
