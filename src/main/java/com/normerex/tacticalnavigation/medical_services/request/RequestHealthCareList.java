/*
 * Fetches a health-care list as a raw string through one Retrofit service that is created once per
 * instance. The field initializers build the OkHttp client with one-minute timeouts, then Retrofit
 * with the scalars converter, then the HealthCareMethods service. getHealthCareList enqueues the
 * request and passes the body, or null on failure, to the caller's IStringCallback. Because the
 * service is reused, repeated calls share one client and connection setup.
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

public class RequestHealthCareList {

    private MedicalServicesPrepareActivity context;
    /**
     * Comes from a system property when one is set, otherwise from the default. It must be
     * declared before retrofit, because Java runs field initializers top to bottom and the
     * Retrofit builder reads it.
     */
    private String baseUrl = System.getProperty("tacticalnavigation.healthcare.url", "https://healthcare-api.example/");
    private OkHttpClient clientSetup = new OkHttpClient().newBuilder()
            .connectTimeout(1, TimeUnit.MINUTES)
            .writeTimeout(1, TimeUnit.MINUTES)
            .readTimeout(1, TimeUnit.MINUTES).build();
    private Retrofit retrofit = new Retrofit.Builder().addConverterFactory(ScalarsConverterFactory.create())
            .baseUrl(baseUrl)
            .client(clientSetup)
            .build();
    /**
     * Created once from the retrofit field, so every getHealthCareList call on this instance goes
     * through the same service.
     */
    private HealthCareMethods retrofitService = retrofit.create(HealthCareMethods.class);

    public RequestHealthCareList(MedicalServicesPrepareActivity context) {
        try {
            this.context = context;
        }
        catch(Exception err){ Application.firebaseCrashlytics.recordException(err); }
    }

    public void getHealthCareList(IStringCallback iStringCallback) {
        try {
            retrofitService.getHealthCareList()
                    .enqueue(new Callback<String>() {

                        @Override
                        public void onResponse(Call<String> call, Response<String> response) {
                            // response.body() is null for a non-2xx response, so callers must
                            // handle null both here and on failure.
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
            // An exception thrown while enqueuing is recorded, and the callback gets null
            // synchronously.
            iStringCallback.execute(null);
        }
    }




}
