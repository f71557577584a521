/*
 * Fetches a crime index list as raw text from a configurable endpoint and passes it to a callback.
 * Unlike the per-city request, the URL, OkHttp client, Retrofit instance and service proxy are
 * field initializers. They are built once when an instance is constructed and reused by every call
 * to getCrimeIndexList. The callback gets the body string, or null on failure.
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

public class RequestCrimeIndexList {

    private CrimeIndexPrepareActivity context;
    /**
     * Read once per instance at construction, falling back to the default. Retrofit needs this
     * value to end with a slash.
     */
    private String baseUrl = System.getProperty("tacticalnavigation.crimeindex.url", "https://crime-index-api.example/");
    private OkHttpClient clientSetup = new OkHttpClient().newBuilder()
            .connectTimeout(1, TimeUnit.MINUTES)
            .writeTimeout(1, TimeUnit.MINUTES)
            .readTimeout(1, TimeUnit.MINUTES)
            .build();
    /**
     * Initializers run in declaration order, and Java forbids forward references here, so this
     * field must stay after baseUrl and clientSetup. A malformed URL throws while the object is
     * being constructed, outside the constructor's try block.
     */
    private Retrofit retrofit = new Retrofit.Builder()
            .addConverterFactory(ScalarsConverterFactory.create())
            .baseUrl(baseUrl)
            .client(clientSetup)
            .build();
    private HealthCareMethods retrofitService = retrofit.create(HealthCareMethods.class);

    public RequestCrimeIndexList(CrimeIndexPrepareActivity context) {

        try{
            this.context = context;
        }catch (Exception e){
            Application.firebaseCrashlytics.recordException(e);
        }

    }

    public void getCrimeIndexList(IStringCallback iStringCallback){

        try{
            // A new Call is created from the shared service on each invocation, because a Retrofit
            // Call can run only once.
            retrofitService.getHealthCareList().enqueue(new Callback<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {

                    // body() is null for a non-2xx status, so the callback receives null in that
                    // case too.
                    iStringCallback.execute(response.body());

                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    iStringCallback.execute(null);
                }
            });
        }catch (Exception e){
            Application.firebaseCrashlytics.recordException(e);
            // Reached only if creating or enqueuing the call throws; the caller is still answered
            // with null.
            iStringCallback.execute(null);
        }

    }

}
