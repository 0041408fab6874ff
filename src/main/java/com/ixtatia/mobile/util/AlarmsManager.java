/*
 * Turns a clock time into a saved alarm and arms it with the system AlarmManager as a request to
 * start the Streamer service. It can also cancel, replace or fire that alarm at once. createAlarm
 * picks the next future occurrence and saves the alarm. scheduleAlarm then reads the alarm's id as
 * the PendingIntent request code and copies its hour, minute and weekdays into the
 * "stationSettings" preferences. unscheduleAlarm rebuilds the same intent to cancel it, and
 * updateAlarm chains unschedule, delete, create and schedule; every intent comes from
 * createAlarmIntent, so armed and cancelled intents match.
 */
package com.ixtatia.mobile.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.ixtatia.mobile.entity.Alarm;
import com.ixtatia.mobile.service.Streamer;
import com.ixtatia.mobile.service.StreamerConstants;

import java.util.Calendar;

public class AlarmsManager {

    private AlarmManager am;
    private Context ctx;
    /**
     * Editor for the "stationSettings" preferences, kept for the object's lifetime and written by
     * scheduleAlarm.
     */
    private SharedPreferences.Editor prefEditor;


    public AlarmsManager(Context context) {
        this.ctx = context;
        am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        SharedPreferences ixtatiaPreferences;
        if(ctx != null) {
            ixtatiaPreferences = ctx.getSharedPreferences("stationSettings", Context.MODE_PRIVATE);
        } else {
            ixtatiaPreferences = null;
        }

        if(ixtatiaPreferences != null) {
            prefEditor = ixtatiaPreferences.edit();
        }

    }


