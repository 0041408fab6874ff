/*
 * Builds and posts the app's playback, reminder and alarm notifications. The playback notification
 * goes through the NotificationManager and id given to the constructor; its buttons send service
 * intents to Streamer, and the built notification is returned to the caller. Reminder and alarm
 * notifications fetch a NotificationManager from the Context instead, and a reminder with an image
 * is only posted after Glide finishes loading it. On Android O and later, each show method first
 * creates the channel it posts to. removeAllNotifications cancels through the constructor's
 * manager.
 */
package com.ixtatia.mobile.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.ixtatia.mobile.R;
import com.ixtatia.mobile.app.MainActivity;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import static com.ixtatia.mobile.service.StreamerConstants.ACTION_LIVE;
import static com.ixtatia.mobile.service.StreamerConstants.ACTION_PAUSE;
import static com.ixtatia.mobile.service.StreamerConstants.ACTION_PLAY;
import static com.ixtatia.mobile.service.StreamerConstants.ACTION_RESUME;
import static com.ixtatia.mobile.service.StreamerConstants.ACTION_STOP;
import static com.ixtatia.mobile.service.StreamerConstants.EXTRA_ACTION;
import static com.ixtatia.mobile.service.StreamerConstants.INTENT_ACTION_LIVE;
import static com.ixtatia.mobile.service.StreamerConstants.INTENT_ACTION_PAUSE;
import static com.ixtatia.mobile.service.StreamerConstants.INTENT_ACTION_PLAY;
import static com.ixtatia.mobile.service.StreamerConstants.INTENT_ACTION_RESUME;
import static com.ixtatia.mobile.service.StreamerConstants.INTENT_ACTION_STOP;
import static com.ixtatia.mobile.service.StreamerConstants.NOTIFICATION_REQUEST_CODE;

/**
 * Builds and posts the playback, reminder and alarm notifications. The playback notification uses a
 * silent channel whose id is the app name; reminders and alarms use one that sounds and lights, whose
 * id adds ALERT_CHANNEL_SUFFIX.
 */
public class StreamingNotificationManager {

    /**
     * The log tag is the simple class name.
     */
    public static final String TAG = StreamingNotificationManager.class.getSimpleName();

    /**
     * Holds the last reminder built, assigned by whichever of the three posting paths in
     * showReminderNotification runs.
     */
    private Notification reminderNotification;

    private Notification alarmNotification;

    private static final String TWO_DIGITS = "%02d";

    private NotificationManager notificationManager;

    /**
     * Reminders are posted at this base plus the reminder id, so reminderId 7 gives 121298, and
     * alarms at ALARM_NOTIFICATION_ID plus notificationId. Posting again at the same id replaces
     * the earlier notification.
     */
    private static final int REMINDER_NOTIFICATION_ID = 121291;
    private static final int ALARM_NOTIFICATION_ID = 121292;

    private static final String ALERT_CHANNEL_SUFFIX = " alerts";

    /**
     * This is the id of the playback notification and also the offset added to
     * ALARM_NOTIFICATION_ID for alarms.
     */
    private int notificationId;

    /**
     * Chooses which icon, extra text and single action button the playback notification shows.
     */
    enum NotificationActionState {
        CANCEL,
        STOP,
        PLAY,
        PAUSE,
        ON_DEMAND
    }

    public StreamingNotificationManager(NotificationManager notificationManager, int notificationId) {
        this.notificationManager = notificationManager;
        this.notificationId = notificationId;
    }

    /**
     * Rebuilds the whole playback notification on each call and posts it under notificationId, so
     * repeated calls update it in place. Each of the five states adds exactly one action, so a
     * notification is returned for every state. Without an action, nothing is posted and null is
     * returned.
     */
    public Notification showNotification(Context context, String title, String description,
                                long duration, long currentPosition,
                                NotificationActionState notificationState) {
        Log.i(TAG, "Requested to show notification");

        String appName = context.getString(R.string.app_name);

        // On O and later the channel must exist before posting to it. The app name serves as both
        // the channel id and its name, with low importance, so this channel neither sounds nor
        // lights.
        createNotificationChannel(appName, NotificationManager.IMPORTANCE_LOW);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, appName);

