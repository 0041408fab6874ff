package com.ixtatia.mobile.retrofit;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * POST {base_url}notifications/token, form fields token, guid and platform: 200 with true, or 400
 * with false when a field is missing or empty. A null argument leaves its field out.
 */
public interface NotificationTokenService {
    @FormUrlEncoded
    @POST("notifications/token")
    Call<Boolean> postNotificationToken(@Field("token") String token, @Field("guid") String guid, @Field("platform") String platform);
}
