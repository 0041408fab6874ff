/*
 * Saves reminders and arms each with AlarmManager, so that at its start time the Streamer service
 * starts with the reminder's details as extras. createRemindersIntent is the single builder of
 * that PendingIntent, used both to arm and to cancel. It keys on the reminder id, so a reminder
 * must be saved before it is armed. Unscheduling cancels the alarm and deletes the record
 * together.
 */
package com.ixtatia.mobile.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.ixtatia.mobile.entity.Reminder;
import com.ixtatia.mobile.service.Streamer;
import com.ixtatia.mobile.service.StreamerConstants;

public class RemindersManager {

    private AlarmManager am;
    private Context ctx;

    public RemindersManager(Context context) {
        this.ctx = context;
        am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    public Reminder setReminder(String title, String description, String image, long startTime) {
        Reminder reminder = new Reminder();

        reminder.setTitle(title);
        reminder.setDescription(description);
        reminder.setImage(image);
        reminder.setStartTime(startTime);

        // Saved before the intent is built because the request code comes from getId().
        reminder.save();

        PendingIntent pendingReminderIntent = createRemindersIntent(reminder);
        // RTC does not wake the device; a reminder due while it sleeps goes off when the device
        // next wakes.
        am.set(AlarmManager.RTC, reminder.getStartTime(), pendingReminderIntent);

        return reminder;
    }

    public PendingIntent createRemindersIntent(Reminder reminder) {
        Intent serviceReminderIntent = new Intent(ctx, Streamer.class)
                .setAction("reminder")
                .putExtra("action", StreamerConstants.ACTION_REMINDER_NOTIFICATION);

        serviceReminderIntent.putExtra("reminder-title", reminder.getTitle());
        serviceReminderIntent.putExtra("reminder-description", reminder.getDescription());
        serviceReminderIntent.putExtra("reminder-start-time", reminder.getStartTime());
        serviceReminderIntent.putExtra("reminder-image", reminder.getImage());
        serviceReminderIntent.putExtra("reminder-id", reminder.getId());

        // The reminder's id is the request code, so unscheduleReminder builds the same PendingIntent
        // and its cancel matches the armed one.
        return PendingIntent.getService(ctx, reminder.getId().intValue(), serviceReminderIntent, 1);
    }

    /**
     * An unknown id is ignored.
     */
    public void unscheduleReminder(long id) {
        Reminder reminder = Reminder.findById(Reminder.class, id);
        if(reminder != null) {
            unscheduleReminder(reminder);
        }
    }

    public void unscheduleReminder(Reminder reminder) {
        if(reminder != null) {
            PendingIntent pendingReminderIntent = createRemindersIntent(reminder);
            am.cancel(pendingReminderIntent);
            reminder.delete();
        }
    }

    /**
     * Builds and saves a new reminder from the given one's fields rather than re-arming it, so the
     * copy gets a fresh id, and nothing is returned.
     */
    public void setReminder(Reminder reminder) {
        setReminder(reminder.getTitle(), reminder.getDescription(), reminder.getImage(), reminder.getStartTime());
    }

    public void triggerReminder(Reminder reminder) {
    }
}
