/*
 * Home-screen widget provider that gives each widget instance play and stop buttons wired to the
 * Streamer service, plus a background tap that opens MainActivity. On each update it colours the
 * background. When a logo location is stored, it loads the logo with Glide and pushes the widget
 * again once the bitmap arrives. Colour and logo come from the "stationSettings" preferences under
 * "radiocolour" and "station-logo".
 */
package com.ixtatia.mobile.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.ixtatia.mobile.R;
import com.ixtatia.mobile.app.MainActivity;
import com.ixtatia.mobile.service.Streamer;
import com.ixtatia.mobile.service.StreamerConstants;

public class Widget extends AppWidgetProvider {

    /**
     * Shared by every loop iteration and by the Glide callbacks, which read whichever RemoteViews
     * the field holds when the image arrives.
     */
    RemoteViews views;

    @Override
    public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        SharedPreferences preferences = context.getSharedPreferences("stationSettings", Context.MODE_PRIVATE);

        // Play and stop use different actions, so the two PendingIntents that share request code
        // 121290 stay distinct; extras alone would not tell them apart.
        final Intent servicePlayIntent = new Intent(context, Streamer.class)
                .setAction("play")
                .putExtra("action", StreamerConstants.ACTION_PLAY);

        final Intent serviceStopIntent = new Intent(context, Streamer.class)
                .setAction("stop")
                .putExtra("action", StreamerConstants.ACTION_STOP);

        Intent appOpenIntent = new Intent(context, MainActivity.class);

        PendingIntent pendingPlayIntent = PendingIntent.getService(context, 121290, servicePlayIntent, 1);
        PendingIntent pendingStopIntent = PendingIntent.getService(context, 121290, serviceStopIntent, 1);
        PendingIntent pendingOpenIntent = PendingIntent.getActivity(context, 12190, appOpenIntent, 1);

        for (final int appWidgetId : appWidgetIds) {

            views = new RemoteViews(context.getPackageName(), R.layout.widget);

            views.setOnClickPendingIntent(R.id.widget_play, pendingPlayIntent);
            views.setOnClickPendingIntent(R.id.widget_stop, pendingStopIntent);
            views.setOnClickPendingIntent(R.id.widgetBg, pendingOpenIntent);

            // This first push sends the click handlers; the background colour and logo set below
            // reach the widget in later pushes.
            appWidgetManager.updateAppWidget(appWidgetId, views);

            // Black is used when no colour is stored.
            views.setInt(R.id.widgetBg, "setBackgroundColor", Color.parseColor(preferences.getString("radiocolour", "#000000")));

            String imagelocation = preferences.getString("station-logo", "");

            // An empty location means no logo, and the image view is left as the layout defines
            // it.
            if(!imagelocation.equals("")){

                Glide.with(context).load(imagelocation).asBitmap().into(new SimpleTarget<Bitmap>(500,500) {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        views.setImageViewBitmap(R.id.widget_image, resource);
                        views.setViewVisibility(R.id.widget_image, View.VISIBLE);
                        //The image arrives asynchronously, so the widget has to be updated again
                        appWidgetManager.updateAppWidget(appWidgetId, views);
                    }
                });
            }

            // Pushes the background colour without waiting for the logo.
            appWidgetManager.updateAppWidget(appWidgetId, views);


        }
    }

    @Override
    public void onEnabled(Context context) {
    }



    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
    }

}
