/*
 * Runs the station's audio stream as an Android service that is both started with int "action"
 * extras and bound in-process through LocalBinder. Playback goes through an AudioController, while
 * a set of boolean flags (playing, paused, buffering, seeking, on-demand, supposed-to-be-playing)
 * records the state. sendBroadcastIntent copies those flags to a ".playstatechanged" broadcast,
 * the lock-screen RemoteControlClient and the home-screen widget. Headset, network, call-state and
 * audio-focus listeners stop playback, and isSupposedToBePlaying decides whether a later event
 * restarts it. Alarm intents are filtered by weekday before AlarmActivity opens, and startAlarm
 * plays the device alarm tone if the stream has not started within 8 seconds. onCreate sets up
 * stationSettings, rc, views and the notification manager, which every action path uses
 * afterwards.
 */
package com.ixtatia.mobile.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.crashlytics.android.Crashlytics;
import com.ixtatia.mobile.R;
import com.ixtatia.mobile.app.AlarmActivity;
import com.ixtatia.mobile.receiver.RemoteReceiver;
import com.ixtatia.mobile.receiver.TimerReceiver;
import com.ixtatia.mobile.util.Connection;
import com.ixtatia.mobile.widget.Widget;

import io.fabric.sdk.android.Fabric;

import java.io.IOException;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class Streamer extends Service  {
    /**
     * Handed to every binder client so it can call the public playback methods directly on this
     * instance.
     */
    private final IBinder binder = new LocalBinder();

    /**
     * Widget layout that is edited and pushed through awm on each state change; the visibility of
     * the play, stop and progress views follows the current flags.
     */
    private RemoteViews views;
    private ComponentName widget;
    private AppWidgetManager awm;

    // Broadcast extras constants
    public static final String EXTRA_EVENT = "event";
    public static final String EXTRA_DURATION = "duration";
    public static final String EXTRA_IS_PLAYING = "isPlaying";
    public static final String EXTRA_IS_PAUSED = "isPaused";
    public static final String EXTRA_IS_BUFFERING = "isBuffering";
    public static final String EXTRA_IS_SEEKING = "isSeeking";
    public static final String EXTRA_IS_ON_DEMAND = "isOnDemand";
    public static final String EXTRA_CURRENT_POSITION = "current-position";
    /**
     * Key for the URL currently held in currentStream, which is the URL after placeholder
     * substitution.
     */
    public static final String EXTRA_CURRENT_STREAM = "currentStream";

    // Placeholders in stream URLs
    private static final String REPLACE_KEY = "{skey}";
    /**
     * Both placeholders are replaced with the same current Unix time in seconds when a stream or
     * alarm starts.
     */
    private static final String REPLACE_TIMESTAMP = "{timestamp}";

    public static final String TAG = Streamer.class.getSimpleName();

    private MediaPlayer fallbackPlayer;

    /**
     * Set true only by the controller's started() callback or by resumePlaying, never by
     * startPlaying itself, which leaves it false while buffering.
     */
    private boolean isPlaying = false;
    private boolean isSeeking= false;
    private boolean isPaused = false;
    private boolean isBuffering = false;
    private boolean isOnDemand = false; // True if the currently playing stream is a recorded show (on demand)
    /**
     * Cleared by stopPlaying and pausePlaying. Set by startPlaying, resumePlaying, buffering() and
     * the interruption handlers so that network, call or focus events can restart the same stream.
     */
    private boolean isSupposedToBePlaying = false; // Indicates we want the player to be playing next time we go online

    private AudioController audioController;

    /**
     * Snapshots taken by pausePlaying so that getPosition and getDuration can answer while paused
     * without asking the controller.
     */
    private long pausedCurrentPosition;
    private long pausedDuration;

    private SharedPreferences stationSettings;
    private NetworkStateReceiver networkReceiver;
    private TimerReceiver timerReceiver;
    private HeadSetBroadCastReceiver headsetReceiver;
    private AudioManager myAudioManager;
    private RemoteControlClient rc;

    /**
     * Starts false, so an unplug broadcast is only acted on after a plug-in broadcast has been
     * seen.
     */
    private boolean isHeadsetConnected = false; // Indicates previous connection state

    /**
     * Reused as-is when playback restarts, so a URL whose placeholders were substituted keeps the
     * time value from its first start.
     */
    private String currentStream = ""; // Indicates the currently selected and playing stream

    private StreamingNotificationManager streamingNotificationManager;

    private boolean isAlarmDismissed = false;

    @Override
    public void onCreate() {
        // Crash reporting is started before anything else so that failures in the rest of setup
        // are reported.
        Fabric.with(this, new Crashlytics());

        // Recover station configuration
        stationSettings = getSharedPreferences("stationSettings", MODE_PRIVATE);

        // Notification manager for the service notification
        int notificationId = 12343 + stationSettings.getInt("stationId", 0);
        // The id is offset by the saved station id, so a station id of 7 gives notification id
        // 12350 and a missing id gives 12343.
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Used later by showNotification, hideNotification and showReminder, and also supplies the
        // id passed to startForeground.
        streamingNotificationManager = new StreamingNotificationManager(notificationManager, notificationId);

        // Widget initialisation
        views = new RemoteViews(getPackageName(), R.layout.widget);
        widget = new ComponentName(this, Widget.class);
        // The widget and manager are kept in fields so that sendBroadcastIntent can refresh every
        // instance of the widget on each state change.
        awm = AppWidgetManager.getInstance(this);

        // Set up The Audio Manager
        myAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Receivers
        registerReceivers();

        // MediaButtons
        setUpRemoteController();

        // Sends the initial all-false state so listeners and the widget start out showing the
        // stopped controls.
        sendBroadcastIntent(new Intent(".playstatechanged"));
    }

    /**
     * Every receiver registered here is unregistered in onDestroy, and the phone listener is
     * detached there with LISTEN_NONE.
     */
    private void registerReceivers() {
        // Headset Receiver
        headsetReceiver = new HeadSetBroadCastReceiver();
        // On the platform HEADSET_PLUG is a sticky broadcast, so registering usually delivers the
        // current plug state at once and initialises isHeadsetConnected.
        registerReceiver(headsetReceiver, new IntentFilter("android.intent.action.HEADSET_PLUG"));

        // Timer Receiver
        timerReceiver = new TimerReceiver();
        // TimerReceiver is registered for the SET_ALARM action on this service's lifetime.
        registerReceiver(timerReceiver, new IntentFilter("android.intent.action.SET_ALARM"));

        // Register the android network receiver
        networkReceiver = new NetworkStateReceiver();
        // Connectivity changes are handled by NetworkStateReceiver, which ignores the sticky copy
        // delivered at registration.
        registerReceiver(networkReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));

        // Listen for call state changes
        TelephonyManager mgr = ((TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE));
        // The listener is attached only when the telephony service exists.
        if (mgr != null)
            mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    @Override
    public void onDestroy() {
        // Only the controller's stop and the playing flag are touched here, and no state broadcast
        // is sent while shutting down.
        if (audioController != null) {
            audioController.stop();
            isPlaying = false;
        }

        // Removes the foreground state and every notification so that none is left behind once the
        // service is gone.
        stopForeground(true);
        streamingNotificationManager.removeAllNotifications();

        // Sets the widget back to the stopped look with play visible and stop hidden, because no
        // further broadcasts will update it.
        views.setViewVisibility(R.id.widget_play, View.VISIBLE);
        views.setViewVisibility(R.id.widget_stop, View.GONE);
        awm.updateAppWidget(widget, views);

        // Unregister stuff
        unregisterReceiver(timerReceiver);
        unregisterReceiver(headsetReceiver);
        unregisterReceiver(networkReceiver);
        // Undoes the focus request from started(), the remote control client and the media-button
        // receiver from setUpRemoteController.
        myAudioManager.abandonAudioFocus(afChangeListener);
        myAudioManager.unregisterRemoteControlClient(rc);
        myAudioManager.unregisterMediaButtonEventReceiver(new ComponentName(getPackageName(), RemoteReceiver.class.getName()));
        // The fallback player may only be paused after stopFallbackAlarm, so it is released here.
        if (fallbackPlayer != null) {
            fallbackPlayer.release();
            fallbackPlayer = null;
        }

        // Detaches the call-state listener that registerReceivers attached, so no call events
        // reach a destroyed service.
        TelephonyManager mgr = ((TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE));
        if (mgr != null) {
            mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Clients bind in-process and cast the result to LocalBinder to reach the running service.
        return binder;
    }

    /*
     * Audio and Phone state receivers
     */
    public class HeadSetBroadCastReceiver extends BroadcastReceiver {
        /**
         * Only two transitions are acted on: connected to state 0 stops playback, and disconnected
         * to a non-zero state marks the headset as connected.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts without a "state" extra are ignored entirely.
            if (intent.hasExtra("state")) {
                // Our previous state is "connected", we want to know if we've disconnected
                if (isHeadsetConnected && intent.getIntExtra("state", 0) == 0) {
                    Log.i(TAG, "Headset has been disconnected, stop audio");
                    isHeadsetConnected = false;
                    // stopPlaying clears isSupposedToBePlaying, so unplugging does not lead to an
                    // automatic restart later.
                    stopPlaying();
                } else if (!isHeadsetConnected && intent.getIntExtra("state", 0) != 0) {
                    // Our previous state is "disconnected", we want to know if a device has been connected
                    isHeadsetConnected = true;
                }
            }
        }
    }

    /**
     * Registered with requestAudioFocus in started(), and abandoned in loseFocus and onDestroy.
     */
    private AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            // Both kinds of focus loss go through stopPlaying, which clears isSupposedToBePlaying.
            // A transient loss sets the flag again, so the AUDIOFOCUS_GAIN that ends it restarts
            // playback; after a permanent loss it stays cleared.
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                if (isPlaying) {
                    stopPlaying();
                    // Resume once focus returns
                    isSupposedToBePlaying = true;
                }
            } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                if (isSupposedToBePlaying) {
                    // Restarts from currentStream, the already substituted URL, using the
                    // on-demand flag kept from the interrupted stream.
                    startPlaying(currentStream, isOnDemand);
                }
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                if (isPlaying) {
                    stopPlaying();
                }
            }
        }
    };

    /**
     * Ringing and off-hook both count as a call in progress, and idle marks its end.
     */
    private PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            if (state == TelephonyManager.CALL_STATE_RINGING || state == TelephonyManager.CALL_STATE_OFFHOOK) {
                if (isPlaying) {
                    stopPlaying();
                    // Resume once the call is over
                    isSupposedToBePlaying = true;
                }
            } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                // The !isPlaying check stops an idle event that arrives during playback from
                // restarting the stream.
                if (isSupposedToBePlaying && !isPlaying) {
                    startPlaying(currentStream, isOnDemand);
                }
            }
            super.onCallStateChanged(state, incomingNumber);
        }
    };

    /**
     * Register media button to the lockscreen
     */
    private void setUpRemoteController() {
        // The same component is registered here, used as the target of the media-button
        // PendingIntent, and unregistered in onDestroy.
        ComponentName myEventReceiver = new ComponentName(getPackageName(), RemoteReceiver.class.getName());

        // build the PendingIntent for the remote control client
        myAudioManager.registerMediaButtonEventReceiver(myEventReceiver);

        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.setComponent(myEventReceiver);
        // Request code 0 and flags 0 are used, so later calls with an equal intent get the same
        // PendingIntent back.
        PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(getBaseContext(), 0, mediaButtonIntent, 0);

        // create & register the RemoteControlClient
        rc = new RemoteControlClient(mediaPendingIntent);

        // Glide delivers the 900x900 splash bitmap asynchronously, after the text metadata below
        // has been applied.
        Glide.with(this).load(R.drawable.splash).asBitmap().into(new SimpleTarget<Bitmap>(900, 900) {
            @Override
            public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                // editMetadata(false) keeps the station name and description set below and adds
                // only the artwork.
                RemoteControlClient.MetadataEditor md = rc.editMetadata(false);
                md.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, bitmap);
                md.apply();
            }
        });

        // editMetadata(true) clears earlier metadata; both artist and title show the station name,
        // and an unset name gives empty strings.
        RemoteControlClient.MetadataEditor md = rc.editMetadata(true);
        md.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, stationSettings.getString("stationName", ""));
        md.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, stationSettings.getString("stationName", ""));
        md.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, stationSettings.getString("station-description", ""));
        md.apply();

        // Only play, pause and stop are offered to the lock-screen controls, with no next or
        // previous buttons.
        rc.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PLAY | RemoteControlClient.FLAG_KEY_MEDIA_PAUSE | RemoteControlClient.FLAG_KEY_MEDIA_STOP);
        myAudioManager.registerRemoteControlClient(rc);
    }

    /*
     * Action methods
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // START_STICKY lets the system restart the service with a null intent, and in that case
        // only the state broadcast below is sent.
        if (intent != null) {
            // A missing "action" extra reads as 0 and falls through to the default branch unless 0
            // is one of the constants.
            int action = intent.getIntExtra("action", 0);

            switch (action) {
                // When neither paused nor playing, the saved "current-stream" preference is played
                // rather than currentStream, together with the current on-demand flag.
                case StreamerConstants.ACTION_PLAY: // Start playing
                    // A paused stream resumes where it was paused, as on toggle
                    if (isPaused)
                        resumePlaying();
                    else if (!isPlaying)
                        startPlaying(stationSettings.getString("current-stream", ""), isOnDemand);
                    break;

                case StreamerConstants.ACTION_STOP: // Stop playing
                    stopPlaying();
                    break;

                case StreamerConstants.ACTION_PAUSE: // Pause playing
                    pausePlaying();
                    break;

                case StreamerConstants.ACTION_RESUME: // Resume playing
                    resumePlaying();
                    break;

                case StreamerConstants.ACTION_SLEEP: // Sleep timer
                    // The sleep timer shows a toast and then stops in the same way as ACTION_STOP,
                    // clearing isSupposedToBePlaying.
                    Toast.makeText(this, "Sleep Timer Active", Toast.LENGTH_LONG).show();
                    stopPlaying();
                    break;

                case StreamerConstants.ACTION_REMINDER_NOTIFICATION: // Reminder
                    showReminder(intent);
                    break;

                case StreamerConstants.ACTION_SNOOZE: // Fallback alarm, nothing to do
                    break;

                // Any current stream is stopped first, then playback switches to live, falling
                // back to currentStream when no live URL is saved.
                case StreamerConstants.ACTION_LIVE: // Start live stream
                    if (isPlaying)
                        stopPlaying();

                    // Switch to the live stream
                    startPlaying(stationSettings.getString("live-stream", currentStream), false);
                    break;

                // Playing on-demand audio pauses so its position is kept, while playing live audio
                // stops, because a live stream is restarted rather than resumed.
                case StreamerConstants.ACTION_PLAY_PAUSE: // Toggle playback
                    Log.i(TAG, "streamer, action play/pause. Is playing: "+isPlaying+" Demand: "+isOnDemand);
                    if (isPlaying) { // We were already playing
                        if (isOnDemand) { // Archive or record
                            pausePlaying();
                        } else { // Live stream
                            stopPlaying();
                        }
                        break;
                    }

                    // A paused stream resumes where it was paused
                    if (isPaused) {
                        resumePlaying();
                    } else {
                        startPlaying(currentStream, isOnDemand);
                    }
                    break;

                // Decides whether a repeating alarm applies today and, if so, opens AlarmActivity
                // with the alarm's extras.
                case StreamerConstants.ACTION_TRIGGER_ALARM: // Alarm
                    Crashlytics.log("Received alarm intent");
                    Log.i("Streamer", "Received alarm intent");
                    boolean[] repetition;
                    if (intent.hasExtra("alarm-repetition") && intent.getBooleanArrayExtra("alarm-repetition") != null) {
                        repetition = intent.getBooleanArrayExtra("alarm-repetition");
                    } else {
                        // Without a repetition array all seven days are false, so the alarm fires
                        // only when alarm-num-checked-days is 0.
                        repetition = new boolean[]{false, false, false, false, false, false, false};
                    }
                    Calendar cal = Calendar.getInstance();
                    Log.i("Streamer", "Current day "+ cal.get(Calendar.DAY_OF_WEEK));
                    Crashlytics.log("Current day "+cal.get(Calendar.DAY_OF_WEEK));
                    int day;
                    // Maps Calendar's Sunday-first constants (Sunday 1 to Saturday 7) to a
                    // Monday-first index from 0 to 6; for example Wednesday (4) maps to 2 and
                    // Sunday (1) maps to 6.
                    switch (cal.get(Calendar.DAY_OF_WEEK)) {
                        case Calendar.SUNDAY:
                            day = 6;
                            break;
                        case Calendar.MONDAY:
                            day = 0;
                            break;
                        case Calendar.TUESDAY:
                            day = 1;
                            break;
                        case Calendar.WEDNESDAY:
                            day = 2;
                            break;
                        case Calendar.THURSDAY:
                            day = 3;
                            break;
                        case Calendar.FRIDAY:
                            day = 4;
                            break;
                        case Calendar.SATURDAY:
                            day = 5;
                            break;
                        default:
                            day = 0;
                            break;
                    }

                    Log.i("Steamer", "Repetition: "+repetition[day]);
                    Log.i("Steamer", "Num Checked Days: "+intent.getIntExtra("alarm-num-checked-days", 0));
                    Crashlytics.log("Repetition: "+repetition[day]);
                    // Fires when no weekdays are checked (a one-off alarm) or when today's slot is
                    // checked; for example, with the Friday slot set and 3 days checked, it fires
                    // on Friday only.
                    if (intent.getIntExtra("alarm-num-checked-days", 0) == 0 || repetition[day]) {
                        Log.i(TAG, "Alarm should trigger today: "+intent.getExtras().toString());
                        Crashlytics.log("Alarm should trigger today.");
                        Intent alarmIntent = new Intent(this, AlarmActivity.class);
                        // Copies every alarm extra and adds the saved current stream URL for the
                        // activity to play.
                        alarmIntent.putExtras(intent.getExtras() != null ? intent.getExtras() : new Bundle());
                        alarmIntent.putExtra("alarm-stream-url", stationSettings.getString("current-stream", ""));
                        // NEW_TASK is needed to start an activity from a service context, and
                        // EXCLUDE_FROM_RECENTS keeps the alarm screen out of the recent-apps list.
                        alarmIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        Crashlytics.log("Starting activity");
                        Log.i(TAG, "Starting activity");
                        startActivity(alarmIntent);
                    } else {
                        Crashlytics.log("Alarm should not trigger today");
                        Log.i("Streamer", "Do not trigger today");
                    }
                    break;

                default:
                    Log.w(TAG, "Action not recognised onStartCommand");
            }
        }

        // Sent after every command, including unrecognised actions and null intents, so listeners
        // always get the latest state.
        sendBroadcastIntent(new Intent(".playstatechanged"));

        // Asks the system to recreate the service after it is killed; the redelivered intent is
        // null.
        return START_STICKY;
    }

    /**
     * Sends an intent to all receivers
     * @param intent Intent
     */
    private void sendBroadcastIntent(Intent intent) {
        // Every broadcast carries the full flag set and current stream, so a receiver never needs
        // an earlier broadcast to rebuild the state.
        intent.putExtra(EXTRA_IS_PLAYING, isPlaying);
        intent.putExtra(EXTRA_IS_BUFFERING, isBuffering);
        intent.putExtra(EXTRA_IS_PAUSED, isPaused);
        intent.putExtra(EXTRA_IS_ON_DEMAND, isOnDemand);
        intent.putExtra(EXTRA_IS_SEEKING, isSeeking);
        intent.putExtra(EXTRA_CURRENT_STREAM, currentStream);

        // Playing takes priority over paused, and anything else, buffering included, is shown as
        // stopped on the lock screen.
        if (isPlaying) {
            rc.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
        } else if (isPaused) {
            rc.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
        } else {
            rc.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);
        }

        if (audioController != null) {
            try {
                // Duration and position are added only when the controller answers; an
                // IllegalStateException leaves these two extras off and the broadcast is still
                // sent.
                intent.putExtra(EXTRA_DURATION, audioController.getDuration());
                intent.putExtra(EXTRA_CURRENT_POSITION, audioController.getCurrentPosition());
            } catch (IllegalStateException ex) { // Intended catch
                ex.printStackTrace();
            }
        }

        sendBroadcast(intent);

        // Play is hidden while playing or buffering, stop is shown only while playing, and the
        // progress view only while buffering; for example, buffering alone shows just the progress
        // view.
        views.setViewVisibility(R.id.widget_play, isPlaying || isBuffering ? View.GONE : View.VISIBLE);
        views.setViewVisibility(R.id.widget_stop, isPlaying ? View.VISIBLE : View.GONE);
        views.setViewVisibility(R.id.widget_progress, isBuffering ? View.VISIBLE : View.GONE);
        awm.updateAppWidget(widget, views);
    }

    public void startPlaying(String url, boolean onDemand) {
        // Seconds since the epoch as an int; for example, 1,700,000,123,456 ms gives 1700000123,
        // and that value replaces both placeholders.
        int timestamp = (int) (System.currentTimeMillis() / 1000);

        // Replace skey and timestamp
        url = url.replace(REPLACE_KEY, String.valueOf(timestamp))
                .replace(REPLACE_TIMESTAMP, String.valueOf(timestamp));

        // State becomes buffering, and isPlaying turns true only when the controller calls
        // started().
        isBuffering = true;
        isPlaying = false;
        isPaused = false;
        isOnDemand = onDemand;
        isSupposedToBePlaying = true;
        currentStream = url;

        rc.setPlaybackState(RemoteControlClient.PLAYSTATE_BUFFERING);
        // Listeners see the buffering state before the old controller is stopped and the new one
        // is created.
        sendBroadcastIntent(new Intent(".playstatechanged"));

        // Because isPaused was cleared above, any existing controller is stopped here and the else
        // branch below builds a new one.
        if (audioController != null && !isPaused) {
            audioController.stop();
        }

        if (audioController != null && isPaused) {
            audioController.play();
        } else {
            // A new controller and listener are created on each start and replace the previous one
            // in the field.
            setUpAudioController();
            audioController.setUrl(url);
            audioController.play();

            // The widget shows only the progress view until started() sends a broadcast that sets
            // the final visibility.
            views.setViewVisibility(R.id.widget_play, View.GONE);
            views.setViewVisibility(R.id.widget_stop, View.GONE);
            views.setViewVisibility(R.id.widget_progress, View.VISIBLE);
            awm.updateAppWidget(widget, views);

            // Posting the notification moves the service into the foreground as soon as loading
            // begins.
            showNotification();
        }
    }

    /**
     * Sets up the audio controller along with its listener
     */
    private void setUpAudioController() {
        // The listener callbacks keep the service flags, lock-screen state, broadcasts and
        // notification in step with the controller.
        audioController = new AudioController(this, new AudioController.AudioControllerListener() {
            @Override
            public void started() {
                Crashlytics.setBool("playing", true);
                isBuffering = false;
                isPlaying = true;
                rc.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);

                // Focus is requested only once audio has actually started, so buffering does not
                // take focus from other apps.
                myAudioManager.requestAudioFocus(afChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                Intent preparedIntent = new Intent(".playstatechanged");
                // EVENT_PREPARED marks the moment playback has started.
                preparedIntent.putExtra(EXTRA_EVENT, StreamerConstants.EVENT_PREPARED);
                sendBroadcastIntent(preparedIntent);

                // Refreshes the notification from the buffering CANCEL action to STOP or
                // ON_DEMAND.
                showNotification();
            }

            @Override
            public void stopped() {
                // Only the notification is removed; the flags are left unchanged and no broadcast
                // is sent.
                hideNotification();
            }

            @Override
            public void completed() {
                // A recording played to its end stops as a stop does, and the live stream plays next
                isOnDemand = false;
                currentStream = stationSettings.getString("live-stream", currentStream);
                // Saving the live URL as "current-stream" makes a later ACTION_PLAY or alarm use
                // the live stream.
                stationSettings.edit().putString("current-stream", currentStream).apply();
                stopPlaying();
            }

            @Override
            public void paused() {
                showNotification();
            }

            @Override
            public void error() {
            }

            @Override
            public void buffering() {
                // A mid-stream stall goes back to the buffering state and keeps
                // isSupposedToBePlaying set so that interruption handlers can restart it.
                isBuffering = true;
                isPlaying = false;
                isPaused = false;
                isSupposedToBePlaying = true;

                rc.setPlaybackState(RemoteControlClient.PLAYSTATE_BUFFERING);
                sendBroadcastIntent(new Intent(".playstatechanged"));
            }

        });
    }

    /**
     * True while streaming, or when the stream is not playing but the fallback alarm player is
     * sounding.
     */
    public boolean isPlaying() {
        boolean isFallbackAlarmPlaying = false;

        // Ask the fallback player if it is playing
        if (!isPlaying) {
            if (fallbackPlayer != null && fallbackPlayer.isPlaying()) {
                isFallbackAlarmPlaying = true;
            } else {
                isFallbackAlarmPlaying = false;
            }
        }

        if (isPlaying || isFallbackAlarmPlaying) {
            return true;
        } else {
            return false;
        }
    }

    public void startAlarm(String url) {
        // Resetting the flag re-arms the 8-second fallback check for this alarm.
        isAlarmDismissed = false;

        // Only an active stream is stopped; a buffering one is simply replaced when the new
        // controller is set up.
        if (isPlaying) {
            stopPlaying();
        }

        int timestamp = (int) (System.currentTimeMillis() / 1000);

        // Replace skey and timestamp
        url = url.replace(REPLACE_KEY, String.valueOf(timestamp))
                .replace(REPLACE_TIMESTAMP, String.valueOf(timestamp));

        isBuffering = true;
        isPlaying = false;
        isPaused = false;
        isOnDemand = false;
        isSupposedToBePlaying = true;
        currentStream = url;

        rc.setPlaybackState(RemoteControlClient.PLAYSTATE_BUFFERING);
        sendBroadcastIntent(new Intent(".playstatechanged"));

        setUpAudioController();
        // The controller is switched to the alarm audio channel before its URL is set and playback
        // begins.
        audioController.setStreamToAlarm();
        audioController.setUrl(url);
        audioController.play();

        // Set up timer for 8 seconds
        Timer streamTimeout = new Timer();
        // The check runs on the Timer's own thread 8 seconds after play() and reads the
        // audioController field as it is at that moment.
        streamTimeout.schedule(new TimerTask(){
            @Override
            public void run() {
                // If not playing after 8 seconds (after prepare) and not previously dismissed, start the local sound
                if (!audioController.isPlaying() && !isAlarmDismissed) {
                    audioController.stop();
                    playFallbackAlarm();
                }
            }
        }, 8*1000);
    }

    /**
     * Reads the reminder details from the intent and hands them to the notification manager with
     * the station colour and the current playing state.
     */
    public void showReminder(Intent intent) {
        String title = intent.getStringExtra("reminder-title");
        String description = intent.getStringExtra("reminder-description");
        String stationName = intent.getStringExtra("reminder-station-name");
        // A missing id defaults to 999.
        long reminderId = intent.getLongExtra("reminder-id", 999);
        String stationImageUrl = intent.getStringExtra("reminder-image");

        // The colour is parsed from the "radiocolour" preference, and white is used when none is
        // saved.
        int color = Color.parseColor(stationSettings.getString("radiocolour", "#FFFFFF"));

        streamingNotificationManager.showReminderNotification(this, title, stationName, description, color, isPlaying(), stationImageUrl, reminderId);
    }

    public void stopPlaying() {
        // Flags are reset only when a controller exists; the lock-screen state, notification
        // removal and broadcast happen in every case.
        if (audioController != null) {
            audioController.stop();
            isSupposedToBePlaying = false;
            isPlaying = false;
            isBuffering = false;
            isPaused = false;
        }

        rc.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);

        // Removing the notification also takes the service out of the foreground.
        hideNotification();

        sendBroadcastIntent(new Intent(".playstatechanged"));
    }

    /**
     * Sets the playing state at once, without waiting for the controller's started() callback.
     */
    public void resumePlaying() {
        isPlaying = true;
        isPaused = false;
        isSupposedToBePlaying = true;

        try {
            // An IllegalStateException from the controller is logged and the flags stay set to
            // playing.
            audioController.play();
        } catch (IllegalStateException e) {
            Crashlytics.logException(e);
        }

        sendBroadcastIntent(new Intent(".playstatechanged"));
        showNotification();
    }

    public void pausePlaying() {
        if (audioController != null) {
            // Position and duration are read before pausing so that getPosition and getDuration
            // can return them while paused.
            pausedCurrentPosition = audioController.getCurrentPosition();
            pausedDuration = audioController.getDuration();

            audioController.pause();
        }

        isPaused = true;
        isPlaying = false;
        isBuffering = false;
        // A paused stream stays paused after a call, a reconnect or a focus gain
        isSupposedToBePlaying = false;

        rc.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);

        sendBroadcastIntent(new Intent(".playstatechanged"));
        showNotification();
    }

    /**
     * Marks the player as seeking and buffering until the controller reports back, and starts
     * playback first if it was not running.
     */
    public void seekTo(long position) {
        Boolean wasPlaying = isPlaying;
        isSeeking = true;

        isPlaying = false;
        isBuffering = true;

        // Only start playing if know we're not playing
        if (!wasPlaying) {
            // resumePlaying sets isPlaying back to true before the seek is issued.
            resumePlaying();
        }

        audioController.seekTo(position);
    }

    public long getPosition() {
        // While paused this returns the snapshot from pausePlaying; otherwise it asks the
        // controller, which must already exist.
        return isPaused ? pausedCurrentPosition : audioController.getCurrentPosition();
    }

    public long getDuration() {
        return isPaused ? pausedDuration : audioController.getDuration();
    }

    /*
     * Binding and activity manipulation
     */
    public class LocalBinder extends Binder {
        /**
         * Returns the running instance so bound clients can call its public methods.
         */
        public Streamer getService() {
            return Streamer.this;
        }
    }

    /**
     * Restarts an interrupted stream when the network comes back, and stops playback when it goes
     * down.
     */
    public class NetworkStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignore the sticky broadcast intent
            if (!isInitialStickyBroadcast()) {
                ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

                if (cm != null) {
                    NetworkInfo netInfo = cm.getActiveNetworkInfo();
                    if (Connection.isNetworkConnected(netInfo)) {
                        Log.d(TAG, "Network state changed, is connected");
                        // The restart happens only if playback was wanted and is not already
                        // running.
                        if (isSupposedToBePlaying && !isPlaying) {
                            startPlaying(currentStream, isOnDemand);
                        }
                    } else {
                        // stopPlaying clears isSupposedToBePlaying, so the earlier value is saved
                        // and restored to let reconnection restart the stream.
                        boolean wasPlaying = isSupposedToBePlaying;

                        stopPlaying();

                        if (wasPlaying)
                            isSupposedToBePlaying = true;
                    }
                }
            }
        }
    }

    /**
     * Abandons audio focus
     */
    public void loseFocus() {
        // Gives up the focus requested in started() without changing playback state.
        myAudioManager.abandonAudioFocus(afChangeListener);
    }

    /**
     * Starts the alarm using local resources. There are no checks for this
     */
    public void playFallbackAlarm() {
        // This is almost passing the job to the next in the chain. Stop the currently playing thing
        if (audioController != null) {
            audioController.stop();
        }

        // Uses the device's default alarm tone URI and plays it on the alarm stream rather than
        // the music stream.
        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM); // Alarm stream
        // An earlier fallback player is stopped and released before a new one is created.
        if (fallbackPlayer != null) {
            fallbackPlayer.stop();
            fallbackPlayer.reset();
            fallbackPlayer.release();
        }

        fallbackPlayer = new MediaPlayer();
        try {
            fallbackPlayer.setDataSource(getApplicationContext(), notification);
            fallbackPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
            fallbackPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Playback starts only after asynchronous preparation completes.
                    mp.start();
                }
            });
            fallbackPlayer.prepareAsync();
        } catch (IOException e) {
            // If the data source cannot be set, the error is printed and the player stays
            // unprepared and silent.
            e.printStackTrace();
        }

        // Removes the streaming notification, which also takes the service out of the foreground
        // while the local alarm sounds.
        hideNotification();
    }

    public void stopFallbackAlarm() {
        // Setting this before anything else stops a pending 8-second check in startAlarm from
        // starting the fallback sound.
        isAlarmDismissed = true;

        if (fallbackPlayer != null) {
            Log.d(TAG, "Fallback player is playing. Stopping it.");
            // The player is paused, not released. The next call to playFallbackAlarm, or onDestroy,
            // releases it.
            fallbackPlayer.pause();
        } else {
            Log.d(TAG, "Fallback player is not playing. No need to stop it");
        }
    }

    public void showNotification() {
        Log.i(TAG, "Requested to show notification");
        // Falls back to the app name when no station name is saved.
        String stationName = stationSettings.getString("stationName", getResources().getString(R.string.app_name));
        String description = stationSettings.getString("station-description", "");
        StreamingNotificationManager.NotificationActionState state = StreamingNotificationManager.NotificationActionState.PLAY;

        // Buffering gives CANCEL, playing live gives STOP, any on-demand state gives ON_DEMAND,
        // and everything else gives PLAY; for example, paused on-demand gives ON_DEMAND.
        if (isBuffering) {
            state = StreamingNotificationManager.NotificationActionState.CANCEL;
        } else if (isPlaying && !isOnDemand) {
            state = StreamingNotificationManager.NotificationActionState.STOP;
        } else if (isOnDemand) {
            state = StreamingNotificationManager.NotificationActionState.ON_DEMAND;
        }

        // getDuration and getPosition ask the controller unless paused, so a controller must exist
        // before this is called.
        Notification notification = streamingNotificationManager.showNotification(this, stationName, description, getDuration(), getPosition(), state);
        if (notification != null) {
            // The notification returned is used to hold the service in the foreground under the
            // station-specific id.
            startForeground(streamingNotificationManager.getNotificationId(), notification);
        } else {
            Log.w(TAG, "Notification was requested, but refusing to show it!");
        }
    }

    public void hideNotification() {
        // Removes the foreground state and the notification together; the notification manager's
        // remove call also clears any reminder notifications it has posted.
        stopForeground(true);
        streamingNotificationManager.removeAllNotifications();
    }
}
