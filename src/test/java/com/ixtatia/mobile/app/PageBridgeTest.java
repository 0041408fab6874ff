/*
 * Exercises MainActivity's JavaScript bridge, alarms, reminders, sleep timer, drawer navigation
 * and the web view's chrome and client callbacks against a local station server. Each test starts
 * the server and a HandlerThread named JavaBridge in setUp, and marks notifications as requested
 * so no prompt blocks the launch. launch then waits until the web view has a URL and the Streamer
 * service is playing. Bridge requests go through call, which runs callAPI on that thread and
 * parses its JSON answer, while alarms are fired by starting the intents their PendingIntents
 * hold. Helpers that find text in the view tree, tap drawer rows and open the screens those rows
 * start let each test act and check what is shown.
 */
package com.ixtatia.mobile.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixtatia.mobile.R;
import com.ixtatia.mobile.entity.NavItem;
import com.ixtatia.mobile.entity.Reminder;
import com.ixtatia.mobile.service.Streamer;
import com.ixtatia.mobile.util.NotificationsPreferenceManager;
import com.ixtatia.mobile.util.RemindersManager;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.concurrent.FutureTask;

import backend.StationServer;
import host.Host;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The page's bridge calls, reminders, sleep timer, drawer and page actions, run as a user runs them. */
@RunWith(RobolectricTestRunner.class)
public class PageBridgeTest {
    /**
     * 10:00 UTC on 2 January 2030 in epoch milliseconds: 21916 days since 1970 times 86,400,000
     * gives 1893542400000, plus 36,000,000 for ten hours.
     */
    private static final long JAN_2_2030_10_UTC = 1893578400000L;
    private StationServer server;
    private Application app;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView web;
    /**
     * Background thread on which call runs bridge requests, away from the main looper; each test
     * instance gets its own, started in setUp and quit in tearDown.
     */
    private final HandlerThread bridgeThread = new HandlerThread("JavaBridge");

    @Before
    public void setUp() throws Exception {
        server = Host.start();
        app = RuntimeEnvironment.getApplication();
        NotificationsPreferenceManager.setNotificationsRequested(app, true);
        bridgeThread.start();
    }

    @After
    public void tearDown() {
        bridgeThread.quit();
        server.stop();
        // Puts back the default handler that bridgeCallsControlPlaybackAnswerAndChangeStation
        // replaces, so its catch-all does not outlive that test.
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    private void launch() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        web = (WebView) activity.findViewById(R.id.webView);
        // Waiting for both a loaded URL and a playing Streamer means the station info has been
        // fetched and the stream opened before any test step runs.
        assertTrue(Host.waitFor(() -> shadowOf(web).getLastLoadedUrl() != null && streamer() != null && streamer().isPlaying(), 20000));
    }

    private Streamer streamer() {
        // Null until the service has been started, which is why launch checks for null before
        // asking isPlaying.
        return (Streamer) Host.runningService(new ComponentName(app, Streamer.class));
    }

