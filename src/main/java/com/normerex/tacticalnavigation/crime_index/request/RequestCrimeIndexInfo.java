/*
 * Fetches the crime index page for one city over HTTP and passes the raw response text to a
 * callback. getCrimeIndexInfo builds a base URL from a system property, or a default host,
 * followed by the city path. It then builds a fresh OkHttp client and Retrofit instance and
 * enqueues the request asynchronously. The callback gets the body string, or null when the
 * transport fails or when setting up the request throws; a setup exception is also recorded to
 * Crashlytics.
 */
package com.normerex.tacticalnavigation.crime_index.request;

import com.normerex.tacticalnavigation.Application;
import com.normerex.tacticalnavigation.crime_index.CrimeIndexPrepareActivity;
import com.normerex.tacticalnavigation.crime_index.interfaces.HealthCareMethods;
import com.normerex.tacticalnavigation.crime_index.interfaces.IStringCallback;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class RequestCrimeIndexInfo {

    private CrimeIndexPrepareActivity context;

    public RequestCrimeIndexInfo(CrimeIndexPrepareActivity context) {

        try{
            this.context = context;
        }catch (Exception e){
            Application.firebaseCrashlytics.recordException(e);
        }

    }

    public void getCrimeIndexInfo(String cityName, IStringCallback iStringCallback){

        try{
            // The city name is inserted as a path segment, and the URL ends with a slash as
            // Retrofit's baseUrl requires. For example, "Berlin" with the property unset gives the
            // default host followed by crime/in/Berlin/.
            String baseUrl = System.getProperty("tacticalnavigation.numbeo.url", "https://www.numbeo.com/") + "crime/in/" + cityName + "/";

            // Connect, write and read each time out after one minute. This client is built anew on
            // every call and is not shared.
            OkHttpClient client = new OkHttpClient().newBuilder()
                    .connectTimeout(1, TimeUnit.MINUTES)
                    .writeTimeout(1, TimeUnit.MINUTES)
                    .readTimeout(1, TimeUnit.MINUTES)
                    .build();


            // The scalars converter lets the service return the body as a plain String instead of
            // a parsed object.
            Retrofit retrofit = new Retrofit.Builder()
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .baseUrl(baseUrl)
                    .client(client)
                    .build();

            HealthCareMethods service = retrofit.create(HealthCareMethods.class);
            Call<String> call = service.getHealthCareInfo();
            // enqueue returns at once and the request runs off the calling thread. On Android,
            // Retrofit delivers the callback on the main thread by default.
            call.enqueue(new Callback<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {

                    // Retrofit's body() is null for a non-2xx status, so an error response also
                    // reaches the callback as null.
                    iStringCallback.execute(response.body());

                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    iStringCallback.execute(null);
                }
            });
        }catch (Exception e){
            // Reached when building the client or URL throws, for example when baseUrl rejects a
            // malformed URL. The caller is still answered with null.
            Application.firebaseCrashlytics.recordException(e);
            iStringCallback.execute(null);
        }

    }

}
