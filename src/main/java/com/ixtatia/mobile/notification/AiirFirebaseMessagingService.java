/*
 * Receives Firebase messages and, while notifications are enabled in preferences, shows the
 * "default" data value as a notification that opens MainActivity. On Android O and later, a
 * low-importance channel named after the app is created before every post; creating a channel that
 * already exists again causes no error. Each notification takes the next value of a static
 * counter, so a new message never overwrites one already posted.
 */
package com.ixtatia.mobile.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.ixtatia.mobile.R;
import com.ixtatia.mobile.app.MainActivity;
import com.ixtatia.mobile.util.NotificationsPreferenceManager;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Handles receiving notifications and displaying them
 */
public class AiirFirebaseMessagingService extends FirebaseMessagingService {

    public static final String TAG = AiirFirebaseMessagingService.class.getSimpleName();

    // Each message gets an id of its own, so a new one does not replace those already shown
    private static int notificationId = (int) System.currentTimeMillis();

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // While notifications are disabled, messages are dropped rather than kept for later.
        if (NotificationsPreferenceManager.getNotificationsEnabled(getApplicationContext())) {
            super.onMessageReceived(remoteMessage);
            Map dataMap = remoteMessage.getData();
            // If the data has no "default" key, message is null and the notification shows only
            // its title.
            String message = (String) dataMap.get("default");
            this.showNotification(remoteMessage.getTtl(), message);
        }
    }

    private void createNotificationChannel(String channelName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel id and its visible name are both channelName, and low importance means
            // no sound, matching the lights and vibration turned off below.
            NotificationChannel channel = new NotificationChannel(channelName, channelName, NotificationManager.IMPORTANCE_LOW);
            channel.enableLights(false);
            channel.enableVibration(false);
            // Lets the full message show on the lock screen.
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(channel);
        }
    }

    private void showNotification(int ttl, String message) {

        Context context = getApplicationContext();
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // getSystemService may return null, and then nothing is posted.
        if (notificationManager == null) {
            Log.e(TAG, "null notification manager");
            return;
        }

        String appName = context.getString(R.string.app_name);
        String channelName = appName + " message";

        createNotificationChannel(channelName);

        // The builder starts with appName as its channel id, but setChannelId replaces it with
        // channelName so the notification lands in the channel created above; on O and later, a
        // notification whose channel does not exist is not shown.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, appName)
                .setContentTitle(appName)
                .setContentText(message)
                .setSmallIcon(R.drawable.ic_radio_white_24dp)
                .setChannelId(channelName);

        // launch app when notification is clicked
        Intent intent = new Intent(context, MainActivity.class);
        // This content intent is replaced by the one set from the task stack below, so only that
        // later intent takes effect.
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, 0);
        notificationBuilder.setContentIntent(pIntent);

        Intent resultIntent = new Intent(context, MainActivity.class);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntent(resultIntent);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share and refresh one
        // PendingIntent, which works here because the intent carries no extras.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setContentIntent(resultPendingIntent);

        Log.i(TAG, "Showing notification");
        Notification notification = notificationBuilder.build();

        // The post-increment gives consecutive messages distinct ids, so they pile up instead of
        // replacing each other.
        notificationManager.notify(notificationId++, notification);
    }

}
