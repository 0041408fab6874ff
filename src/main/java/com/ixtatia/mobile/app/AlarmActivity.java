package com.ixtatia.mobile.app;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.ixtatia.mobile.R;
import com.ixtatia.mobile.app.util.SystemUiHider;
import com.ixtatia.mobile.entity.Alarm;
import com.ixtatia.mobile.service.Streamer;
import com.ixtatia.mobile.util.AlarmsManager;
import com.ixtatia.mobile.util.TimeHelper;

import java.util.Calendar;

/**
 * Full-screen alarm activity that shows and hides the system UI (i.e.
 * status bar and navigation/system bar) with user interaction.
 *
 * @see SystemUiHider
 */
public class AlarmActivity extends AppCompatActivity {
    /**
     * Whether or not the system UI should be auto-hidden after
     * {@link #AUTO_HIDE_DELAY_MILLIS} milliseconds.
     */
    private static final boolean AUTO_HIDE = true;

    /**
     * If {@link #AUTO_HIDE} is set, the number of milliseconds to wait after
     * user interaction before hiding the system UI.
     */
    private static final int AUTO_HIDE_DELAY_MILLIS = 8000;

    /**
     * If set, will toggle the system UI visibility upon interaction. Otherwise,
     * will show the system UI visibility upon interaction.
     */
    private static final boolean TOGGLE_ON_CLICK = true;

    /**
     * Flags passed to {@link SystemUiHider#getInstance}.
     */
    private static final int HIDER_FLAGS = SystemUiHider.FLAG_HIDE_NAVIGATION;

    /**
     * The instance of the {@link SystemUiHider} for this activity.
     */
    private SystemUiHider mSystemUiHider;

    //region Streamer
    Streamer streamer;
    boolean mBound = false;
    String streamUrl = "";
    private static final String TAG = "AlarmActivity";
    //endregion

    //region Streamer connection
    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // We've bound to the Streamer service, cast the IBinder and get the Streamer instance
            Log.d("Alarm Service", "Connected streamer service");
            Streamer.LocalBinder binder = (Streamer.LocalBinder) service;
            streamer = binder.getService();
            mBound = true;

            final SharedPreferences settings = getSharedPreferences("stationSettings", 0);
            String streamSavedUrl = settings.getString("current-stream", streamUrl);

