package com.ixvodor.notification;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit client of the push endpoint. The system property "push.base.url", when set,
 * replaces the host that the caller names (runs and tests point it at this machine).
 */
public class RetrofitClient {

    public static Retrofit getRetrofit(String baseUrl) {
        return new Retrofit.Builder()
                .baseUrl(System.getProperty("push.base.url", baseUrl))
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }
}
