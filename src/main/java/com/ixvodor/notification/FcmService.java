/*
 * Posts one PushMessage as the request body to fcm/send, resolved against the Retrofit base URL.
 */
package com.ixvodor.notification;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * The push endpoint.
 */
public interface FcmService {

    @POST("fcm/send")
    Call<PushResponse> send(@Body PushMessage message);
}
