/*
 * Formats alarm data for display. A boolean array of days becomes a repetition label, and hours
 * and minutes, or a millisecond time, become a clock string in the device's 12- or 24-hour style.
 * The four-argument getTimeString builds a calendar for today and passes its millis to the
 * millisecond overload, which can add a "(tomorrow)" suffix; the three-argument overload formats
 * the time alone.
 */
package com.ixtatia.mobile.util;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.ixtatia.mobile.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class TimeHelper {

    /**
     * repeating_days is indexed Monday = 0 to Sunday = 6 and must hold at least seven entries,
     * because indexes 5 and 6 and every index of items are read. Branch order matters: counts 0, 7
     * and 6 are checked before the weekend and weekday patterns, and anything left is listed by
     * abbreviation.
     */
    public static String getRepetitionString(Context ctx, boolean[] repeating_days) {
        final String never = ctx.getString(R.string.never);
        final String every_day = ctx.getString(R.string.every_day);
        final String except = ctx.getString(R.string.every_day_except);
        final String weekends = ctx.getString(R.string.weekends);
        final String weekdays = ctx.getString(R.string.weekdays);

        final CharSequence[] items = { "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday" };
        String repetition_string = "";
        int num_repeating_days = 0;
        for (boolean repeating_day : repeating_days)
            if (repeating_day) num_repeating_days++;

        //We need to know what type of repetition we are setting i.e is it once-off or is it every day?
        if (num_repeating_days == 0) {
            repetition_string = never;
        } else if (num_repeating_days == 7) {
            repetition_string = every_day;
        } else if (num_repeating_days == 6) {
            for (int i = 0; i < items.length; i++) {
                if (!repeating_days[i]) {
                    // With six days set, the one unset day is named. Example: all days but
                    // Wednesday give the every-day-except string followed by " Wednesday".
                    repetition_string = except + " " + items[i];
                    break;
                }
            }
        } else if (num_repeating_days == 2 && repeating_days[5] && repeating_days[6]) {
            repetition_string = weekends;
            //weekdays
        } else if (num_repeating_days == 5 && !repeating_days[5] && !repeating_days[6]) {
            repetition_string = weekdays;
        } else if (num_repeating_days == 1) {
            for (int i = 0; i < items.length; i++) {
                if (repeating_days[i]) {
                    repetition_string = items[i].toString();
                    break;
                }
            }
        } else {
            List<String> labelDays = new ArrayList<String>();
            for (int i = 0; i < items.length; i++) {
                // Example: Monday, Wednesday and Friday give "Mon, Wed, Fri".
                if (repeating_days[i]) labelDays.add(items[i].toString().substring(0,3));
            }
            repetition_string = TextUtils.join(", ", labelDays);
        }
        return repetition_string;
    }

    public static String getTimeString(int hours, int minutes, Context ctx, boolean repeating_alarm) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, hours);
        cal.set(Calendar.MINUTE, minutes);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // The calendar keeps today's date, so the millisecond overload compares today with today
        // and adds no tomorrow suffix.
        return getTimeString(cal.getTimeInMillis(), ctx, repeating_alarm);
    }

    public static String getTimeString(int hours, int minutes, Context ctx) {
        // Only the time fields are set, and the date stays today. Example: 19 and 5 give "19:05"
        // in 24-hour mode, otherwise 7:05 followed by the AM/PM marker.
        Calendar cal = Calendar.getInstance(Locale.ENGLISH);
        cal.set(Calendar.HOUR_OF_DAY, hours);
        cal.set(Calendar.MINUTE, minutes);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        String format;
        if (DateFormat.is24HourFormat(ctx)) {
            format = "HH:mm";
        } else {
            format = "h:mmaa";
        }
        return DateFormat.format(format, cal).toString();
    }

    /**
     * Any true entry makes the alarm repeating; an empty or all-false array does not.
     */
    public static boolean isRepeating(boolean[] repeat_days) {
        int num_repeating_days = 0;
        for (boolean repeating_day : repeat_days)
            if (repeating_day) ++num_repeating_days;
        return num_repeating_days > 0;
    }

    public static String getTimeString(long millis, Context ctx, boolean alarm) {
        int dayInYear;
        int dayInYearAlarm;
        boolean isTomorrow;
        //Get the current day of the year
        Calendar now = Calendar.getInstance(Locale.ENGLISH);
        dayInYear = now.get(Calendar.DAY_OF_YEAR);

        //Get the day of the year of the given time
        Calendar newAlarm = Calendar.getInstance(Locale.ENGLISH);
        newAlarm.setTimeInMillis(millis);
        dayInYearAlarm = newAlarm.get(Calendar.DAY_OF_YEAR);

        // Only day-of-year is compared, and the year is ignored. A time on 1 January seen from the
        // last day of the year is tomorrow too.
        isTomorrow = dayInYearAlarm == dayInYear + 1 || (dayInYearAlarm == 1 && dayInYear == now.getActualMaximum(Calendar.DAY_OF_YEAR));
        String format;
        if (DateFormat.is24HourFormat(ctx)) {
            format = "HH:mm";
        } else {
            format = "h:mmaa";
        }
        String result = null;
        result = DateFormat.format(format, newAlarm).toString();


        // The suffix is added only when alarm is false. Example: 07:30 on the next day gives
        // "07:30 (tomorrow)" in 24-hour mode.
        if (isTomorrow && !alarm) {
            result += " (tomorrow)";
        }

        return result;
    }
}
