/*
 * Lets the user pick a sleep-timer duration, shows a live HH:MM:SS countdown and keeps the chosen
 * end time in shared preferences so the countdown resumes when the screen is rebuilt. The activity
 * stores its action bar in a static field before the fragment's view exists. The fragment then
 * colours that bar and builds the duration list and the stop button. A list click cancels any
 * running countdown, starts a new one through startCountdown and hands the duration to
 * SleepTimerManager. The stop button cancels the countdown, writes 0 as the end time and asks
 * SleepTimerManager to cancel its timers.
 */
package com.ixtatia.mobile.app;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.ixtatia.mobile.R;
import com.ixtatia.mobile.util.SleepTimerManager;
import com.ixtatia.mobile.util.StationHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class SleepTimerOptions extends AppCompatActivity {
    AlarmManager am;
    /**
     * These are static so the static fragment and startCountdown can reach them; each new activity
     * or built view overwrites them.
     */
    static ActionBar bar;
    static FragmentManager fm;
    static Button stopTimerButton;
    /**
     * A one-slot array lets a final static field still have its timer swapped. It holds at most
     * one live countdown; a recreated fragment cancels it and resumes from the stored end time.
     */
    final static CountDownTimer[] cd = new CountDownTimer[1];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sleep_timer_options);

        // Set title color to magenta
        setTitleColor(Color.MAGENTA);

        // After recreation the fragment manager restores the fragment itself, so the fragment is
        // only added on first launch; adding it again would put a second copy in the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new SleepTimerFragment())
                    .commit();
        }

        // Get the action bar instance
        // The fragment reads this in onCreateView. commit() runs the transaction later, so this
        // assignment comes first.
        bar = getSupportActionBar();
        am = (AlarmManager) getSystemService(ALARM_SERVICE);
        fm = getSupportFragmentManager();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        switch(item.getItemId()) {
            // Up from the action bar goes to MainActivity through NavUtils.navigateUpTo, which
            // also finishes this screen.
            case android.R.id.home:
            {
                Intent upIntent = new Intent(getApplicationContext(), MainActivity.class);
                NavUtils.navigateUpTo(this, upIntent);
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onPause(){
        super.onPause();
        // Plays the scale-in and slide-out-left animations whenever this screen pauses, whether it
        // leaves by up, by back or because another activity starts.
        overridePendingTransition(R.anim.scale_in, R.anim.slide_out_left);

    }

    public static class SleepTimerFragment extends Fragment {
        /**
         * Static so the static startCountdown can save the end time. They are assigned in
         * onCreateView, so startCountdown must not run before a view has been built.
         */
        static SharedPreferences prefs;
        static SharedPreferences.Editor prefEditor;
        public SleepTimerFragment() {
        }
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_main, container, false);

            final TextView sleepRemainingTime = (TextView) rootView.findViewById(R.id.sleep_time_remaining);
            final Boolean mIsLargeLayout = getResources().getBoolean(R.bool.large_layout);
            if(mIsLargeLayout){
                sleepRemainingTime.setTextSize(TypedValue.COMPLEX_UNIT_SP,40.0f);
            }
            // Durations in milliseconds, indexed by row position on a normal layout; for example,
            // 1800000 ms is 30 minutes. On a large layout index 0 is never put, and a click on row
            // 1 ("30 minutes") is shifted to index 2, which still gives 1800000.
            final JSONArray values = new JSONArray();
            try {
                if(!mIsLargeLayout) {
                    values.put(0, 300000);
                }
                values.put(1, 900000);
                values.put(2, 1800000);
                values.put(3, 3600000);
                values.put(4, 7200000);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            final Context ctx = container.getContext();
            final SleepTimerManager sm = new SleepTimerManager(ctx);
            prefs = ctx != null ? ctx.getSharedPreferences("stationSettings", 0) : null;
            prefEditor = prefs.edit();

            ArrayList<String> list = new ArrayList<String>();
            if(!mIsLargeLayout) {
                list.add("5 minutes");
            }
            list.add("15 minutes");
            list.add("30 minutes");
            list.add("1 hour");
            list.add("2 hours");
            list.add("Custom Time");

            String secondaryColor = prefs.getString("secondary-colour", "#000000");
            String primaryColor = prefs.getString("primary-colour", "#000000");
            Drawable[] layers = new Drawable[2];
            // The secondary colour is used for the bar accent and the countdown text if
            // StationHelper judges it light enough; otherwise the primary colour is tried. If
            // neither passes, the accent is white and the text takes the platform's dark-theme
            // primary text colour. Both keys default to "#000000".
            if(StationHelper.isColourLightEnough(secondaryColor)) {
                layers[0] = new ColorDrawable(Color.parseColor(secondaryColor));
                sleepRemainingTime.setTextColor(Color.parseColor(secondaryColor));
            }
            else if(StationHelper.isColourLightEnough(primaryColor)){
                layers[0] = new ColorDrawable(Color.parseColor(primaryColor));
                sleepRemainingTime.setTextColor(Color.parseColor(primaryColor));
            }
            else{
                layers[0] = new ColorDrawable(Color.WHITE);
                sleepRemainingTime.setTextColor( getResources().getColor(android.R.color.primary_text_dark));
            }
            // The black layer is inset 2 pixels from the bottom, so the bar shows black with a
            // 2-pixel strip of the accent colour along its bottom edge.
            layers[1] = new ColorDrawable(Color.BLACK);
            LayerDrawable layerDrawable = new LayerDrawable(layers);
            layerDrawable.setLayerInset(1, 0, 0, 0, 2);
            if(bar != null && bar.isShowing()) {
                bar.setBackgroundDrawable(layerDrawable);
                bar.setIcon(android.R.drawable.ic_menu_recent_history);
                bar.setHomeButtonEnabled(true);
                bar.setDisplayHomeAsUpEnabled(true);
            }

            ArrayAdapter<String> adapter =
                    new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, list);

            ListView timersList = (ListView) rootView.findViewById(R.id.timers_list);
            timersList.setAdapter(adapter);
            timersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    int finalPosition = position;
                    // Large layouts hide the 5-minute entry, so shift to match the values array
                    if(mIsLargeLayout){finalPosition += 1;}
                    if(finalPosition == 5) {

                    }
                    else{
                        try {
                            // Cancelling first keeps a single countdown writing to the label.
                            // startCountdown then fills the slot and records the new end time
                            // before SleepTimerManager is given the same duration.
                            for (CountDownTimer countDownTimer : cd) {
                                if (countDownTimer != null) {
                                    countDownTimer.cancel();
                                }
                            }
                            startCountdown(sleepRemainingTime, values.getLong(finalPosition));
                            sm.setSleepTimer(values.getLong(finalPosition));

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                    stopTimerButton.setEnabled(true);
                    stopTimerButton.setClickable(true);
                }
            });

            stopTimerButton = (Button) rootView.findViewById(R.id.stop_timer_button);
            stopTimerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stopping clears all three places the timer lives: the visible countdown, the
                    // stored end time (0 means none) and the SleepTimerManager timers.
                    for (CountDownTimer countDownTimer : cd) {
                        if (countDownTimer != null) {
                            countDownTimer.cancel();
                        }
                    }
                    prefEditor.putLong("sleep-timer-time", 0).apply();

                    sleepRemainingTime.setText(R.string.timer_default_value);

                    sm.cancelAllTimers();

                    stopTimerButton.setClickable(false);
                    stopTimerButton.setEnabled(false);
                }
            });

            // Only a timer that is still running is resumed. A stop writes 0, and a finished
            // countdown leaves a past end time behind, because onFinish does not clear it. For
            // example, an end time 90000 ms ahead resumes showing about 00:01:30.
            long activeTimer = prefs.getLong("sleep-timer-time", 0);
            if(activeTimer > 0 && activeTimer > System.currentTimeMillis()){
                long timeleft = activeTimer - System.currentTimeMillis();
                // The countdown of the screen this one replaces is ended first
                if (cd[0] != null) {
                    cd[0].cancel();
                }
                startCountdown(sleepRemainingTime, timeleft);
                stopTimerButton.setEnabled(true);
                stopTimerButton.setClickable(true);
            }
            else{
                stopTimerButton.setClickable(false);
                stopTimerButton.setEnabled(false);
            }
            return rootView;
        }

        /**
         * Fills the shared slot with a countdown that ticks every second. It stores now plus time
         * as the end time, so a rebuilt screen can work out what is left. It does not cancel the
         * previous timer, so callers do that first.
         */
        public static void startCountdown(final TextView sleepRemainingTime, long time) {
            cd[0] = new CountDownTimer(time, 1000) {
                public void onTick(long millisUntilFinished) {
                    // Integer division drops the sub-second part. For example, 3725000 ms is 3725
                    // s, shown as 01:02:05: 3725/3600 gives 1 hour, 125/60 gives 2 minutes, and 5
                    // seconds remain.
                    long durationSeconds = millisUntilFinished / 1000;
                    String hms = String.format("%02d:%02d:%02d", durationSeconds / 3600,
                            (durationSeconds % 3600) / 60, (durationSeconds % 60));
                    sleepRemainingTime.setText(hms);
                }

                public void onFinish() {
                    sleepRemainingTime.setText(R.string.timer_default_value);
                    stopTimerButton.setEnabled(false);
                    stopTimerButton.setClickable(false);
                }
            };
            prefEditor.putLong("sleep-timer-time", System.currentTimeMillis() + time).apply();
            cd[0].start();
        }
    }
}
