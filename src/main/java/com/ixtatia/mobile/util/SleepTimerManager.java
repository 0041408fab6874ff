/*
 * Runs one sleep timer: setSleepTimer cancels every earlier timer, then arms a PendingIntent that
 * starts the Streamer service with the sleep action after the given delay. The armed intents and
 * the active flag are static and shared by all instances, while the end time lives in each
 * instance, so only the instance that set the timer reports it.
 */
package com.ixtatia.mobile.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.ixtatia.mobile.service.Streamer;
import com.ixtatia.mobile.service.StreamerConstants;

import java.util.ArrayList;

public class SleepTimerManager {

    AlarmManager am;
    static ArrayList<PendingIntent> timerIntents = new ArrayList<>();
    Context ctx;
    long activeTimerTime = 0;

    static Boolean timerActive = false;

    public SleepTimerManager (Context context) {
        am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        ctx = context;
    }

    /**
     * A new instance has end time 0, so calling this on it returns false and also clears the
     * shared flag.
     */
    public boolean isTimerActive() {
        if(activeTimerTime < System.currentTimeMillis()) {
            activeTimerTime = 0;
            timerActive = false;
        }

        return timerActive;
    }

    public long getTimerTime() {
        return activeTimerTime;
    }

    /**
     * time is a delay in milliseconds; e.g. 1,800,000 schedules the stop 30 minutes from now.
     */
    public void setSleepTimer(long time) {

        time = System.currentTimeMillis() + time;

        cancelAllTimers();

        Intent sleepIntent = new Intent("sleep_timer");
        sleepIntent.putExtra("source", "sleep");
        sleepIntent.setAction("sleep_timer");

        Intent serviceStopIntent = new Intent(ctx, Streamer.class)
                .setAction("stop")
                .putExtra("action", StreamerConstants.ACTION_SLEEP);
        PendingIntent pendingStopIntent = PendingIntent.getService(ctx, 121290, serviceStopIntent, 1);

        timerIntents.add(pendingStopIntent);
        timerActive = true;
        activeTimerTime = time;
        am.set(AlarmManager.RTC_WAKEUP, time, pendingStopIntent);

    }

    public void cancelAllTimers() {
        timerActive = false;

        for(PendingIntent timer : timerIntents) {
            if(timer != null) {
                am.cancel(timer);
            }
        }
        // removing inside the loop would throw ConcurrentModificationException
        timerIntents.clear();
    }


}
