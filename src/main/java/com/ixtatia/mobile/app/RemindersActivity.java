/*
 * Shows every stored reminder in a list, or an empty message when there are none, under an action
 * bar coloured with the station colour. The station logo loads asynchronously through Glide at 400
 * by 400 pixels and is set on the bar only when it arrives. Reminders are read once in onCreate,
 * so the list does not refresh while the activity stays open.
 */
package com.ixtatia.mobile.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.ixtatia.mobile.R;
import com.ixtatia.mobile.adapter.RemindersListAdapter;
import com.ixtatia.mobile.entity.Reminder;
import com.ixtatia.mobile.util.RemindersManager;

import java.util.List;

public class RemindersActivity extends AppCompatActivity {

    ActionBar bar;
    RemindersManager rm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reminders);

        SharedPreferences settings = getSharedPreferences("stationSettings", Context.MODE_PRIVATE);
        String radiocolour = settings.getString("radiocolour", null);
        settings.getString("stationName", null);
        String logo = settings.getString("logo", null);

        bar = getSupportActionBar();

        bar.setBackgroundDrawable(new ColorDrawable(Color.parseColor(radiocolour)));
        bar.setDisplayShowTitleEnabled(true);
        bar.setHomeButtonEnabled(true);
        bar.setDisplayHomeAsUpEnabled(true);
        rm = new RemindersManager(this);

        // The logo appears only once Glide delivers it; until then the bar shows no logo.
        Glide.with(getBaseContext()).load(logo).into(new SimpleTarget<GlideDrawable>(400, 400) {
            @Override
            public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                bar.setLogo(resource);
                bar.setDisplayUseLogoEnabled(true);
            }
        });

        // Loads all reminders at once; the adapter is created only when at least one exists.
        List<Reminder> reminders = Reminder.listAll(Reminder.class);
        if (reminders.size() > 0) {
            final ArrayAdapter<Reminder> adapter = new RemindersListAdapter(this, R.layout.reminders_row, reminders);
            ((ListView) findViewById(R.id.reminders_list)).setAdapter(adapter);
            // onCreate already runs on the UI thread, so runOnUiThread executes this notify
            // immediately rather than posting it.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });
            // Only the empty message is toggled; the list view keeps its layout visibility in both
            // cases.
            findViewById(R.id.no_reminders).setVisibility(View.GONE);
        } else
            findViewById(R.id.no_reminders).setVisibility(View.VISIBLE);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:

                NavUtils.navigateUpFromSameTask(this);

                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }
}