    /**
     * Keeps only the hour and minute of time in the device's time zone and drops its date, so a
     * past timestamp such as yesterday 07:30 still yields the next 07:30 from now.
     */
    public Alarm createAlarm(long time, boolean[] repetition, String label) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        return createAlarm(hour, minute, repetition, label);
    }

    /**
     * Builds today's date at hour:minute with seconds and milliseconds zeroed, moves it one day on
     * when that moment is not strictly later than now, then saves the alarm with the repetition
     * and label before returning it.
     */
    public Alarm createAlarm(int hour, int minute, boolean[] repetition, String label) {
        Calendar now = Calendar.getInstance();
        Calendar alarmTime = Calendar.getInstance();
        alarmTime.set(Calendar.HOUR_OF_DAY, hour);
        alarmTime.set(Calendar.MINUTE, minute);
        alarmTime.set(Calendar.SECOND, 0);
        alarmTime.set(Calendar.MILLISECOND, 0);

        // after() is false for an equal moment too, so a time that is now or already past goes to
        // tomorrow; e.g. at 08:00:20 a request for 08:00 gives tomorrow 08:00.
        if (!alarmTime.after(now)) {
            // if the alarm time is before now, set it to be the same time tomorrow
            now.add(Calendar.DATE, 1);
            // now still holds the current time of day after the day is added, so hour, minute,
            // second and millisecond are overwritten to make it tomorrow at the requested time.
            now.set(Calendar.HOUR_OF_DAY, hour);
            now.set(Calendar.MINUTE, minute);
            now.set(Calendar.SECOND, 0);
            now.set(Calendar.MILLISECOND, 0);
            alarmTime = now;
        }

        // The alarm stores the absolute epoch milliseconds, not the hour and minute.
        Alarm alarm = new Alarm(alarmTime.getTime().getTime());
        alarm.setRepetition(repetition);
        alarm.setLabel(label);

        alarm.save();

        return alarm;
    }

    /**
     * repetition must hold at least seven entries, Monday at index 0 to Sunday at index 6, or the
     * preference writes throw ArrayIndexOutOfBoundsException; getId() is unboxed, so the alarm
     * must already carry an id.
     */
    public Alarm scheduleAlarm(Alarm alarm) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(alarm.getTime());
        long hour = calendar.get(Calendar.HOUR_OF_DAY);
        long minute = calendar.get(Calendar.MINUTE);

        boolean[] repetition = alarm.getRepetition();

        Intent serviceAlarmIntent = createAlarmIntent(repetition, alarm.getTime(), alarm.getLabel(), alarm.getId());
        // The alarm id, narrowed to int, is the request code, so each alarm gets its own
        // PendingIntent; FLAG_UPDATE_CURRENT replaces the extras of an existing one with the same
        // id instead of adding a second.
        PendingIntent pendingAlarmIntent = PendingIntent.getService(ctx, alarm.getId().intValue(), serviceAlarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        int numCheckedDays = 0;
        for(boolean isChecked : repetition) {
            if(isChecked) {
                numCheckedDays++;
            }
        }

        // These keys hold a single alarm, so each call overwrites what the previously scheduled
        // alarm wrote; apply() saves asynchronously.
        prefEditor.putBoolean("alarm-active", true);
        prefEditor.putLong("alarm-hours", hour);
        prefEditor.putLong("alarm-minutes", minute);
        prefEditor.putBoolean("alarm-repeat-mon", repetition[0]);
        prefEditor.putBoolean("alarm-repeat-tue", repetition[1]);
        prefEditor.putBoolean("alarm-repeat-wed", repetition[2]);
        prefEditor.putBoolean("alarm-repeat-thu", repetition[3]);
        prefEditor.putBoolean("alarm-repeat-fri", repetition[4]);
        prefEditor.putBoolean("alarm-repeat-sat", repetition[5]);
        prefEditor.putBoolean("alarm-repeat-sun", repetition[6]);
        prefEditor.apply();

        // With no weekday checked the alarm fires once at its time.
        if(numCheckedDays == 0) {
            Log.i("GMAlarmManager", "Setting one off alarm");
            am.set(AlarmManager.RTC_WAKEUP, alarm.getTime(), pendingAlarmIntent);
        } else {
            Log.i("GMAlarmManager", "Setting repeating alarm");
            // A repeating alarm fires every 86,400,000 ms (24 h) from its first time on every day
            // alike; which weekdays were chosen reaches the service only through the intent
            // extras.
            am.setRepeating(AlarmManager.RTC_WAKEUP, alarm.getTime(), 24 * 60 * 60 * 1000, pendingAlarmIntent);
        }

        return alarm;
    }

    /**
     * Each alarm is armed under its id as request code, so the id, action and component have to
     * match the armed intent; the extras do not.
     */
    public void unscheduleAlarm(long time, boolean[] repetition, String label, long id) {
        Intent serviceAlarmIntent = createAlarmIntent(repetition, time, label, id);
        // (int) id truncates the same way as intValue() in scheduleAlarm, so even ids beyond the
        // int range map to the request code they were armed with.
        PendingIntent pendingAlarmIntent = PendingIntent.getService(ctx, (int) id, serviceAlarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        am.cancel(pendingAlarmIntent);
    }

    /**
     * Removes the stored alarm only; an unknown id is ignored and nothing is cancelled with
     * AlarmManager, so callers unschedule first.
     */
    public void deleteAlarm(long id) {
        Alarm alarm = Alarm.findById(Alarm.class, id);
        if(alarm != null) {
            alarm.delete();
        }
    }

    /**
     * id must name a stored alarm, since its fields are read to rebuild the armed intent; it is
     * cancelled before deletion because the lookup needs the record. The replacement is a new
     * alarm with its own id, so its request code differs from the old one.
     */
    public Alarm updateAlarm(long id, int hour, int minute, boolean[] repetition, String label) {
        Alarm origAlarm = Alarm.findById(Alarm.class, id);
        unscheduleAlarm(origAlarm);
        deleteAlarm(id);

        Alarm newAlarm = createAlarm(hour, minute, repetition, label);
        scheduleAlarm(newAlarm);

        return newAlarm;
    }

    /**
     * Single builder of the alarm intent for arming, cancelling and firing; the "alarm" action and
     * the Streamer component are what cancel matches on, and repetition must not be null because
     * it is iterated.
     */
    private Intent createAlarmIntent(boolean[] repetition, long time, String label, long id) {
        int numCheckedDays = 0;
        for(boolean isChecked : repetition) {
            if(isChecked) {
                numCheckedDays++;
            }
        }

        Intent serviceAlarmIntent = new Intent(ctx, Streamer.class)
                .setAction("alarm")
                .putExtra("action", StreamerConstants.ACTION_TRIGGER_ALARM);
        serviceAlarmIntent.putExtra("alarm-repetition", repetition);
        // The checked-day count is recomputed here so the receiver gets it alongside the raw
        // array.
        serviceAlarmIntent.putExtra("alarm-num-checked-days", numCheckedDays);
        serviceAlarmIntent.putExtra("alarm-time", time);
        serviceAlarmIntent.putExtra("alarm-label", label);
        serviceAlarmIntent.putExtra("alarm-id", id);
        return serviceAlarmIntent;
    }

    public void unscheduleAlarm(Alarm alarm) {
        unscheduleAlarm(alarm.getTime(), alarm.getRepetition(), alarm.getLabel(), alarm.getId());
    }

    /**
     * Starts the service right away with the same intent an armed alarm would deliver, bypassing
     * AlarmManager.
     */
    public void triggerAlarm(Alarm alarm) {
        Intent alarmIntent = createAlarmIntent(alarm.getRepetition(), alarm.getTime(), alarm.getLabel(), alarm.getId());
        ctx.startService(alarmIntent);
    }

}
