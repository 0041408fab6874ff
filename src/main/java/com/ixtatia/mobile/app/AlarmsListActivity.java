/*
 * Lists stored alarms as dismissible cards and opens the editor to add or change one. fetchAlarms
 * reloads every alarm from the database, deletes non-repeating alarms more than 20 seconds past,
 * and builds one card per remaining alarm with the alarm object as its tag. It then switches
 * between the list container and the empty message. The click and dismiss handlers both read that
 * tag: a click opens AlarmManagerActivity with the alarm's id, and a swipe unschedules and deletes
 * it. Any return from the editor triggers a full re-fetch.
 */
package com.ixtatia.mobile.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.dexafree.materialList.cards.SmallImageCard;
import com.dexafree.materialList.controller.OnDismissCallback;
import com.dexafree.materialList.controller.RecyclerItemClickListener;
import com.dexafree.materialList.model.Card;
import com.dexafree.materialList.model.CardItemView;
import com.dexafree.materialList.view.MaterialListView;
import com.ixtatia.mobile.R;
import com.ixtatia.mobile.entity.Alarm;
import com.ixtatia.mobile.util.AlarmsManager;
import com.ixtatia.mobile.util.RemindersManager;
import com.ixtatia.mobile.util.TimeHelper;

import java.util.ArrayList;

public class AlarmsListActivity extends AppCompatActivity {
    ArrayList<Alarm> alarms;
    RemindersManager rm;

    ActionBar bar;
    MaterialListView recyclerView;
    Toolbar toolBar;
    View rootView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarms_list);

        SharedPreferences settings = getSharedPreferences("stationSettings", Context.MODE_PRIVATE);
        String radiocolour = settings.getString("radiocolour", null);
        String secondarycolour = settings.getString("secondary-colour", null);
        settings.getString("logo", null);

        toolBar = (Toolbar) this.findViewById(R.id.toolbar);
        toolBar.setTitleTextColor(Color.WHITE);
        setSupportActionBar(toolBar);

        bar = getSupportActionBar();
        bar.setBackgroundDrawable(new ColorDrawable(Color.parseColor(radiocolour)));
        bar.setDisplayShowTitleEnabled(true);
        bar.setHomeButtonEnabled(true);
        bar.setDisplayHomeAsUpEnabled(true);

        rootView = getWindow().getDecorView().findViewById(android.R.id.content);
        rm = new RemindersManager(this);
        recyclerView = (MaterialListView) findViewById(R.id.alarms_list);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(llm);
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(CardItemView cardItemView, int i) {
                // The tag set in fetchAlarms carries the whole alarm, so its id can be passed to
                // the editor without another lookup.
                Alarm clickedAlarm = (Alarm) cardItemView.getTag();
                Intent alarmIntent = new Intent(getApplicationContext(), AlarmManagerActivity.class);
                alarmIntent.putExtra("alarm_id", clickedAlarm.getId());
                startActivityForResult(alarmIntent, 0);
            }

            @Override
            public void onItemLongClick(CardItemView cardItemView, int i) {

            }
        });
        recyclerView.setOnDismissCallback(new OnDismissCallback() {
            @Override
            public void onDismiss(Card card, int i) {
//                Unschedule and delete the dismissed card's alarm
                AlarmsManager alarmsManager = new AlarmsManager(getApplicationContext());
                // A card without an alarm tag is still removed from view and still shows the
                // snackbar; the re-fetch then rebuilds the list from the database.
                Alarm alarm = (Alarm) card.getTag();
                if (alarm != null) {
                    alarmsManager.unscheduleAlarm(alarm);
                    alarmsManager.deleteAlarm(alarm.getId());
                }
                Snackbar.make(rootView, "Alarm deleted", Snackbar.LENGTH_SHORT).show();
                fetchAlarms();
            }
        });

        ColorDrawable listSelected = new ColorDrawable(Color.parseColor(secondarycolour));
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_pressed}, listSelected);
        // fetchAlarms is what assigns alarms, so it has to run before the size is logged.
        fetchAlarms();
        Log.d("AlarmsList", "Retrieved " + alarms.size() + " alarms");
    }

    public int fetchAlarms() {
        // Runs on every load, including after each dismiss and each return from the editor, so
        // expired alarms are removed whenever the list is shown.
        alarms = (ArrayList<Alarm>) Alarm.listAll(Alarm.class);
        recyclerView.clear();
        // The loop walks a copy, so removing an entry from alarms inside it doesn't throw
        // ConcurrentModificationException.
        for (Alarm alarm : new ArrayList<Alarm>(alarms)) {
            // Example at 12:00:00: a one-off alarm for 11:59:50 is only 10 seconds past and stays,
            // while one for 11:59:30 is 30 seconds past and is deleted.
            if (!TimeHelper.isRepeating(alarm.getRepetition()) && alarm.getTime() < System.currentTimeMillis() - 20 * 1000) {
//            Delete non-repeating alarms that are more than 20 seconds in the past
                alarm.delete();
                alarms.remove(alarm);
            } else {
                SmallImageCard card = new SmallImageCard(this);
                String title = "";
                // An empty label leaves just the time; otherwise the title reads label, " - ",
                // time.
                if (!alarm.getLabel().isEmpty())
                    title = title.concat(alarm.getLabel()).concat(" - ");
                title = title.concat(TimeHelper.getTimeString(alarm.getTime(), this, TimeHelper.isRepeating(alarm.getRepetition())));
                card.setTitle(title);
                card.setDescription("Repeats: " + TimeHelper.getRepetitionString(this, alarm.getRepetition()));
                card.setDrawable(this.getResources().getDrawable(R.drawable.ic_alarm_black_48dp));
                card.setTag(alarm);
                card.setDismissible(true);
                recyclerView.add(card);
            }
        }
        alarms.trimToSize();
        // Only alarms that survived the expiry check are counted, so a list holding only expired
        // alarms shows the empty message.
        if (alarms.size() > 0) {
            findViewById(R.id.alarmListContainer).setVisibility(View.VISIBLE);
            findViewById(R.id.no_alarms).setVisibility(View.GONE);
        } else {
            findViewById(R.id.alarmListContainer).setVisibility(View.GONE);
            findViewById(R.id.no_alarms).setVisibility(View.VISIBLE);
        }
        Log.i("FetchAlarms", "Retrieved " + alarms.size() + " alarms from the database");
        return alarms.size();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_alarms_list, menu);
        return true;
    }

    @Override
    //The Alarm Manager activity may have changed the alarms, so re-fetch them
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request and result codes are ignored, so both the add and edit paths lead to the same
        // full reload.
        this.fetchAlarms();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                break;
            case R.id.menu_alarm_add:
                Intent alarmActivity = new Intent(getApplicationContext(), AlarmManagerActivity.class);
                // Request code 1 for adding and 0 for editing; neither code changes what happens
                // on return.
                startActivityForResult(alarmActivity, 1);
                overridePendingTransition(R.anim.slide_in_right, R.anim.scale_out);
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }
}