        notificationBuilder.setContentTitle(title);
        // Ongoing stops the user from swiping the notification away. Only-alert-once keeps
        // frequent updates, such as progress ticks, from alerting again.
        notificationBuilder.setOngoing(true);
        notificationBuilder.setOnlyAlertOnce(true);
        notificationBuilder.setContentText(description);
        notificationBuilder.setSmallIcon(R.drawable.ic_play_arrow_white_36dp);
        notificationBuilder.setChannelId(appName);

        // Each button targets Streamer with an action string plus the matching int code under
        // EXTRA_ACTION. FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent
        // rather than keeping stale ones.
        Intent serviceStopIntent = new Intent(context, Streamer.class).setAction(INTENT_ACTION_STOP).putExtra(EXTRA_ACTION, ACTION_STOP);
        PendingIntent pendingStopIntent = PendingIntent.getService(context, NOTIFICATION_REQUEST_CODE, serviceStopIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent serviceResumeIntent = new Intent(context, Streamer.class).setAction(INTENT_ACTION_RESUME).putExtra(EXTRA_ACTION, ACTION_RESUME);
        PendingIntent pendingResumeIntent = PendingIntent.getService(context, NOTIFICATION_REQUEST_CODE, serviceResumeIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent servicePauseIntent = new Intent(context, Streamer.class).setAction(INTENT_ACTION_PAUSE).putExtra(EXTRA_ACTION, ACTION_PAUSE);
        PendingIntent pendingPauseIntent = PendingIntent.getService(context, NOTIFICATION_REQUEST_CODE, servicePauseIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent serviceLiveIntent = new Intent(context, Streamer.class).setAction(INTENT_ACTION_LIVE).putExtra(EXTRA_ACTION, ACTION_LIVE);
        PendingIntent pendingLiveIntent = PendingIntent.getService(context, NOTIFICATION_REQUEST_CODE, serviceLiveIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // PLAY shows the pause small icon with a resume button, and PAUSE shows the play icon with
        // a pause button.
        switch (notificationState) {
            case PLAY:
                notificationBuilder.setSmallIcon(R.drawable.ic_pause_white_36dp);
                notificationBuilder.addAction(R.drawable.ic_play_arrow_white_36dp, context.getString(R.string.resume), pendingResumeIntent);

                break;
            case PAUSE:
                notificationBuilder.setSmallIcon(R.drawable.ic_play_arrow_white_36dp);
                notificationBuilder.addAction(R.drawable.ic_pause_white_36dp, context.getString(R.string.pause), pendingPauseIntent);

                break;
            // STOP shows the live label as content info and a stop button.
            case STOP:
                notificationBuilder.setSmallIcon(R.drawable.ic_title_play);
                notificationBuilder.setContentInfo(context.getString(R.string.live));
                notificationBuilder.addAction(R.drawable.ic_stop_white_36dp, context.getString(R.string.stop), pendingStopIntent);

                break;
            // CANCEL swaps the description for the buffering text, and its cancel button sends the
            // same stop intent.
            case CANCEL:
                notificationBuilder.setContentText(context.getText(R.string.buffering));
                notificationBuilder.addAction(R.drawable.ic_cancel_white_24dp, context.getString(R.string.cancel), pendingStopIntent);


                break;
            case ON_DEMAND:

                // Hours, minutes and seconds are derived separately, and hours and minutes are
                // zero-padded only when the hours are nonzero. For example, 3,725,000 ms gives 1
                // h, 2 min and 5 s, so "01:02:05", while 125,000 ms gives "2:05".
                long fCurrentHours = TimeUnit.MILLISECONDS.toHours(currentPosition);

                long fCurrentMins = TimeUnit.MILLISECONDS.toMinutes(currentPosition) % 60;
                long fCurrentSecs = TimeUnit.MILLISECONDS.toSeconds(currentPosition) % 60;

                String fCurrentTime = (fCurrentHours > 0 ? String.format(Locale.getDefault(), TWO_DIGITS, fCurrentHours) + ":" : "")
                        + (fCurrentHours > 0 ? String.format(Locale.getDefault(), TWO_DIGITS, fCurrentMins) : fCurrentMins) + ":"
                        + String.format(Locale.getDefault(), TWO_DIGITS, fCurrentSecs);

                long fTotalHours = TimeUnit.MILLISECONDS.toHours(duration);
                long fTotalMins = TimeUnit.MILLISECONDS.toMinutes(duration) % 60;
                long fTotalSecs = TimeUnit.MILLISECONDS.toSeconds(duration) % 60;

                String fTotalTime = (fTotalHours > 0 ? String.format(Locale.getDefault(), TWO_DIGITS, fTotalHours) + ":" : "")
                        + (fTotalHours > 0 ? String.format(Locale.getDefault(), TWO_DIGITS, fTotalMins) : fTotalMins) + ":"
                        + String.format(Locale.getDefault(), TWO_DIGITS, fTotalSecs);

                // Progress takes ints, so both millisecond values are cast down and must fit in an
                // int. The bar is determinate, with the position out of the duration.
                notificationBuilder.setProgress((int) duration, (int) currentPosition, false);
                notificationBuilder.setContentInfo(fCurrentTime + " / " + fTotalTime);
                notificationBuilder.setContentText(description);

                // Only on-demand playback offers this button, which sends the live intent to
                // Streamer.
                notificationBuilder.addAction(R.drawable.ic_action_menu_live, context.getString(R.string.back_to_live), pendingLiveIntent);

                break;

            default:
                break;
        }

        Intent intent = new Intent(context, MainActivity.class);
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, 0);
        notificationBuilder.setContentIntent(pIntent);

        // This content intent opens MainActivity through a TaskStackBuilder, which gives Back a
        // proper stack. It is set last, so it is the one that tapping the notification fires.
        Intent resultIntent = new Intent(context, MainActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntent(resultIntent);
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setContentIntent(resultPendingIntent);

        Notification notification;

        Log.w(TAG, "Notification: " + notificationBuilder.toString());

        // only show the notification when it carries at least one action
        if (notificationBuilder.mActions != null && notificationBuilder.mActions.size() > 0) {
            Log.i(TAG, "Showing notification and starting foreground service");
            notification = notificationBuilder.build();
            // Posting under the same notificationId replaces any earlier playback notification.
            notificationManager.notify(notificationId, notification);
        } else {
            Log.w(TAG, "Notification was requested, but refusing to show it!");
            notification = null;
        }

        return notification;
    }

    /**
     * The channel id and user-visible name are both channelName. Below O this does nothing. Lights
     * are enabled only above low importance, so the alert channel lights and the playback channel
     * does not, and vibration is off on both. Creating an existing channel again is allowed, so
     * the method can run before every post.
     */
    private void createNotificationChannel(String channelName, int importance) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

            NotificationChannel channel = new NotificationChannel(channelName, channelName, importance);
            channel.enableLights(importance > NotificationManager.IMPORTANCE_LOW);
            channel.enableVibration(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Posts a reminder that sounds and lights on the alert channel; its id is
     * REMINDER_NOTIFICATION_ID plus the reminder id cast to int. Tapping it always sends the play
     * intent, but a play-now button is added only when nothing is playing. A non-empty imageUrl
     * delays posting until Glide calls back.
     */
    void showReminderNotification(Context context, String title, String stationName, String description, int color, boolean isPlaying, final String imageUrl, final long reminderId) {

        final String appName = context.getString(R.string.app_name);

        // This local manager shadows the field and is final so the anonymous Glide target can post
        // through it.
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        createNotificationChannel(appName + ALERT_CHANNEL_SUFFIX, NotificationManager.IMPORTANCE_DEFAULT);

        // The builder starts on the app-name channel, but the later setChannelId moves it to the
        // alert channel.
        final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, context.getString(R.string.app_name));

        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentInfo(stationName);
        notificationBuilder.setContentText(description);
        notificationBuilder.setSmallIcon(R.drawable.ic_alarm_white_24dp);
        // The light flashes in the given color, on for 1000 ms and off for 100 ms.
        notificationBuilder.setLights(color, 1000, 100);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setChannelId(appName + ALERT_CHANNEL_SUFFIX);

        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        notificationBuilder.setSound(notificationSound);

        Intent servicePlayIntent = new Intent(context, Streamer.class).setAction(INTENT_ACTION_PLAY).putExtra(EXTRA_ACTION, ACTION_PLAY);
        // Every reminder uses the same request code and an identical intent, so they all share one
        // PendingIntent.
        PendingIntent pendingPlayIntent = PendingIntent.getService(context, REMINDER_NOTIFICATION_ID, servicePlayIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        if (!isPlaying) {
            notificationBuilder.addAction(R.drawable.ic_play_arrow_white_36dp, context.getString(R.string.play_now), pendingPlayIntent);
        }

        notificationBuilder.setContentIntent(pendingPlayIntent);

        if (!TextUtils.isEmpty(imageUrl)) {

            // With an image, the notification is posted later on Glide's callback, not before this
            // method returns; a failed load posts it without the image.
            Glide.with(context)
                    .load(imageUrl)
                    .asBitmap()
                    .into(new SimpleTarget<Bitmap>(400, 400) {

                        @Override
                        public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                            // BigPictureStyle wraps the same builder, so the expanded notification
                            // keeps all the fields set above and adds the loaded bitmap.
                            reminderNotification = new NotificationCompat.BigPictureStyle(notificationBuilder).bigPicture(bitmap).build();

                            notificationManager.notify(REMINDER_NOTIFICATION_ID + (int) reminderId, reminderNotification);
                        }

                        // Without its image the reminder is still posted, as one without an image
                        @Override
                        public void onLoadFailed(Exception e, Drawable errorDrawable) {
                            reminderNotification = notificationBuilder.build();
                            notificationManager.notify(REMINDER_NOTIFICATION_ID + (int) reminderId, reminderNotification);
                        }
                    });

        } else {

            // Without an image URL the reminder is built and posted before this method returns.
            reminderNotification = notificationBuilder.build();

            notificationManager.notify(REMINDER_NOTIFICATION_ID + (int) reminderId, reminderNotification);
        }

    }

    /**
     * Posts an alarm on the alert channel at ALARM_NOTIFICATION_ID plus notificationId, so
     * notificationId 1 gives 121293. Every alarm from one instance therefore replaces the previous
     * one.
     */
    public void showAlarmNotification(Context context, String title, Bitmap logo, int color, String message, String details) {

        String appName = context.getString(R.string.app_name);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        createNotificationChannel(appName + ALERT_CHANNEL_SUFFIX, NotificationManager.IMPORTANCE_DEFAULT);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, context.getString(R.string.app_name));

        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(message);
        notificationBuilder.setContentInfo(details);
        // The details string is shown twice, as content info and as subtext.
        notificationBuilder.setSubText(details);
        notificationBuilder.setSmallIcon(R.drawable.ic_play_arrow_white_36dp);
        notificationBuilder.setLargeIcon(logo);
        notificationBuilder.setLights(color, 1000, 100);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setChannelId(appName + ALERT_CHANNEL_SUFFIX);

        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        notificationBuilder.setSound(notificationSound);

        // Unlike the service intents, tapping the alarm sends a broadcast carrying only the play
        // action string, with no component. It reaches receivers registered for that action.
        Intent notificationPlay = new Intent(INTENT_ACTION_PLAY);
        PendingIntent pendingNotificationIntent = PendingIntent.getBroadcast(context, 0, notificationPlay, 0);
        notificationBuilder.setContentIntent(pendingNotificationIntent);

        alarmNotification = notificationBuilder.build();

        notificationManager.notify(ALARM_NOTIFICATION_ID + notificationId, alarmNotification);
    }

    /**
     * cancelAll on the constructor's manager cancels every notification this app has posted,
     * including reminders and alarms.
     */
    public void removeAllNotifications() {
        notificationManager.cancelAll();
    }

    public int getNotificationId() {
        return notificationId;
    }

}
