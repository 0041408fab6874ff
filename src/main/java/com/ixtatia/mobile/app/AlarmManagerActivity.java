/*
 * Shows a screen for adding or editing one alarm. The activity reads an alarm_id extra, where 0
 * means a new alarm, colours the toolbar from the stored station colour, and hosts the nested
 * fragment that holds the form. Toolbar, action bar, mode flag and id live in static fields, and
 * the fragment reaches the same action bar through them to restyle and retitle it. The fragment
 * fills in time, repeat days and label, then on confirm either updates the stored alarm or creates
 * and schedules a new one, finishing the activity with result 1. The delete menu item, visible
 * only in edit mode, unschedules and deletes the alarm before finishing the same way.
 */
package com.ixtatia.mobile.app;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.ixtatia.mobile.R;
import com.ixtatia.mobile.entity.Alarm;
import com.ixtatia.mobile.util.AlarmsManager;
import com.ixtatia.mobile.util.StationHelper;
import com.ixtatia.mobile.util.TimeHelper;

import java.util.Calendar;

public class AlarmManagerActivity extends AppCompatActivity {

    /**
     * Static state shared with the nested fragment; bar is assigned in onCreate before the
     * fragment is added, so AlarmManager.onCreateView can read it.
     */
    static Toolbar toolBar;
    static ActionBar bar;
    /**
     * Because these are static, every onCreate overwrites them, and onCreateOptionsMenu and the
     * delete item act on whatever the latest launch stored.
     */
    static boolean edit_mode = false;
    static long alarm_id = 0;
    static FragmentManager fm;
    static AlarmsManager alarmsManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alarm_manager);

        Intent launchedIntent = getIntent();
        Bundle arguments = new Bundle();

        // The value goes straight into Color.parseColor below, so it has to be a string that
        // method accepts, such as #RRGGBB.
        String radiocolour = getSharedPreferences("stationSettings", Context.MODE_PRIVATE).getString("radiocolour", null);

        toolBar = (Toolbar) this.findViewById(R.id.toolbar);
        toolBar.setTitleTextColor(Color.WHITE);
        setSupportActionBar(toolBar);
        bar = getSupportActionBar();

        bar.setBackgroundDrawable(new ColorDrawable(Color.parseColor(radiocolour)));
        bar.setDisplayShowTitleEnabled(true);
        bar.setHomeButtonEnabled(true);
        bar.setDisplayHomeAsUpEnabled(true);

        // A missing extra also yields 0, which means a new alarm; any other id switches on edit
        // mode.
        if (launchedIntent != null) {
            alarm_id = launchedIntent.getLongExtra("alarm_id", 0);
            if (alarm_id != 0) {
                edit_mode = true;
            } else
                edit_mode = false;
            // The id is forwarded through the fragment's arguments, and the fragment reads it from
            // there rather than from the static field.
            arguments.putLong("alarm_id", alarm_id);
            Log.d("AlarmActivity", "Setting " + alarm_id + " as the alarm ID");
        } else
            Log.d("AlarmActivity", "Launched intent is null");

        fm = getSupportFragmentManager();

        // The fragment is added only on a fresh start; after recreation the fragment manager
        // restores the existing one with its arguments, so adding again would stack a second form.
        if (savedInstanceState == null) {
            Fragment alarmManager = new AlarmManager();
            alarmManager.setArguments(arguments);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.alarm_container, alarmManager)
                    .commit();
        }

        alarmsManager = new AlarmsManager(this);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.alarm_manager, menu);
        // Delete is hidden for a new alarm because nothing is stored yet.
        if (edit_mode)
            menu.findItem(R.id.menu_alarm_delete).setVisible(true);
        else
            menu.findItem(R.id.menu_alarm_delete).setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:

                NavUtils.navigateUpTo(this, NavUtils.getParentActivityIntent(this));
                break;
            case R.id.menu_alarm_delete:
