/*
 * Reads and writes three notification flags in the app's default shared preferences, each
 * defaulting to false when absent. shouldRequestNotifications combines two of them: it is true
 * only while notifications are neither enabled nor already requested, so a fresh install returns
 * true until either setter stores true.
 */
package com.ixtatia.mobile.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class NotificationsPreferenceManager {
    /**
     * Package-private, so other helpers in this package reach the same preferences.
     */
    static SharedPreferences getPrefs(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    /**
     * apply() writes to disk asynchronously, but a get right after already sees the new value in
     * memory.
     */
    public static void setNotificationsEnabled(Context ctx, boolean enabled) {
        getPrefs(ctx).edit().putBoolean(PreferenceConstants.NOTIFICATIONS_ENABLED, enabled).apply();
    }

    public static boolean getNotificationsEnabled(Context ctx) {
        return getPrefs(ctx).getBoolean(PreferenceConstants.NOTIFICATIONS_ENABLED, false);
    }

    public static void setNotificationsRequested(Context ctx, boolean requested) {
        getPrefs(ctx).edit().putBoolean(PreferenceConstants.NOTIFICATIONS_REQUESTED, requested).apply();
    }

    public static boolean getNotificationsRequested(Context ctx) {
        return getPrefs(ctx).getBoolean(PreferenceConstants.NOTIFICATIONS_REQUESTED, false);
    }

    public static void setNotificationTokenRegistered(Context ctx, boolean registered) {
        getPrefs(ctx).edit().putBoolean(PreferenceConstants.NOTIFICATIONS_TOKEN_REGISTERED, registered).apply();
    }

    public static boolean getNotificationTokenRegistered(Context ctx) {
        return getPrefs(ctx).getBoolean(PreferenceConstants.NOTIFICATIONS_TOKEN_REGISTERED, false);
    }

    public static boolean shouldRequestNotifications(Context ctx) {
        return !getNotificationsEnabled(ctx) && !getNotificationsRequested(ctx);
    }
}
