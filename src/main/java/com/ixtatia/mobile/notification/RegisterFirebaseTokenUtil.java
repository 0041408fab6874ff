/*
 * Sends the current Firebase token, the app's guid and the platform "android" to the backend, then
 * records success in preferences. The call is made asynchronously with enqueue.
 */
package com.ixtatia.mobile.notification;

import android.content.Context;
import android.util.Log;

import com.ixtatia.mobile.R;
import com.ixtatia.mobile.retrofit.AiirRetrofitClient;
import com.ixtatia.mobile.util.NotificationsPreferenceManager;
import com.google.firebase.iid.FirebaseInstanceId;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RegisterFirebaseTokenUtil {
    public static final String TAG = RegisterFirebaseTokenUtil.class.getSimpleName();

    public static final String PLATFORM = "android";

    public static void registerNewToken(final Context context) {
        Call<Boolean> registerCall = AiirRetrofitClient.getPostClient(context.getString(R.string.base_url)).postNotificationToken(
                FirebaseInstanceId.getInstance().getToken(), context.getString(R.string.guid), PLATFORM);

        registerCall.enqueue(new Callback<Boolean>() {
            @Override
            public void onResponse(Call<Boolean> call, Response<Boolean> response) {
                // Only a 2xx response sets the registered flag, and the returned Boolean body is
                // not checked; any other result leaves the flag false.
                if (response.isSuccessful()) {
                    // Token was successfully opted into the backend
                    NotificationsPreferenceManager.setNotificationTokenRegistered(context, true);
                }
            }

            @Override
            public void onFailure(Call<Boolean> call, Throwable t) {
                // A failure is only logged, and nothing here retries it.
                Log.e(TAG, t.getLocalizedMessage());
            }
        });
    }
}