//                Fetch the alarm, unschedule it and delete it
                Log.i("AlmManager", "Getting alarm with ID: " + alarm_id);
                // If the id no longer matches a stored alarm, nothing is unscheduled or deleted,
                // but the activity still returns result 1 and closes.
                Alarm delAlarm = Alarm.findById(Alarm.class, alarm_id);
                if (delAlarm != null) {
                    // Unscheduling runs first, while the loaded alarm object is still available to
                    // describe what to cancel.
                    alarmsManager.unscheduleAlarm(delAlarm);
                    alarmsManager.deleteAlarm(alarm_id);
                    Toast.makeText(this, "Deleted Alarm", Toast.LENGTH_LONG).show();
                }
                // The calling list re-fetches on any result, so returning here makes it drop the
                // deleted card.
                setResult(1);
                finish();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The exit animation is applied on every pause, not only when the activity finishes.
        overridePendingTransition(R.anim.scale_in, R.anim.slide_out_left);
    }

    /**
     * Form for a single alarm. The picked hour and minute are held in fields that the time picker
     * callback writes and the confirm button reads.
     */
    public static class AlarmManager extends Fragment {

        Alarm alarm;
        TextView alarmTime;
        int selectedHour, selectedMinute;
        long alarm_id;
        static SharedPreferences prefs;
        static SharedPreferences.Editor prefEditor;
        boolean edit_mode = false;

        /**
         * The empty public constructor lets the framework recreate the fragment; its input arrives
         * through setArguments instead.
         */
        public AlarmManager() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.activity_alarmmanager, container, false);

            final Context ctx = container.getContext();

            alarmTime = (TextView) rootView.findViewById(R.id.alarmTime);
            alarmTime.setClickable(true);

            Bundle arguments = this.getArguments();
            if (arguments != null) {
                alarm_id = arguments.getLong("alarm_id", 0);
            } else {
                Log.d("AlarmManagerAct", "Bundled arguments are null");
            }

            prefs = ctx != null ? ctx.getSharedPreferences("stationSettings", Context.MODE_PRIVATE) : null;
            // The editor is kept so the confirm button can later write the alarm volume.
            prefEditor = prefs.edit();

