// Stand-in for Fabric, which starts the Crashlytics kit: the kit here only logs, so starting it is a log line.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

public class Fabric {
    private static final String TAG = "Fabric";

    public static void with(Context context, Crashlytics... kits) {
        Log.i(TAG, "Started " + kits.length + " kit(s) for " + context.getPackageName());
    }
}