            streamer.startAlarm(streamSavedUrl);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mBound = false;
        }
    };
    //endregion

    AlarmsManager alarmsManager;
    Alarm alarm;
    Context ctx;
    ActionBar actionBar;
    long alarm_id = 0;
    String labelText = "";
    boolean[] repetition = new boolean[] {false, false, false, false, false, false, false};
    boolean snoozing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm);
        ctx = this;

        Intent intent = new Intent(this, Streamer.class);
        alarmsManager = new AlarmsManager(getApplicationContext());

        startService(intent);
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        final View controlsView = findViewById(R.id.fullscreen_content_controls);
        final TextView alarmLabel = (TextView) findViewById(R.id.alarm_activity_label);

        final View clockView = findViewById(R.id.textClock);
        final TextView alarmIndicatorTime = (TextView) findViewById(R.id.alarm_indicator);

        final SharedPreferences settings = getSharedPreferences("stationSettings", 0);
        String secondarycolour = settings.getString("secondary-colour", "#000000");
        String primarycolour = settings.getString("primary-colour", "#000000");

        alarmIndicatorTime.setTextColor(Color.WHITE);

        labelText = "";

        // Show a label if one is set
        Intent currentIntent = getIntent();
        long alarm_time = 0;
        if (currentIntent != null) {
            Log.w(TAG, currentIntent.getExtras().toString());
            alarm_time = currentIntent.getLongExtra("alarm-time", 0);
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(alarm_time);

            repetition = currentIntent.getBooleanArrayExtra("alarm-repetition");

            labelText = currentIntent.getStringExtra("alarm-label");
            if (labelText != null && !labelText.isEmpty()) {
                alarmLabel.setText(labelText);
                alarmLabel.setVisibility(View.VISIBLE);
            }

            String formatString;
            if (DateFormat.is24HourFormat(getBaseContext())) {
                formatString = "HH:mm";
            } else {
                formatString = "h:mmaa";
            }

            String time = DateFormat.format(formatString, c).toString();
            alarmIndicatorTime.setText(time);
        } else {
            alarmIndicatorTime.setVisibility(View.INVISIBLE);
        }

        streamUrl = currentIntent.getStringExtra("alarm-stream-url");
        alarm_id = currentIntent.getLongExtra("alarm-id", 0);
        alarm = Alarm.findById(Alarm.class, alarm_id);

        if (alarm_time > 0) {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(alarm_time);

            actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
        }

        // Set up an instance of SystemUiHider to control the system UI for
        // this activity.
        mSystemUiHider = SystemUiHider.getInstance(this, clockView,
                HIDER_FLAGS);
        mSystemUiHider.setup();
        mSystemUiHider
                .setOnVisibilityChangeListener(new SystemUiHider.OnVisibilityChangeListener() {
                    // Cached values.
                    int mControlsHeight;
                    int mShortAnimTime;

                    @Override
                    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
                    public void onVisibilityChange(boolean visible) {
                        // Use the ViewPropertyAnimator API to animate the
                        // in-layout UI controls at the bottom of the
                        // screen.
                        if (mControlsHeight == 0) {
                            mControlsHeight = controlsView.getHeight();
                        }
                        if (mShortAnimTime == 0) {
                            mShortAnimTime = getResources().getInteger(
                                    android.R.integer.config_shortAnimTime);
                        }
                        controlsView.animate()
                                .translationY(visible ? 0 : mControlsHeight)
                                .setDuration(mShortAnimTime);

                        if (visible && AUTO_HIDE) {
                            // Schedule a hide().
                            delayedHide(AUTO_HIDE_DELAY_MILLIS);
                        }
                    }
                });

        // Set up the user interaction to manually show or hide the system UI.
        clockView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TOGGLE_ON_CLICK) {
                    mSystemUiHider.toggle();
                } else {
                    mSystemUiHider.show();
                }

                if (streamer != null) {
                    streamer.stopFallbackAlarm();
                    if (streamer.isPlaying()) {
                        streamer.loseFocus();
                        streamer.stopPlaying();
                    }
                }

                // launch the app
                Intent launchApp = new Intent(getApplicationContext(), MainActivity.class);
                launchApp.putExtra("from_alarm", true);
                launchApp.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                startActivity(launchApp);

                finish();
            }
        });

        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
        );

        final Button snoozeButton = (Button) findViewById(R.id.alarm_snooze_button);
        snoozeButton.setVisibility(View.VISIBLE);
        // Upon interacting with UI controls, delay any scheduled hide()
        // operations to prevent the jarring behavior of controls going away
        // while interacting with the UI.
        snoozeButton.setOnTouchListener(mDelayHideTouchListener);
        final AlarmActivity activity = this;
        snoozeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                snoozing = true;
                snoozeButton.setVisibility(View.GONE);
                Log.d("Alarm", "Clicked snooze");
                if (streamer != null) {
                    streamer.stopFallbackAlarm();
                    streamer.loseFocus();
                    streamer.stopPlaying();
                }

                // Add the snooze duration in minutes to the current time for the new alarm time
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
                String snoozeDurationString = preferences.getString("snooze_duration", "5");
                int snoozeDuration = Integer.parseInt(snoozeDurationString);
                Toast.makeText(ctx, "Snoozing for " + snoozeDuration + " minutes", Toast.LENGTH_LONG).show();
                actionBar = getSupportActionBar();
                if (actionBar != null) {
                    if (alarm == null || alarm.getLabel().isEmpty()) {
                        actionBar.hide();
                    } else {
                        actionBar.setTitle(alarm.getLabel());
                    }
                }
                Calendar future = Calendar.getInstance();
                future.add(Calendar.MINUTE, snoozeDuration);

                if (alarm != null) {
                    Log.i("Alarm", "Found alarm with id " + alarm_id + ", " +
                            "updating time for snooze");
                    alarm.setTime(future.getTimeInMillis());
                    alarmsManager.scheduleAlarm(alarm);
                } else {
                    Log.i("Alarm", "Couldn't find existing alarm with id " + alarm_id + ", creating a new one");

                    alarmsManager.scheduleAlarm(alarmsManager.createAlarm(future.getTimeInMillis(), repetition, labelText));
                }

                String formatString;
                if (DateFormat.is24HourFormat(getBaseContext())) {
                    formatString = "HH:mm";
                } else {
                    formatString = "h:mmaa";
                }

                String time = DateFormat.format(formatString, future).toString();
                alarmIndicatorTime.setText(time);
                activity.finish();
            }
        });

        Button dismissButton = (Button) findViewById(R.id.alarm_dismiss_button);
        dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("Alarm", "Clicked dismiss");
                if (streamer != null) {
                    streamer.stopFallbackAlarm();
                    streamer.loseFocus();
                    streamer.stopPlaying();
                }

                stopService(new Intent(AlarmActivity.this, Streamer.class));
                deleteIfOneOff();
                activity.finish();
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Trigger the initial hide() shortly after the activity has been
        // created, to briefly hint to the user that UI controls
        // are available.
        delayedHide(100);
    }

    protected void deleteIfOneOff() {
        boolean repeatingAlarm = TimeHelper.isRepeating(repetition);
        if (alarm_id > 0 && !snoozing && !repeatingAlarm) {
            Log.i(TAG, "Deleting alarm");
            AlarmsManager alarmsManager = new AlarmsManager(getApplicationContext());
            alarmsManager.deleteAlarm(alarm_id);
        } else {
            Log.i(TAG, "Not deleting alarm");
        }
    }

    /**
     * Touch listener to use for in-layout UI controls to delay hiding the
     * system UI. This is to prevent the jarring behavior of controls going away
     * while interacting with activity UI.
     */
    View.OnTouchListener mDelayHideTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            delayedHide(AUTO_HIDE_DELAY_MILLIS);
            return false;
        }
    };

    Handler mHideHandler = new Handler();
    Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            mSystemUiHider.hide();
        }
    };

    /**
     * Schedules a call to hide() in [delay] milliseconds, canceling any
     * previously scheduled calls.
     */
    private void delayedHide(int delayMillis) {
        mHideHandler.removeCallbacks(mHideRunnable);
        mHideHandler.postDelayed(mHideRunnable, delayMillis);
    }

    public void onPause() {
        super.onPause();
        overridePendingTransition(R.anim.scale_in, R.anim.slide_out_left);
        if (streamer != null && streamer.isPlaying()) {
            streamer.loseFocus();
            streamer.stopPlaying();
        }
    }

    public void onDestroy(){
        deleteIfOneOff();
        // Unbind from the service
        unbindService(mConnection);

        super.onDestroy();
    }
}