    /** Until the service and the activity, whose flags the bridge reads, both show the state (its toolbar's Stop). */
    private void awaitPlaying(boolean playing) throws Exception {
        assertTrue(Host.waitFor(() -> streamer().isPlaying() == playing
                && ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_stop).isVisible() == playing, 5000));
    }

    private SharedPreferences settings() {
        return app.getSharedPreferences("stationSettings", 0);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** Calls the page's Android.callAPI on the bridge thread, as the WebView does. */
    private JSONObject call(String request) throws Exception {
        // The object is the one MainActivity registered on the web view under the name Android.
        MainActivity.JavaScriptInterface bridge = (MainActivity.JavaScriptInterface) shadowOf(web).getJavascriptInterface("Android");
        // A FutureTask carries the string answer back from the bridge thread, so the test thread
        // can poll isDone for up to 20 seconds and then read it; get rethrows anything callAPI
        // threw, wrapped in an ExecutionException.
        FutureTask<String> answer = new FutureTask<>(() -> bridge.callAPI(request));
        new Handler(bridgeThread.getLooper()).post(answer);
        assertTrue(request, Host.waitFor(answer::isDone, 20000));
        // Requests are written with unquoted keys and single quotes, which org.json's parser
        // accepts on the app's side.
        return new JSONObject(answer.get());
    }

    /** Fires an alarm as Android does: the intent its PendingIntent holds is started. */
    private void fire(ScheduledAlarm alarm) {
        // getSavedIntent returns the intent the PendingIntent was made with, so the service sees
        // the same extras as on a real alarm.
        app.startService(shadowOf(alarm.operation).getSavedIntent());
        // Hands the queued start to the service through Host so its effects are in place before
        // the caller's next check.
        Host.deliverStartedServices();
    }

    private static boolean shows(View view, String text) {
        // Matches by prefix, so text followed by a date or time, such as Reminder set for, still
        // counts.
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text)) {
            return true;
        }
        // Depth-first over the children; the instanceof test in the loop condition ends the loop
        // at once for views that are not groups.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    private boolean shows(String text) {
        return shows(activity.getWindow().getDecorView(), text);
    }

    /** Taps the drawer row of that name; returns the activity intent it started, if any. */
    private Intent click(String name) {
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        for (int i = 0; i < drawer.getCount(); i++) {
            if (((NavItem) drawer.getItemAtPosition(i)).getName().equals(name)) {
                // Every matching row is clicked, not only the first.
                drawer.performItemClick(null, i, i);
            }
        }
        // Taking the next started activity removes it from Robolectric's queue; null means the row
        // acted within MainActivity, as Schedule and Home do.
        return shadowOf(app).getNextStartedActivity();
    }

    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        // Robolectric records started activities without creating them, so after checking the
        // target class the screen is built here with the same intent and extras.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    @Test
    public void bridgeCallsControlPlaybackAnswerAndChangeStation() throws Exception {
        // As on a device, where the default handler ends the process
        boolean[] killed = {false};
        // The flag is checked after the malformed alert call, to show that a bad request is
        // answered with an error and not an uncaught exception on any thread.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> killed[0] = true);
        launch();
        // play_state answers playing or stopped; pause, play and toggle_play_state act through
        // Streamer, so each is followed by a wait on the service and the toolbar.
        assertEquals("playing", call("{call:'play_state'}").getString("value"));
        call("{call:'pause'}");
        awaitPlaying(false);
        assertEquals("stopped", call("{call:'play_state'}").getString("value"));
        call("{call:'toggle_play_state'}");
        awaitPlaying(true);
        call("{call:'toggle_play_state'}");
        awaitPlaying(false);
        call("{call:'play'}");
        awaitPlaying(true);

        JSONObject info = call("{call:'get_info'}");
        // Expected: a wifi network counted as fast, and the battery at 80 and discharging, joined
        // into one string so a failure shows all four.
        assertEquals("wifi true 80 discharging", info.getString("network") + " " + info.getBoolean("fast_connection") + " "
                + info.getInt("battery_level") + " " + info.getString("battery_state"));
        assertFalse(info.getString("app_version").isEmpty());
        call("{call:'set_volume',value:0.5}");
        // Half of a 15-step maximum is 7.5, which the answer reports as value 8.
        assertEquals("{\"value\":8,\"max\":15}", call("{call:'get_volume'}").toString());

        // With no fix from LocationManager the call answers an error; after a GPS location is
        // simulated it returns lat and long, and device_location gives the same JSON.
        assertEquals("Location unavailable", call("{call:'get_device_location'}").getString("error"));
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(51.5);
        here.setLongitude(-0.12);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        JSONObject where = call("{call:'get_device_location'}");
        assertEquals("51.5 -0.12", where.getDouble("lat") + " " + where.getDouble("long"));
        assertEquals(where.toString(), call("{call:'device_location'}").toString());

        call("{call:'alert',message:'Hello listener',type:'info'}");
        assertTrue(Host.waitFor(() -> shows("Hello listener"), 5000));
        // A request without type gets org.json's missing-key message back as its error.
        assertEquals("No value for type", call("{call:'alert',message:'Hi'}").getString("error"));
        assertFalse(killed[0]);

        // A time without weekday and zone is rejected with a parse error, and no alarm is set.
        assertTrue(call("{call:'set_alarm',time:'2030-01-02 07:30'}").getString("error").startsWith("Unparseable date"));
        assertNull(alarms().peekNextScheduledAlarm());
        call("{call:'set_alarm',time:'Wed, 02 Jan 2030 07:30:00 +0100'}");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Alarm set for"));
        ScheduledAlarm wake = alarms().peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, wake.type);
        // 07:30 at +01:00 is 06:30 UTC, 3.5 hours or 210 minutes before 10:00 UTC, so the trigger
        // is JAN_2_2030_10_UTC minus 210 times 60000 ms.
        assertEquals(JAN_2_2030_10_UTC - 210 * 60000, wake.triggerAtTime);
        // Sending the PendingIntent reopens MainActivity with source set to alarm.
        wake.operation.send();
        Intent reopened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), reopened.getComponent().getClassName());
        assertEquals("alarm", reopened.getStringExtra("source"));

        String request = "{call:'share',title:'Drive time',message:'Tune in',image:'" + Host.url("images/logo1-1.0.png") + "'}";
        call(request);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Tune in", share.getStringExtra(Intent.EXTRA_TEXT));
        // An image the server serves is downloaded into a nonempty local file attached as the
        // stream extra; a missing image, or below a mobile LTE connection, leaves the share
        // without an attachment.
        assertTrue(new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);
        call("{call:'share',title:'Drive time',message:'Tune in',image:'" + Host.url("images/missing.png") + "'}");
        share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertFalse(share.hasExtra(Intent.EXTRA_STREAM));
        Host.setNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The condition never holds, so this waits 200 ms for the connectivity broadcast to reach
        // its receivers before sharing again.
        Host.waitFor(() -> false, 200);
        call(request);
        share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertFalse(share.hasExtra(Intent.EXTRA_STREAM));

        // With remember_station true, the new station's name is saved and its splash image is
        // downloaded to a local file URI.
        call("{call:'change_station',json_url:'" + Host.url("station2.json") + "',remember_station:true,station_splash:'" + Host.url("images/logo2-1.0.png") + "'}");
        assertTrue(Host.waitFor(() -> "Loopback Gold".equals(settings().getString("stationName", ""))
                && settings().getString("saved-splash-image", "").startsWith("file:"), 20000));
        assertTrue(new File(Uri.parse(settings().getString("saved-splash-image", "")).getPath()).length() > 0);
        web.loadUrl("http://example.com/");
        // Once the web view is on a page outside the station, location requests are refused.
        assertEquals("Not allowed from this page", call("{call:'get_device_location'}").getString("error"));
        controller.pause().stop().destroy();
        // A fresh launch after destroy must open the remembered station's home page, home2.html.
        launch();
        assertEquals(Host.url("home2.html"), shadowOf(web).getLastLoadedUrl());
    }

    /** Fires the reminder alarm of that title and returns the notification it posts. */
    private Notification reminder(List<ScheduledAlarm> armed, String title) throws Exception {
        for (ScheduledAlarm alarm : armed) {
            // Alarms are matched by the reminder-title extra of the intent they hold.
            if (title.equals(shadowOf(alarm.operation).getSavedIntent().getStringExtra("reminder-title"))) {
                fire(alarm);
            }
        }
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification[] posted = new Notification[1];
        // The array slot carries the matching notification out of the lambda, which can only
        // capture effectively final locals; notifications are matched by EXTRA_TITLE.
        assertTrue(title, Host.waitFor(() -> (posted[0] = shadowOf(nm).getAllNotifications().stream()
                .filter(n -> title.equals(n.extras.getString(Notification.EXTRA_TITLE))).findFirst().orElse(null)) != null, 10000));
        return posted[0];
    }

    @Test
    public void reminderIsSavedArmedPostedAndListed() throws Exception {
        launch();
        // Before any reminder exists, the list screen shows its no_reminders view.
        assertEquals(View.VISIBLE, open(RemindersActivity.class, click("Reminders")).findViewById(R.id.no_reminders).getVisibility());
        // A date without a time is rejected with the parser's message, and nothing is saved, as
        // the count of two below shows.
        assertEquals("Unparseable date: \"2030-01-02\"", call("{call:'set_reminder',startTime:'2030-01-02',title:'Drive time',description:'With Sam'}").getString("error"));
        assertEquals("OK", call("{call:'set_reminder',startTime:'2030-01-02T10:00:00Z',title:'Drive time',description:'With Sam',reminderImage:'"
                + Host.url("images/logo1-1.0.png") + "'}").getString("result"));
        assertTrue(Host.waitFor(() -> shows("Reminder set for"), 5000));
        // 11:00 at +01:00 is the same instant as 10:00Z, so both reminders start at
        // JAN_2_2030_10_UTC.
        call("{call:'set_reminder',startTime:'2030-01-02T11:00:00+01:00',title:'Late show',description:'With Jo'}");
        List<Reminder> saved = Reminder.listAll(Reminder.class);
        assertEquals(2, saved.size());
        assertEquals(JAN_2_2030_10_UTC, saved.get(0).getStartTime());
        assertEquals(JAN_2_2030_10_UTC, saved.get(1).getStartTime());

        List<ScheduledAlarm> armed = alarms().getScheduledAlarms();
        assertEquals(2, armed.size());
        // Each reminder gets its own alarm at its start time.
        assertEquals(JAN_2_2030_10_UTC, armed.get(0).triggerAtTime);
        assertEquals(JAN_2_2030_10_UTC, armed.get(1).triggerAtTime);
        // Drive time fires while playback is stopped and Late show while playing; only the first
        // notification carries the Play now action.
        call("{call:'pause'}");
        awaitPlaying(false);
        Notification drive = reminder(armed, "Drive time");
        assertEquals("With Sam", drive.extras.getString(Notification.EXTRA_TEXT));
        // The image served by the station is attached as the notification's big picture.
        assertNotNull(drive.extras.getParcelable(Notification.EXTRA_PICTURE));
        assertEquals("Play now", drive.actions[0].title.toString());
        call("{call:'play'}");
        awaitPlaying(true);
        Notification late = reminder(armed, "Late show");
        assertEquals("With Jo", late.extras.getString(Notification.EXTRA_TEXT));
        assertNull(late.actions);
        NotificationChannel channel = ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel(late.getChannelId());
        // Reminder notifications go to a channel of at least default importance with lights on.
        assertTrue(channel.getImportance() >= NotificationManager.IMPORTANCE_DEFAULT && channel.shouldShowLights());
        // A start sent straight to Streamer with the reminder extras, naming an image the server
        // lacks, must still post a notification, only without a picture.
        app.startService(new Intent(app, Streamer.class).putExtra("action", 14).putExtra("reminder-title", "Lost image")
                .putExtra("reminder-image", Host.url("images/missing.png")));
        Host.deliverStartedServices();
        assertNull(reminder(armed, "Lost image").extras.getParcelable(Notification.EXTRA_PICTURE));

        RemindersActivity list = open(RemindersActivity.class, click("Reminders"));
        assertEquals(View.GONE, list.findViewById(R.id.no_reminders).getVisibility());
        View screen = list.getWindow().getDecorView();
        assertTrue(shows(screen, "Drive time") && shows(screen, "With Sam") && shows(screen, "Late show") && shows(screen, "With Jo"));
        // The start date is expected in the device's date format for the list screen's context.
        assertTrue(shows(screen, DateFormat.getDateFormat(list).format(new Date(JAN_2_2030_10_UTC))));

        // Unscheduling the first saved reminder removes only its alarm, leaving Late show armed.
        new RemindersManager(app).unscheduleReminder(saved.get(0).getId());
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertEquals("Late show", shadowOf(alarms().peekNextScheduledAlarm().operation).getSavedIntent().getStringExtra("reminder-title"));
    }

    @Test
    public void sleepTimerCountsDownResumesStopsPlaybackAndCancels() throws Exception {
        launch();
        SleepTimerOptions screen = open(SleepTimerOptions.class, click("Sleep timer"));
        ((ListView) screen.findViewById(R.id.timers_list)).performItemClick(null, 1, 1);
        // The row 1 click above starts a 15-minute timer, as the alarm trigger below shows; after
        // one second of idle the countdown reads 00:14:5x.
        Host.idleFor(1000);
        assertTrue(((TextView) screen.findViewById(R.id.sleep_time_remaining)).getText().toString().matches("00:14:5\\d"));
        ScheduledAlarm timer = alarms().peekNextScheduledAlarm();
        // Allows 5 seconds either way around now plus 15 minutes.
        assertEquals(System.currentTimeMillis() + 15 * 60000, timer.triggerAtTime, 5000);

        // A second screen opened later shows the same running countdown, so the timer's state
        // lives outside the first screen.
        SleepTimerOptions again = open(SleepTimerOptions.class, click("Sleep timer"));
        TextView left = (TextView) again.findViewById(R.id.sleep_time_remaining);
        assertTrue(left.getText().toString().matches("00:14:\\d\\d"));
        // Firing the timer's alarm stops playback.
        fire(timer);
        awaitPlaying(false);
        // Stopping the timer resets the display to zero and cancels every scheduled alarm.
        again.findViewById(R.id.stop_timer_button).performClick();
        Host.idleFor(2000);
        assertEquals("00:00:00", left.getText().toString());
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        ((ListView) again.findViewById(R.id.timers_list)).performItemClick(null, 2, 2);
        // A new timer from row 2 is started above and 15 minutes are idled through; the stop
        // button must still be enabled afterwards.
        Host.idleFor(15 * 60000);
        assertTrue(again.findViewById(R.id.stop_timer_button).isEnabled());
    }

    /** Presses a key, then lets the drawer settle as frames pass. */
    private void key(int code) {
        // Runs queued main-looper work first so the key reaches a settled activity.
        Host.idleFor(0);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        DrawerLayout layout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        // Forty 16 ms frames, about 640 ms, with computeScroll each time, move the drawer's slide
        // animation forward, since no frames are drawn in the test.
        for (int frame = 0; frame < 40; frame++) {
            Host.idleFor(16);
            layout.computeScroll();
        }
    }

    private static void tap(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Lets the click's listener and whatever it posts run before the caller reads the result.
        Host.idleFor(0);
    }

    @Test
    public void drawerItemsKeysAndPageCallbacks() throws Exception {
        // Pointing the saved station at station2.json with firstRun false makes launch open
        // Loopback Gold, whose drawer has the contact rows used below.
        settings().edit().putString("stationUrl", Host.url("station2.json")).putBoolean("firstRun", false).commit();
        launch();
        DrawerLayout layout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        View drawer = activity.findViewById(R.id.left_drawer);
        // Runs the page-started and page-finished callbacks for the loaded URL, as a finished load
        // would.
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();

        // Schedule loads its page in the web view instead of starting an activity.
        assertNull(click("Schedule"));
        assertEquals(Host.url("schedule.html"), shadowOf(web).getLastLoadedUrl());
        shadowOf(web).pushEntryToHistory(Host.url("home2.html"));
        shadowOf(web).pushEntryToHistory(Host.url("schedule.html"));
        // With two history entries, Back goes back once in the web view instead of leaving.
        key(KeyEvent.KEYCODE_BACK);
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertEquals(Host.url("home2.html"), web.getOriginalUrl());
        // Home reloads the home page and clears the web view history.
        assertNull(click("Home"));
        assertTrue(shadowOf(web).wasClearHistoryCalled());
        shadowOf(web).pushEntryToHistory(Host.url("home2.html?nostack=1"));
        shadowOf(web).pushEntryToHistory(Host.url("schedule.html"));
        key(KeyEvent.KEYCODE_BACK);
        // The count stays at 1 after Back on this history, which starts from a home URL with
        // nostack=1.
        assertEquals(1, shadowOf(web).getGoBackInvocations());

        // Menu toggles the drawer; with it open, Back closes it and does not go back in the web
        // view.
        key(KeyEvent.KEYCODE_MENU);
        assertTrue(layout.isDrawerOpen(drawer));
        key(KeyEvent.KEYCODE_MENU);
        assertFalse(layout.isDrawerOpen(drawer));
        key(KeyEvent.KEYCODE_MENU);
        key(KeyEvent.KEYCODE_BACK);
        assertFalse(layout.isDrawerOpen(drawer));
        assertEquals(1, shadowOf(web).getGoBackInvocations());

        // Each contact row of this station starts an outside intent, and the text row also puts
        // the keyword in sms_body.
        assertEquals("http://maps.google.com/?q=Loopback", click("Find us").getDataString());
        assertEquals("https://twitter.com/intent/tweet?source=webclient&text=Listening+to+Loopback+Gold", click("Tweet the show").getDataString());
        assertEquals("tel:01632960001", click("Call the desk").getDataString());
        Intent sms = click("Text the studio");
        assertEquals("sms:81234", sms.getDataString());
        assertEquals("LOOP", sms.getStringExtra("sms_body"));
        assertEquals("mailto:studio@example.com", click("Email us").getDataString());

        WebChromeClient page = shadowOf(web).getWebChromeClient();
        // JsResult is given a receiver that does nothing; getResult then reports whether the
        // dialog confirmed or cancelled.
        JsResult alert = new JsResult(r -> { });
        page.onJsAlert(web, null, "Saved", alert);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // JavaScript dialogs are titled with the station name.
        assertEquals("Loopback Gold", shadowOf(dialog).getTitle());
        tap(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(alert.getResult());
        JsResult confirm = new JsResult(r -> { });
        page.onJsConfirm(web, null, "Leave?", confirm);
        tap(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(confirm.getResult());
        JsPromptResult prompt = new JsPromptResult(r -> { });
        page.onJsPrompt(web, null, "Your name?", "Sam", prompt);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Loopback Gold", shadowOf(dialog).getTitle());
        ((EditText) dialog.findViewById(R.id.prompt_input_field)).setText("Jo");
        tap(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Jo", prompt.getStringResult());
        String[] located = new String[1];
        // The callback must not run until the permission dialog is answered; OK grants without
        // retaining the choice.
        page.onGeolocationPermissionsShowPrompt(Host.url(""), (origin, allow, retain) -> located[0] = allow + " " + retain);
        assertNull(located[0]);
        tap(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("true false", located[0]);
        Uri[][] picked = new Uri[1][];
        // Returning true takes the request; the URI in the chooser's result is then passed to the
        // callback.
        assertTrue(page.onShowFileChooser(web, uris -> picked[0] = uris, null));
        IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("Upload image to Loopback Gold", chooser.intent.getStringExtra(Intent.EXTRA_TITLE));
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        assertEquals("content://media/external/images/media/7", picked[0][0].toString());

        WebViewClient links = shadowOf(web).getWebViewClient();
        // A station page stays in the web view, while a geo: link is handed to an outside app.
        assertFalse(links.shouldOverrideUrlLoading(web, Host.url("schedule.html")));
        assertTrue(links.shouldOverrideUrlLoading(web, "geo:51.5,-0.12"));
        assertEquals("geo:51.5,-0.12", shadowOf(app).getNextStartedActivity().getDataString());
        shadowOf(app).checkActivities(true);
        assertTrue(links.shouldOverrideUrlLoading(web, "market://details?id=none"));
        // A load error shows Error loading page.
        links.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "offline", Host.url("missing.html"));
        assertTrue(Host.waitFor(() -> shows("Error loading page"), 5000));
        links.onPageStarted(web, Host.url("schedule.html"), null);
        // A page that starts and never finishes shows the slow-connection message within 12
        // seconds.
        assertTrue(Host.waitFor(() -> shows("Slow connection, please wait..."), 12000));
    }
}
