package com.ixtatia.mobile.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.AlarmClock;

import com.ixtatia.mobile.entity.Alarm;
import com.ixtatia.mobile.util.AlarmsManager;

/**
 * Sets a one-off alarm from an "android.intent.action.SET_ALARM" broadcast, read from the
 * AlarmClock hour, minutes and message extras. At its time AlarmsManager's intent reaches
 * Streamer as an alarm action.
 */
public class TimerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Without an hour there is no alarm to set
        if (!intent.hasExtra(AlarmClock.EXTRA_HOUR)) {
            return;
        }

        int hour = intent.getIntExtra(AlarmClock.EXTRA_HOUR, 0);
        int minute = intent.getIntExtra(AlarmClock.EXTRA_MINUTES, 0);
        String label = intent.getExtras().getString(AlarmClock.EXTRA_MESSAGE, "");

        AlarmsManager alarmsManager = new AlarmsManager(context);
        Alarm alarm = alarmsManager.createAlarm(hour, minute, new boolean[7], label);
        alarmsManager.scheduleAlarm(alarm);
    }
}