//            the theme colours

            String secondaryColor = prefs.getString("secondary-colour", "#000000");
            String primaryColor = prefs.getString("primary-colour", "#000000");

            Drawable prim;

            // Prefers the secondary colour if StationHelper judges it light enough, then the
            // primary, then white; both colours default to #000000 when unset.
            if (StationHelper.isColourLightEnough(secondaryColor))
                prim = new ColorDrawable(Color.parseColor(secondaryColor));
            else if (StationHelper.isColourLightEnough(primaryColor))
                prim = new ColorDrawable(Color.parseColor(primaryColor));
            else
                prim = new ColorDrawable(Color.WHITE);

            alarm = null;

            // A non-zero id loads the stored alarm and relabels the button. If findById finds
            // nothing, the form uses new-alarm defaults below, yet the button still takes the
            // update path because alarm_id is non-zero.
            if (alarm_id != 0) {
                edit_mode = true;
                alarm = Alarm.findById(Alarm.class, alarm_id);
                ((Button) rootView.findViewById(R.id.alarmEnableButton)).setText("Update Alarm");
            }

            if (bar != null) {

                // The palette is generated asynchronously from the splash drawable. When it is
                // ready, the bar background becomes its dark muted colour, or black if there is
                // none, replacing the station colour the activity set.
                Palette.Builder paletteBuilder = new Palette.Builder(StationHelper.drawableToBitmap(this.getResources().getDrawable(R.drawable.splash)));

                paletteBuilder.generate(new Palette.PaletteAsyncListener() {
                    @Override
                    public void onGenerated(Palette palette) {
                        Log.i("AlarmManager", "Retrieved palette from splash");
                        Log.i("AlarmManager", "Retrieved " + palette.getDarkMutedColor(Color.BLACK));
                        ColorDrawable color = new ColorDrawable(palette.getDarkMutedColor(Color.BLACK));
                        bar.setBackgroundDrawable(color);
                    }
                });


                bar.setIcon(R.drawable.ic_action_alarms);
                bar.setHomeButtonEnabled(true);
                bar.setDisplayHomeAsUpEnabled(true);
                bar.setDisplayShowTitleEnabled(true);
                if (edit_mode)
                    bar.setTitle("Edit Alarm");
                else
                    bar.setTitle("Add Alarm");
            }

            Calendar cal = Calendar.getInstance();
            boolean[] previousReps = null;

            if (alarm != null) {
//                Use the stored time, or ten minutes from now if none is set
                long time;
                // A stored time of 0 counts as unset. Example: opened at 23:55, the default
                // becomes 00:05 of the next day.
                if (alarm.getTime() != 0) {
                    time = alarm.getTime();
                } else {
                    time = cal.getTimeInMillis() + 600000;
                }
                cal.setTimeInMillis(time);
                previousReps = alarm.getRepetition();
            } else {
//                Default case for when no alarm exists
                cal.setTimeInMillis(cal.getTimeInMillis() + 600000);
            }

            // Only hour of day (0–23) and minute are kept from here on; these two values, with the
            // repeat days and label, are all the button passes to AlarmsManager.
            selectedHour = cal.get(Calendar.HOUR_OF_DAY);
            selectedMinute = cal.get(Calendar.MINUTE);

            // Built once and shown on every tap of the time text; its 24-hour mode follows the
            // device setting.
            final TimePickerDialog timePickerDialog = new TimePickerDialog(ctx, R.style.DialogTheme, new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    selectedHour = hourOfDay;
                    selectedMinute = minute;
                    alarmTime.setText(TimeHelper.getTimeString(selectedHour, selectedMinute, ctx));
                }
            }, selectedHour, selectedMinute, DateFormat.is24HourFormat(ctx));

            alarmTime.setText(TimeHelper.getTimeString(selectedHour, selectedMinute, ctx));
            alarmTime.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    timePickerDialog.show();
                }
            });

            final RelativeLayout repetitionRow = (RelativeLayout) rootView.findViewById(R.id.alarm_repetitionRow);

            // The dialog writes index i of checkedDays for the day at position i, so the seven
            // flags run Monday first, with Monday at 0 and Sunday at 6.
            final CharSequence daysOfWeek[] = new CharSequence[]{"Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"};
            final boolean[] checkedDays;

            if (previousReps == null) previousReps = new boolean[]{false, false, false, false, false, false, false};

            // checkedDays is the same array object as previousReps, so ticking days changes it in
            // place.
            checkedDays = previousReps;
            final TextView repetitionValue = (TextView) repetitionRow.findViewById(R.id.alarm_repetitionValue);
            repetitionValue.setText(TimeHelper.getRepetitionString(ctx, checkedDays));

            final EditText alarmLabelInput = (EditText) rootView.findViewById(R.id.alarm_label_input);

            if (alarm != null)
                alarmLabelInput.setText(alarm.getLabel());

            repetitionRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ctx, R.style.DialogTheme);
                    dialogBuilder.setTitle(ctx.getString(R.string.repeat));
                    // Ticks are written into checkedDays as they happen. setCancelable(false)
                    // blocks back presses and outside taps, so OK is the only way to close the
                    // dialog and refresh the summary text.
                    dialogBuilder.setMultiChoiceItems(daysOfWeek, checkedDays, new DialogInterface.OnMultiChoiceClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                            checkedDays[which] = isChecked;
                        }
                    });
                    dialogBuilder.setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            repetitionValue.setText(TimeHelper.getRepetitionString(ctx, checkedDays));
                            dialog.dismiss();
                        }
                    });
                    dialogBuilder.setCancelable(false);
                    dialogBuilder.show();
                }
            });
            // This local alarmsManager shadows the activity's static alarmsManager.
            final AlarmsManager alarmsManager = new AlarmsManager(ctx);

            Button setAlarm = (Button) rootView.findViewById(R.id.alarmEnableButton);
            setAlarm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An existing id is updated. A new alarm is scheduled only if createAlarm
                    // returned an object; the update path schedules nothing here.
                    if (alarm_id != 0) {
                        alarmsManager.updateAlarm(alarm_id, selectedHour, selectedMinute, checkedDays, alarmLabelInput.getText().toString());
                    } else {
                        Alarm newAlarm = alarmsManager.createAlarm(selectedHour, selectedMinute, checkedDays, alarmLabelInput.getText().toString());
                        if (newAlarm != null) {
                            Log.w("GMAlarmManager", "Alarm created, scheduling.");
                            alarmsManager.scheduleAlarm(newAlarm);
                        } else {
                            Log.w("GMAlarmManager", "Alarm is null, unable to schedule!");
                        }
                    }

                    // Every save writes an alarm volume of 8 into the station settings.
                    prefEditor.putInt("alarm-volume", 8);
                    prefEditor.apply();

                    String rep = TimeHelper.getRepetitionString(ctx, checkedDays);

                    // The repeat text is appended unless it reads "never" in any letter case. For
                    // example, a one-off alarm shows only the time followed by a full stop.
                    Toast.makeText(ctx, "Alarm set for " + TimeHelper.getTimeString(selectedHour, selectedMinute, ctx, TimeHelper.isRepeating(checkedDays)) + ". " + (rep.toLowerCase().equals("never") ? "" : rep), Toast.LENGTH_LONG).show();
                    // Result 1 tells the calling list that alarms may have changed.
                    getActivity().setResult(1);
                    getActivity().finish();
                }
            });

            return rootView;
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // Drops the loaded alarm when the fragment is destroyed.
            alarm = null;
        }
    }

}
