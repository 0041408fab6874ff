package com.ixtatia.mobile.retrofit;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Retrofit clients for the backend. The base url must end in "/"; JSON bodies go through Gson.
 */
public class AiirRetrofitClient {

    public static RadioInfoService getClient(String baseUrl) {
        return build(baseUrl).create(RadioInfoService.class);
    }

    public static NotificationTokenService getPostClient(String baseUrl) {
        return build(baseUrl).create(NotificationTokenService.class);
    }

    private static Retrofit build(String baseUrl) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                // Callbacks run on the main thread, since the callers show dialogs from them.
                // Retrofit only does this by itself when it detects the Dalvik/ART VM by name.
                .callbackExecutor(new Executor() {
                    @Override
                    public void execute(Runnable command) {
                        mainHandler.post(command);
                    }
                })
                .build();
    }
}
