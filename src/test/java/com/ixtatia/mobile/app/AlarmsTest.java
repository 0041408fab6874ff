/*
 * Robolectric tests that drive the alarm feature end to end: the drawer row and the card list, the
 * add/edit screen, scheduling with the system AlarmManager, the ringing screen with its stream,
 * snooze and the settings screen. Each test starts a fresh station backend and seeds the station
 * settings in setUp, and stops the backend in tearDown. The helpers below launch activities, read
 * on-screen text by flattening views into "|"-joined strings, and fire an armed alarm by replaying
 * its saved PendingIntent. Most tests chain these helpers in order: schedule or store alarms, open
 * a screen, act on it, then check the stored alarms, the shadow AlarmManager and the visible text.
 */
package com.ixtatia.mobile.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixtatia.mobile.R;
import com.ixtatia.mobile.adapter.AlarmsListAdapter;
import com.ixtatia.mobile.entity.Alarm;
import com.ixtatia.mobile.entity.NavItem;
import com.ixtatia.mobile.service.Streamer;
import com.ixtatia.mobile.util.AlarmsManager;
import com.ixtatia.mobile.util.NotificationsPreferenceManager;
import com.ixtatia.mobile.util.TimeHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import backend.StationServer;
import host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AlarmsTest {
    /**
     * Seven false flags, meaning no repeat days. The expected strings in these tests put Monday at
     * index 0 and Sunday at index 6.
     */
    private static final boolean[] NONE = new boolean[7];
    /**
     * Milliseconds in one minute, so 1440 * MIN is one day (86,400,000 ms).
     */
    private static final int MIN = 60000;
    /**
     * Backend started fresh by setUp for every test and stopped in tearDown.
     */
    private StationServer server;
    private Application app;
    private AlarmsManager alm;
    /**
     * Shadow of the system AlarmManager, used to read what the code under test scheduled and to
     * pull alarms out for firing.
     */
    private ShadowAlarmManager armed;
    /**
     * Controller of the last ringing screen built by fire, kept so a test can pause, stop and
     * destroy it before firing again.
     */
    private ActivityController<AlarmActivity> ringing;

    @Before
    public void setUp() throws Exception {
        server = Host.start();
        app = RuntimeEnvironment.getApplication();
        alm = new AlarmsManager(app);
        // The cast is needed because shadowOf picks its shadow type from the static type of its
        // argument.
        armed = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // What a loaded station leaves in its settings
        app.getSharedPreferences("stationSettings", 0).edit().putString("radiocolour", "#336699").putString("secondary-colour", "#FFCC00")
                .putString("current-stream", Host.url("stream/1-128.mp3")).commit();
    }

    @After
    public void tearDown() {
        // Stops the backend even when the test failed, so the next test's Host.start gets a fresh
        // server.
        server.stop();
    }

    /**
     * Builds a seven-day repeat array with the given indexes set. For example, days(5, 6) is
     * Saturday and Sunday, which reads as "Weekends". An index outside 0..6 throws.
     */
    private static boolean[] days(int... on) {
        boolean[] d = new boolean[7];
        for (int i : on) d[i] = true;
        return d;
    }

    /**
     * Saves an alarm straight to storage at now plus fromNow, without going through AlarmsManager,
     * so nothing is armed. A negative fromNow gives an alarm already in the past, which is what
     * the pruning tests need.
     */
    private static Alarm stored(long fromNow, boolean[] days, String label) {
        Alarm alarm = new Alarm(System.currentTimeMillis() + fromNow);
        alarm.setRepetition(days);
        alarm.setLabel(label);
        alarm.save();
        return alarm;
    }

    /**
     * Flattens a view tree into the text of every TextView, depth first, joined with "|". Buttons
     * and EditTexts are TextViews too, so their text is included. Views that are neither TextView
     * nor ViewGroup give "", and empty strings are dropped so an empty label adds no "||". For
     * example, a drawer row holding "Alarm" and "2 Active Alarms" yields "Alarm|2 Active Alarms".
     */
    private static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        List<String> out = new ArrayList<>();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            String t = texts(((ViewGroup) v).getChildAt(i));
            if (!t.isEmpty()) out.add(t);
        }
        return String.join("|", out);
    }

    /**
     * Sets the notifications-requested flag before launch, then waits up to 20 s for the drawer
     * adapter to have at least one row, since the drawer is filled after setup returns.
     */
    private MainActivity main() throws Exception {
        NotificationsPreferenceManager.setNotificationsRequested(app, true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView drawer = main.findViewById(R.id.left_drawer);
        assertTrue(Host.waitFor(() -> drawer.getAdapter() != null && drawer.getAdapter().getCount() > 0, 20000));
        return main;
    }

    /** Taps the drawer row of that name and returns the row as drawn. */
    private static String tapDrawer(MainActivity main, String name) {
        ListView drawer = main.findViewById(R.id.left_drawer);
        // Linear search by name with no bound: a name not in the drawer runs past the adapter's
        // end and throws rather than returning.
        int i = 0;
        while (!((NavItem) drawer.getAdapter().getItem(i)).getName().equals(name)) i++;
        // Builds a fresh row view for that position and clicks it, passing the position as the id
        // too, so the returned text is the row as the adapter draws it.
        View row = drawer.getAdapter().getView(i, null, drawer);
        drawer.performItemClick(row, i, i);
        return texts(row);
    }

    /**
     * Creates, starts and resumes the activity with the given intent (tests pass null for a plain
     * launch), then idles 100 ms so work posted during startup runs before assertions.
     */
    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        Host.idleFor(100);
        return activity;
    }

    private static RecyclerView cardList(AlarmsListActivity list) {
        // Idles first so pending loading and layout of the cards finish before the list is read.
        Host.idleFor(100);
        return list.findViewById(R.id.alarms_list);
    }

    private static List<String> cards(AlarmsListActivity list) {
        RecyclerView rv = cardList(list);
        List<String> out = new ArrayList<>();
        // Reads only the rows the RecyclerView has laid out as children, one "|"-joined string per
        // card.
        for (int i = 0; i < rv.getChildCount(); i++) out.add(texts(rv.getChildAt(i)));
        return out;
    }

    /** The editor the list started for its tapped card or menu item. */
    private static AlarmManagerActivity editor(AlarmsListActivity list) {
        // Consumes the next activity the list started for result; calling this again without a new
        // start finds none.
        return open(AlarmManagerActivity.class, shadowOf(list).getNextStartedActivityForResult().intent);
    }

    /** The editor's result handed back to the list. */
    private static void back(AlarmsListActivity list, AlarmManagerActivity editor) {
        // The editor must already be finishing. Its starting intent identifies the original
        // request, so the list receives the editor's result code for that request, with no data
        // intent.
        assertTrue(editor.isFinishing());
        shadowOf(list).receiveResult(editor.getIntent(), shadowOf(editor).getResultCode(), null);
    }

    private static void pickTime(Activity editor, int hour, int minute) {
        // Clicking the time field must open a TimePickerDialog; it is taken as the latest dialog
        // and confirmed with the new time.
        editor.findViewById(R.id.alarmTime).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static Toolbar toolbar(Activity activity) {
        return activity.findViewById(R.id.toolbar);
    }

    /**
     * Reads one Calendar field of a millisecond time in the default time zone, e.g. HOUR_OF_DAY of
     * a 6:45 alarm gives 6.
     */
    private static int field(long millis, int field) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        return c.get(field);
    }

    private AlarmActivity fire() throws Exception {
        // Fires with no buffering delay, so the returned screen is already playing.
        return fire(0);
    }

    /** The armed alarm goes off as Android fires it, the stream taking that long to buffer; returns the ringing screen Streamer opened, or null. */
    private AlarmActivity fire(int buffering) throws Exception {
        // Registers the stream URL stored in setUp with ShadowMediaPlayer, giving it a duration
        // and a preparation delay of buffering ms, so the player can be prepared.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Host.url("stream/1-128.mp3")), new ShadowMediaPlayer.MediaInfo(Host.STREAM_DURATION, buffering));
        // getNextScheduledAlarm removes the alarm it returns from the shadow, so each call fires a
        // different armed alarm. Its saved intent is started as a service, as Android would do
        // when the alarm goes off.
        app.startService(shadowOf(armed.getNextScheduledAlarm().operation).getSavedIntent());
        Host.deliverStartedServices();
        Intent started = shadowOf(app).getNextStartedActivity();
        // No activity started means the alarm chose not to ring, e.g. a repeating alarm not set
        // for today.
        if (started == null) return null;
        ringing = Robolectric.buildActivity(AlarmActivity.class, started).setup();
        AlarmActivity ring = ringing.get();
        // Waits up to 10 s for the streamer to exist; when there is no buffering delay it also
        // waits until it is playing.
        assertTrue(Host.waitFor(() -> ring.streamer != null && (buffering > 0 || ring.streamer.isPlaying()), 10000));
        return ring;
    }

    /**
     * Presses snooze and returns how far ahead of the click the next armed alarm triggers. Callers
     * compare this with a tolerance because the clock moves during the click.
     */
    private long snooze(AlarmActivity ring) {
        long now = System.currentTimeMillis();
        ring.findViewById(R.id.alarm_snooze_button).performClick();
        assertTrue(ring.isFinishing());
        assertFalse(ring.streamer.isPlaying());
        // peek leaves the snooze alarm in the shadow, so a later fire can still take it.
        return armed.peekNextScheduledAlarm().triggerAtTime - now;
    }

    @Test
    public void drawerAlarmRowCountsAlarmsAndOpensTheListOfCards() throws Exception {
        // Created but not scheduled, so it is stored without being armed.
        alm.createAlarm(7, 30, days(0, 1, 2, 3, 4), "Work");
        Alarm old = stored(-30000, NONE, "Old");
        MainActivity main = main();
        // The row counts both stored alarms, the past one-off included; only opening the list
        // deletes it.
        assertEquals("Alarm|2 Active Alarms", tapDrawer(main, "Alarm"));
        AlarmsListActivity list = open(AlarmsListActivity.class, shadowOf(main).getNextStartedActivity());
        assertEquals(Arrays.asList("Work - 7:30AM|Repeats: Weekdays"), cards(list));
        // Opening the list deletes the one-off that is 30 s past.
        assertNull(Alarm.findById(Alarm.class, old.getId()));
        assertEquals(View.GONE, list.findViewById(R.id.no_alarms).getVisibility());
    }

    @Test
    public void listPrunesOneOffsPastTheGraceAndShowsTheEmptyViewWhenNoneAreLeft() {
        // Kept at 2 s past and deleted at 21 s past, so one-offs have a grace period between those
        // two values.
        stored(-2000, NONE, "Recent");
        // Repeating alarms are kept however far in the past their stored time is.
        stored(-86400000, days(6), "Sundays");
        Alarm old = stored(-21000, NONE, "Old");
        List<String> shown = cards(Robolectric.buildActivity(AlarmsListActivity.class).setup().get());
        assertEquals(2, shown.size());
        assertTrue(shown.get(0), shown.get(0).startsWith("Recent - ") && shown.get(0).endsWith("|Repeats: Never"));
        assertTrue(shown.get(1), shown.get(1).startsWith("Sundays - ") && shown.get(1).endsWith("|Repeats: Sunday"));
        assertNull(Alarm.findById(Alarm.class, old.getId()));

        Alarm.deleteAll(Alarm.class);
        // One minute past is beyond the grace, so the list ends up empty and shows only the empty
        // view.
        stored(-MIN, NONE, "Gone");
        AlarmsListActivity list = Robolectric.buildActivity(AlarmsListActivity.class).setup().get();
        assertEquals(View.VISIBLE, list.findViewById(R.id.no_alarms).getVisibility());
        assertEquals(View.GONE, list.findViewById(R.id.alarmListContainer).getVisibility());
        assertTrue(Alarm.listAll(Alarm.class).isEmpty());
    }

    @Test
    public void addItemOpensTheEditorWhoseSetCreatesArmsAndMirrorsTheAlarm() {
        AlarmsListActivity list = open(AlarmsListActivity.class, null);
        assertEquals(View.VISIBLE, list.findViewById(R.id.no_alarms).getVisibility());
        // Opens the editor in add mode, where the delete menu item is hidden.
        toolbar(list).getMenu().performIdentifierAction(R.id.menu_alarm_add, 0);
        AlarmManagerActivity editor = editor(list);
        assertEquals("Add Alarm", toolbar(editor).getTitle());
        assertFalse(toolbar(editor).getMenu().findItem(R.id.menu_alarm_delete).isVisible());
        pickTime(editor, 6, 45);
        assertEquals("6:45AM", ((TextView) editor.findViewById(R.id.alarmTime)).getText().toString());
        editor.findViewById(R.id.alarm_repetitionRow).performClick();
        AlertDialog daysDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Taps rows 5 and 6 of the multi-choice day list, Saturday and Sunday, before confirming.
        daysDialog.getListView().performItemClick(null, 5, 5);
        daysDialog.getListView().performItemClick(null, 6, 6);
        daysDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idleFor(100);
        assertEquals("Weekends", ((TextView) editor.findViewById(R.id.alarm_repetitionValue)).getText().toString());
        ((EditText) editor.findViewById(R.id.alarm_label_input)).setText("Gym");
        editor.findViewById(R.id.alarmEnableButton).performClick();
        // The toast joins the time and the repetition text.
        assertEquals("Alarm set for 6:45AM. Weekends", ShadowToast.getTextOfLatestToast());

        Alarm alarm = Alarm.listAll(Alarm.class).get(0);
        assertEquals("Gym", alarm.getLabel());
        assertArrayEquals(days(5, 6), alarm.getRepetition());
        assertEquals(6, field(alarm.getTime(), Calendar.HOUR_OF_DAY));
        assertEquals(45, field(alarm.getTime(), Calendar.MINUTE));
        // A new alarm lands on its next occurrence, within the coming 24 hours.
        assertTrue(alarm.getTime() > System.currentTimeMillis() && alarm.getTime() <= System.currentTimeMillis() + 1440 * MIN);
        ShadowAlarmManager.ScheduledAlarm next = armed.peekNextScheduledAlarm();
        // Armed as an RTC_WAKEUP alarm at the stored time. Because it repeats, its interval is one
        // day; a one-off gets 0, as the last test checks.
        assertEquals(AlarmManager.RTC_WAKEUP, next.type);
        assertEquals(alarm.getTime(), next.triggerAtTime);
        assertEquals(1440 * MIN, next.interval);
        // Setting the alarm also writes its state into the station settings. Monday's key is read
        // with default true, so false proves it was written.
        android.content.SharedPreferences settings = app.getSharedPreferences("stationSettings", 0);
        assertTrue(settings.getBoolean("alarm-active", false));
        assertEquals(6, settings.getLong("alarm-hours", 0));
        assertEquals(45, settings.getLong("alarm-minutes", 0));
        assertTrue(settings.getBoolean("alarm-repeat-sat", false) && settings.getBoolean("alarm-repeat-sun", false));
        assertFalse(settings.getBoolean("alarm-repeat-mon", true));

        back(list, editor);
        assertEquals(Arrays.asList("Gym - 6:45AM|Repeats: Weekends"), cards(list));
        assertEquals(View.GONE, list.findViewById(R.id.no_alarms).getVisibility());

        // Each alarm is armed on its own, so a second Set leaves two scheduled alarms.
        toolbar(list).getMenu().performIdentifierAction(R.id.menu_alarm_add, 0);
        editor = editor(list);
        pickTime(editor, 22, 40);
        editor.findViewById(R.id.alarmEnableButton).performClick();
        assertEquals(2, armed.getScheduledAlarms().size());
    }

    @Test
    public void tappedCardIsUpdatedUnderANewIdAndMenuOrSwipeDeletes() {
        // scheduleAlarm arms the alarm and returns it, so a and b are both stored and scheduled.
        Alarm a = alm.scheduleAlarm(alm.createAlarm(7, 0, days(0), "A"));
        Alarm b = alm.scheduleAlarm(alm.createAlarm(8, 0, days(1), "B"));
        AlarmsListActivity list = open(AlarmsListActivity.class, null);
        cardList(list).getChildAt(0).performClick();
        AlarmManagerActivity editor = editor(list);
        assertEquals("Edit Alarm", toolbar(editor).getTitle());
        assertTrue(toolbar(editor).getMenu().findItem(R.id.menu_alarm_delete).isVisible());
        // Edit mode fills the form from the tapped alarm and the button reads "Update Alarm".
        assertEquals("7:00AM|Repeat|Monday|A|Update Alarm", texts(editor.findViewById(R.id.alarm_container)));
        pickTime(editor, 9, 15);
        editor.findViewById(R.id.alarmEnableButton).performClick();
        // Updating deletes the edited alarm and saves a new one under a larger id, while keeping
        // two alarms armed.
        assertNull(Alarm.findById(Alarm.class, a.getId()));
        assertEquals(2, armed.getScheduledAlarms().size());
        // Finds the armed alarm that is not b's by the "alarm-id" extra of its saved intent. That
        // intent also carries the label and the time.
        Intent armedIntent = armed.getScheduledAlarms().stream().map(alarm -> shadowOf(alarm.operation).getSavedIntent())
                .filter(intent -> intent.getLongExtra("alarm-id", 0) != b.getId()).findFirst().get();
        Alarm updated = Alarm.findById(Alarm.class, armedIntent.getLongExtra("alarm-id", 0));
        assertTrue(updated.getId() > b.getId());
        assertEquals("A", armedIntent.getStringExtra("alarm-label"));
        assertEquals(updated.getTime(), armedIntent.getLongExtra("alarm-time", 0));
        assertEquals(9, field(updated.getTime(), Calendar.HOUR_OF_DAY));
        back(list, editor);
        assertEquals(Arrays.asList("B - 8:00AM|Repeats: Tuesday", "A - 9:15AM|Repeats: Monday"), cards(list));

        // After the update, B is the first card.
        cardList(list).getChildAt(0).performClick();
        editor = editor(list);
        // Deleting from the editor's menu removes the stored alarm and cancels its scheduled
        // alarm, leaving only A's armed.
        toolbar(editor).getMenu().performIdentifierAction(R.id.menu_alarm_delete, 0);
        assertEquals("Deleted Alarm", ShadowToast.getTextOfLatestToast());
        assertNull(Alarm.findById(Alarm.class, b.getId()));
        assertEquals(1, armed.getScheduledAlarms().size());
        assertEquals(updated.getTime(), armed.peekNextScheduledAlarm().triggerAtTime);
        back(list, editor);
        assertEquals(Arrays.asList("A - 9:15AM|Repeats: Monday"), cards(list));

        // Swipe the armed alarm's card away to the left
        RecyclerView rv = cardList(list);
        View row = rv.getChildAt(0);
        // Touches at the row's vertical middle: down at x=300, ten moves of 25 px each 16 ms
        // apart, then up at x=50, a 250 px drag to the left.
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, y, 0));
        for (int i = 1; i <= 10; i++) rv.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, 300 - i * 25, y, 0));
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 176, MotionEvent.ACTION_UP, 50, y, 0));
        // Idles long enough for the swipe animation and the deletion it triggers to finish.
        Host.idleFor(1000);
        assertTrue(Alarm.listAll(Alarm.class).isEmpty());
        assertNull(armed.peekNextScheduledAlarm());
        assertEquals(View.VISIBLE, list.findViewById(R.id.no_alarms).getVisibility());
    }

    @Test
    public void firedOneOffRingsWithTimeLabelStreamAndHiddenSystemUiAndDismissDeletesIt() throws Exception {
        Alarm wake = alm.scheduleAlarm(alm.createAlarm(6, 5, NONE, "Wake"));
        AlarmActivity ring = fire();
        assertEquals("6:05AM", ((TextView) ring.findViewById(R.id.alarm_indicator)).getText().toString());
        TextView label = ring.findViewById(R.id.alarm_activity_label);
        assertEquals("Wake", label.getText().toString());
        assertEquals(View.VISIBLE, label.getVisibility());
        // Idles so the delayed hiding of the system UI has run before the flags are checked.
        Host.idleFor(1000);
        View clock = ring.findViewById(R.id.textClock);
        int hidden = View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        assertEquals(hidden, clock.getSystemUiVisibility());
        View controls = ring.findViewById(R.id.fullscreen_content_controls);
        // The controls are moved down by their full height, i.e. out of view.
        assertEquals(controls.getHeight(), controls.getTranslationY(), 0);

        // Dismissing a one-off stops the stream and deletes the stored alarm.
        ring.findViewById(R.id.alarm_dismiss_button).performClick();
        assertTrue(ring.isFinishing());
        assertFalse(ring.streamer.isPlaying());
        assertNull(Alarm.findById(Alarm.class, wake.getId()));

        // triggerAlarm on a stored alarm starts the ringing screen directly, without any alarm
        // having been armed.
        alm.triggerAlarm(stored(0, NONE, "Now"));
        Host.deliverStartedServices();
        assertEquals(AlarmActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void repeatingAlarmRingsOnlyOnItsDaysAndTheClockShowsTheSystemUiAndOpensTheApp() throws Exception {
        // Maps Calendar's day numbers (Sunday=1 … Saturday=7) to the Monday-first index used here,
        // e.g. Sunday gives (1+5)%7=6 and Monday gives (2+5)%7=0.
        int today = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7;
        alm.scheduleAlarm(alm.createAlarm(6, 5, days((today + 1) % 7, (today + 3) % 7), "Other days"));
        // An alarm for two other days does not ring today, and firing it consumes it.
        assertNull(fire());
        Alarm daily = alm.scheduleAlarm(alm.createAlarm(6, 5, days(today), "Today"));
        AlarmActivity ring = fire();
        Host.idleFor(1000);
        View clock = ring.findViewById(R.id.textClock);
        // Tapping the clock shows the system UI, stops the stream, opens MainActivity with
        // "from_alarm" set and finishes the ringing screen.
        clock.performClick();
        assertEquals(View.SYSTEM_UI_FLAG_VISIBLE, clock.getSystemUiVisibility());
        assertFalse(ring.streamer.isPlaying());
        Intent launch = shadowOf(ring).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        assertTrue(launch.getBooleanExtra("from_alarm", false));
        assertTrue(ring.isFinishing());
        ringing.pause().stop().destroy();
        // A repeating alarm survives the ringing screen being closed.
        assertNotNull(Alarm.findById(Alarm.class, daily.getId()));
    }

    @Test
    public void dismissWhileTheStreamBuffersStopsItAndTheClockTapLeavesNoRingtoneArmed() throws Exception {
        // Makes the default alarm ringtone preparable, so the checks below would see it if it were
        // started.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)), new ShadowMediaPlayer.MediaInfo(30000, 0));
        alm.scheduleAlarm(alm.createAlarm(6, 5, NONE, "Wake"));
        // The stream takes 5 s to prepare; dismiss is pressed 2 s in, and the test then idles past
        // the point where preparing would have finished.
        AlarmActivity dismissed = fire(5000);
        Host.idleFor(2000);
        dismissed.findViewById(R.id.alarm_dismiss_button).performClick();
        Host.idleFor(5000);
        assertFalse(dismissed.streamer.isPlaying());
        // The last broadcast carrying the buffering extra must report neither playing nor
        // buffering; reduce keeps the last of them.
        Intent state = shadowOf(app).getBroadcastIntents().stream().filter(intent -> intent.hasExtra(Streamer.EXTRA_IS_BUFFERING)).reduce((first, next) -> next).get();
        assertFalse(state.getBooleanExtra(Streamer.EXTRA_IS_PLAYING, true) || state.getBooleanExtra(Streamer.EXTRA_IS_BUFFERING, true));
        ringing.pause().stop().destroy();

        alm.scheduleAlarm(alm.createAlarm(6, 5, NONE, "Wake"));
        // With 60 s of buffering, a clock tap must keep the streamer from playing for the 9 s
        // watched.
        AlarmActivity opened = fire(60000);
        opened.findViewById(R.id.textClock).performClick();
        assertFalse(Host.waitFor(() -> opened.streamer.isPlaying(), 9000));
    }

    @Test
    public void snoozeRearmsForTheSnoozeDurationOrArmsANewAlarmWhenTheStoredOneIsGone() throws Exception {
        Alarm wake = alm.scheduleAlarm(alm.createAlarm(6, 5, NONE, "Wake"));
        AlarmActivity ring = fire();
        // The default snooze is five minutes, with 5 s of slack.
        assertEquals(5 * MIN, snooze(ring), 5000);
        assertEquals("Snoozing for 5 minutes", ShadowToast.getTextOfLatestToast());
        ringing.pause().stop().destroy();
        // Snoozing keeps the stored alarm.
        assertNotNull(Alarm.findById(Alarm.class, wake.getId()));

        // The snooze alarm is still armed after the stored alarm is deleted, so the next fire
        // rings from the intent's extras alone and still shows the label.
        alm.deleteAlarm(wake.getId());
        ring = fire();
        assertEquals("Wake", ((TextView) ring.findViewById(R.id.alarm_activity_label)).getText().toString());
        long in = snooze(ring);
        // The snooze then stores a new alarm with that label and arms it, slightly under five
        // minutes from the click.
        assertTrue(in > 4 * MIN && in <= 5 * MIN);
        Alarm created = Alarm.listAll(Alarm.class).get(0);
        assertEquals("Wake", created.getLabel());
        assertEquals(created.getTime(), armed.peekNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void drawerSettingsChooseTheSnoozeDurationAndTurnNotificationsOnAndOff() throws Exception {
        MainActivity main = main();
        tapDrawer(main, "Settings");
        SettingsActivity settings = open(SettingsActivity.class, shadowOf(main).getNextStartedActivity());
        ListView prefs = settings.getListView();
        // Row 0 is the snooze duration; picking entry 1 closes the dialog and stores "10".
        prefs.performItemClick(null, 0, 0);
        android.app.AlertDialog durations = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        Host.idleFor(100);
        durations.getListView().performItemClick(null, 1, 1);
        Host.idleFor(100);
        assertFalse(durations.isShowing());
        assertEquals("10", PreferenceManager.getDefaultSharedPreferences(app).getString("snooze_duration", null));

        // Row 1 toggles notifications. Turning them on registers one token with the backend, and
        // the second tap turns them off.
        prefs.performItemClick(null, 1, 1);
        assertTrue(NotificationsPreferenceManager.getNotificationsEnabled(app));
        assertTrue(Host.waitFor(() -> NotificationsPreferenceManager.getNotificationTokenRegistered(app), 10000));
        assertEquals(1, server.registeredTokens().size());
        prefs.performItemClick(null, 1, 1);
        assertFalse(NotificationsPreferenceManager.getNotificationsEnabled(app));

        alm.scheduleAlarm(alm.createAlarm(6, 5, NONE, ""));
        // The chosen ten-minute duration is then used by snooze.
        assertEquals(10 * MIN, snooze(fire()), 5000);
    }

    @Test
    public void alarmsListAdapterBindsTimeRepetitionAndLabelToItsRow() {
        Alarm work = alm.createAlarm(7, 30, days(0, 1, 2, 3, 4), "Work");
        Alarm nap = alm.createAlarm(13, 0, NONE, "Nap");
        Object[] clicked = new Object[1];
        RecyclerView rv = new RecyclerView(app);
        rv.setLayoutManager(new LinearLayoutManager(app));
        // The click handler receives the row view, whose tag is the bound alarm.
        rv.setAdapter(new AlarmsListAdapter(Arrays.asList(work, nap), R.layout.alarms_list_row, v -> clicked[0] = v.getTag()));
        // Measures and lays out the list at a fixed 480x800 so rows are created without an
        // activity.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 800);
        assertEquals("7:30AM|Repeats: Weekdays|Work", texts(rv.getChildAt(0)));
        // A row with no repeat days hides its repetition line.
        assertEquals(View.GONE, rv.getChildAt(1).findViewById(R.id.alarm_row_repetition).getVisibility());
        assertEquals("Nap", ((TextView) rv.getChildAt(1).findViewById(R.id.alarm_label)).getText().toString());
        rv.getChildAt(1).performClick();
        assertEquals(nap, clicked[0]);
    }

    @Test
    public void createAlarmTakesTheNextOccurrenceAndRepetitionsRoundTripAndRead() {
        Calendar past = Calendar.getInstance();
        past.add(Calendar.HOUR_OF_DAY, -2);
        past.set(Calendar.SECOND, 0);
        past.set(Calendar.MILLISECOND, 0);
        // A time of day two hours ago gives tomorrow at that hour and minute, with seconds and
        // milliseconds at zero.
        Alarm a = alm.createAlarm(past.get(Calendar.HOUR_OF_DAY), past.get(Calendar.MINUTE), days(0, 2, 4), "");
        past.add(Calendar.DATE, 1);
        assertEquals(past.getTimeInMillis(), a.getTime());
        Calendar soon = Calendar.getInstance();
        soon.add(Calendar.HOUR_OF_DAY, 2);
        // The epoch-millis overload keeps the given time but drops its seconds and milliseconds.
        long sharp = soon.getTimeInMillis() - soon.get(Calendar.SECOND) * 1000 - soon.get(Calendar.MILLISECOND);
        assertEquals(sharp, alm.createAlarm(soon.getTimeInMillis(), NONE, "").getTime());

        assertArrayEquals(days(0, 2, 4), Alarm.findById(Alarm.class, a.getId()).getRepetition());
        // A new Alarm has no repeat days, and a shorter array is padded with false to seven
        // entries.
        assertArrayEquals(NONE, new Alarm().getRepetition());
        Alarm shortList = new Alarm();
        shortList.setRepetition(new boolean[]{true});
        assertArrayEquals(days(0), shortList.getRepetition());

        // Full weeks, six days, Monday-to-Friday and Saturday-Sunday get names, a single day is
        // spelled out, and other sets list short day names in Monday-first order.
        String[] expected = {"Never", "Every day", "Every day except Wednesday", "Weekends", "Weekdays", "Friday",
                "Mon, Wed, Fri", "Mon, Sat", "Mon, Tue, Wed, Thu, Sat"};
        boolean[][] given = {NONE, days(0, 1, 2, 3, 4, 5, 6), days(0, 1, 3, 4, 5, 6), days(5, 6), days(0, 1, 2, 3, 4), days(4),
                days(0, 2, 4), days(0, 5), days(0, 1, 2, 3, 5)};
        for (int i = 0; i < given.length; i++) assertEquals(expected[i], TimeHelper.getRepetitionString(app, given[i]));
        assertFalse(TimeHelper.isRepeating(NONE));
        assertTrue(TimeHelper.isRepeating(days(6)));

        alm.scheduleAlarm(alm.createAlarm(6, 5, NONE, ""));
        // A one-off is armed with interval 0, so it does not repeat.
        assertEquals(0, armed.peekNextScheduledAlarm().interval);
    }
}
