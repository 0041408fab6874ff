/*
 * Robolectric tests that drive live and on-demand playback end to end. setUp starts a
 * StationServer through Host and sets the notifications-requested flag, and most tests call
 * launch() to build MainActivity and wait for the Streamer service to play. Actions arrive as
 * users and the system send them: toolbar items, notification action intents, media-button
 * broadcasts to RemoteReceiver, plain broadcasts, the web view's JavaScript interface, widget
 * clicks, and phone, audio-focus and connectivity changes. Each action is followed by settle().
 * Results are read back as strings: menu() for visible toolbar titles, shown() for the
 * notification, stored() for the remembered stream URL and counter() for the on-demand timer.
 */
package com.ixtatia.mobile.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixtatia.mobile.R;
import com.ixtatia.mobile.app.AlarmActivity;
import com.ixtatia.mobile.app.MainActivity;
import com.ixtatia.mobile.receiver.RemoteReceiver;
import com.ixtatia.mobile.util.NotificationsPreferenceManager;
import com.ixtatia.mobile.widget.Widget;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.IntSupplier;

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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private StationServer server;
    private Application app;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        server = Host.start();
        app = RuntimeEnvironment.getApplication();
        NotificationsPreferenceManager.setNotificationsRequested(app, true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Looks the service up through Host on every call; it can be null before the service runs,
     * which launch() checks before calling playing().
     */
    private Streamer streamer() {
        return (Streamer) Host.runningService(new ComponentName(app, Streamer.class));
    }

    private boolean playing() {
        return streamer().isPlaying();
    }

    private void launch() throws Exception {
        // setup() takes the activity through create, start and resume; launch then waits up to 20
        // seconds for playback to start with no user action.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        assertTrue(Host.waitFor(() -> streamer() != null && playing(), 20000));
    }

    /** From now on the stream takes a second to buffer. */
    private void slow(String stream) {
        // MediaInfo takes the duration and then the preparation delay in milliseconds. Tests call
        // this after launch(), so the first start is quick and only later restarts show a
        // buffering state.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stream), new ShadowMediaPlayer.MediaInfo(Host.STREAM_DURATION, 1000));
    }

    private void settle() throws InterruptedException {
        // A condition that never holds turns waitFor into a fixed 300 ms pause, giving
        // asynchronous work time to run before the next assertion.
        Host.waitFor(() -> false, 300);
    }

    private void buffer() throws InterruptedException {
        // Lets 1000 ms pass through Host.idleFor, the same delay slow() gives a stream, before
        // settling.
        Host.idleFor(1000);
        settle();
    }

    /**
     * Joins the titles of visible items only, with no separator. So "Stop" means just the stop
     * item shows, and an empty string means none is visible.
     */
    private String menu() {
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        String shown = "";
        for (int i = 0; i < menu.size(); i++) {
            shown += menu.getItem(i).isVisible() ? menu.getItem(i).getTitle() : "";
        }
        return shown;
    }

    /**
     * Fires the toolbar item by id as if it had been chosen, then settles.
     */
    private void select(int item) throws InterruptedException {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(item, 0);
        settle();
    }

    private Notification notification() {
        List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Only the first notification counts; the result is null when none is posted.
        return all.isEmpty() ? null : all.get(0);
    }

    /** The playback notification's text, info and buttons. */
    private String shown() {
        Notification n = notification();
        if (n == null) {
            return "none";
        }
        // String concatenation writes a missing extra as "null", so a notification with no info
        // text reads e.g. "Buffering… | null | Cancel"; each action title follows the last bar.
        String shown = n.extras.getCharSequence(Notification.EXTRA_TEXT) + " | " + n.extras.getCharSequence(Notification.EXTRA_INFO_TEXT) + " |";
        for (Notification.Action action : n.actions) {
            shown += " " + action.title;
        }
        return shown;
    }

    private void tap() throws Exception {
        // Sends the pending intent of the first action button, so the effect depends on which
        // action is shown first: Stop, Resume or Cancel.
        notification().actions[0].actionIntent.send();
        settle();
    }

    private void press(int key) throws InterruptedException {
        // The key event goes to RemoteReceiver by explicit component, and only its ACTION_DOWN
        // half is sent.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setComponent(new ComponentName(app, RemoteReceiver.class))
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, key)));
        settle();
    }

    private void send(String action) throws InterruptedException {
        // An implicit broadcast with a bare action such as "play", "resume" or "stop".
        app.sendBroadcast(new Intent(action));
        settle();
    }

    /**
     * Calls the object registered on the web view as "Android" directly, the way page script
     * would, with the JSON request as its only argument.
     */
    private void bridge(String json) throws InterruptedException {
        ((MainActivity.JavaScriptInterface) shadowOf((WebView) activity.findViewById(R.id.webView)).getJavascriptInterface("Android")).callAPI(json);
        settle();
    }

    private void playRecording() throws InterruptedException {
        // An on_demand request naming the server's recording as its stream_url.
        bridge("{\"call\":\"on_demand\",\"stream_url\":\"" + Host.url("audio/recording.mp3") + "\"}");
    }

    private String counter() {
        return ((TextView) activity.findViewById(R.id.odCounter)).getText().toString();
    }

    private String live() {
        return Host.url("stream/1-128.mp3");
    }

    private String stored() {
        // Empty string when no stream has been remembered.
        return app.getSharedPreferences("stationSettings", 0).getString("current-stream", "");
    }

    @Test
    public void toolbarNotificationMediaButtonsAndBroadcastsControlTheLiveStream() throws Exception {
        launch();
        String text = "Loopback FM, the sound of the loopback";
        assertEquals("Stop", menu());
        assertEquals(text + " | Live | Stop", shown());
        // From here each restart of the live stream takes a second to buffer, so the buffering
        // notification can be seen before buffer() runs.
        slow(live());

        select(R.id.menu_stop);
        assertFalse(playing());
        assertEquals("Play", menu());
        assertEquals("none", shown());

        select(R.id.menu_play);
        // While preparing, the notification has no info text and offers Cancel instead of Stop.
        assertEquals("Buffering… | null | Cancel", shown());
        buffer();
        assertTrue(playing());
        assertEquals("Stop", menu());
        assertEquals(text + " | Live | Stop", shown());

        // The first action is Stop here, so tapping stops playback.
        tap();
        assertFalse(playing());
        assertEquals("Play", menu());

        // Starting from stopped needs buffering, unlike the resumes below.
        press(KeyEvent.KEYCODE_MEDIA_PLAY);
        buffer();
        assertTrue(playing());
        press(KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertFalse(playing());
        assertEquals("Play", menu());
        // After a pause the notification offers Resume, and tapping it plays again at once with no
        // buffer() in between.
        assertEquals(text + " | null | Resume", shown());
        tap();
        assertTrue(playing());
        assertEquals("Stop", menu());
        assertEquals(text + " | Live | Stop", shown());
        // The headset hook toggles, so while playing it stops playback.
        press(KeyEvent.KEYCODE_HEADSETHOOK);
        assertFalse(playing());

        send("play");
        buffer();
        assertTrue(playing());
        // Pause followed by the "resume" broadcast plays again without buffering.
        press(KeyEvent.KEYCODE_MEDIA_PAUSE);
        send("resume");
        assertTrue(playing());
        send("stop");
        assertFalse(playing());
        assertEquals("Play", menu());
        // The notification is only expected to be gone after a three-second wait, not right after
        // stop.
        Host.waitFor(() -> false, 3000);
        assertEquals("none", shown());
    }

    @Test
    public void pausedRecordingResumesOnToggleAndStopForgetsThePause() throws Exception {
        launch();
        // The recording plays for 5 s of idled time before the first toggle.
        playRecording();
        Host.idleFor(5000);
        settle();
        // PLAY_PAUSE toggles: this press pauses, and the position must have reached the 5000 ms
        // idled.
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertEquals("Play", menu());
        long position = streamer().getPosition();
        assertTrue(position >= 5000);
        // The second toggle resumes from the paused position rather than the start; a PAUSE then
        // PLAY pair must do the same.
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertEquals("Pause", menu());
        assertTrue(streamer().getPosition() >= position);
        press(KeyEvent.KEYCODE_MEDIA_PAUSE);
        press(KeyEvent.KEYCODE_MEDIA_PLAY);
        assertTrue(streamer().getPosition() >= position);

        // A call that rings and ends while paused must not restart playback, unlike the headset
        // test, where the call interrupted playing audio.
        press(KeyEvent.KEYCODE_MEDIA_PAUSE);
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        settle();
        assertFalse(playing());
        // STOP forgets the pause. The notification goes after the wait, and Play from the menu
        // starts the live stream rather than the recording, with the on-demand controls hidden.
        press(KeyEvent.KEYCODE_MEDIA_STOP);
        Host.waitFor(() -> false, 3000);
        assertEquals("none", shown());
        assertFalse(playing());
        assertEquals("Play", menu());
        select(R.id.menu_play);
        assertTrue(playing());
        assertEquals(live(), stored());
        assertEquals(View.GONE, activity.findViewById(R.id.odContainer).getVisibility());

        // Action 19 sent straight to the service must stop playback and show the sleep-timer
        // toast.
        app.startService(new Intent(app, Streamer.class).putExtra("action", 19));
        settle();
        assertFalse(playing());
        assertEquals("Sleep Timer Active", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void headsetCallsNetworkAndAudioFocusStopAndRestartPlayback() throws Exception {
        launch();
        // Sticky headset broadcasts: plugging in (state 1) leaves playback alone, and unplugging
        // (state 0) stops it until the user plays again.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        settle();
        assertTrue(playing());
        app.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        settle();
        assertFalse(playing());
        assertEquals("Play", menu());
        select(R.id.menu_play);
        assertTrue(playing());

        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Ringing stops playback and returning to idle restarts it; going off-hook stops it again.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        settle();
        assertFalse(playing());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        settle();
        assertTrue(playing());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        settle();
        assertFalse(playing());
        // The listener of the app's last audio-focus request, driven by hand. A gain after the
        // off-hook stop restarts playback, a transient loss stops it until the next gain, and a
        // full loss stops it so the menu shows Play.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        settle();
        assertTrue(playing());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        settle();
        assertFalse(playing());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        settle();
        assertTrue(playing());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        settle();
        assertFalse(playing());
        assertEquals("Play", menu());
        select(R.id.menu_play);

        // On a connected EDGE link playback continues, but the remembered stream switches to the
        // stream/1-48 URL. Losing the link stops playback, and Wi-Fi brings back the stream/1-128
        // live URL and playback within five seconds.
        Host.setNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE, true);
        send(ConnectivityManager.CONNECTIVITY_ACTION);
        assertTrue(playing());
        assertEquals(Host.url("stream/1-48.mp3"), stored());
        Host.setNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE, false);
        send(ConnectivityManager.CONNECTIVITY_ACTION);
        assertFalse(playing());
        Host.setNetwork(ConnectivityManager.TYPE_WIFI, 0, true);
        send(ConnectivityManager.CONNECTIVITY_ACTION);
        assertTrue(Host.waitFor(() -> live().equals(stored()) && playing(), 5000));
    }

    @Test
    public void recordingShowsProgressPausesSeeksGoesBackToLiveAndEnds() throws Exception {
        launch();
        playRecording();
        // On-demand playback shows the progress container and sets the seek bar's maximum to the
        // stream duration.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.odContainer).getVisibility());
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekBar);
        assertEquals(Host.STREAM_DURATION, seekBar.getMax());
        assertEquals("Pause", menu());
        Host.idleFor(3000);
        // After 3 s of idled time the counter reads position over total as minutes:seconds. The
        // notification shows the same text as its info and offers Back to live.
        assertTrue(Host.waitFor(() -> counter().equals("0:03 / 10:00"), 3000));
        assertTrue(seekBar.getProgress() >= 3000);
        assertEquals("Loopback FM, the sound of the loopback | 0:03 / 10:00 | Back to live", shown());
        assertEquals(Host.STREAM_DURATION, notification().extras.getInt(Notification.EXTRA_PROGRESS_MAX));

        select(R.id.menu_pause);
        assertEquals("Play", menu());
        // Position is taken at the pause and 5 s pass while paused. After resume it may have moved
        // less than a second, so paused time is not counted.
        long position = streamer().getPosition();
        Host.idleFor(5000);
        send("resume");
        assertEquals("Pause", menu());
        assertTrue(streamer().getPosition() - position < 1000);

        // A user drag is replayed through the listener: start tracking, move to 120000 ms with
        // fromUser true, stop tracking. The test then waits for the bar to be enabled and the
        // counter to show 2:00, the same 120000 ms.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(seekBar);
        seekBar.setProgress(120000);
        drag.onProgressChanged(seekBar, 120000, true);
        drag.onStopTrackingTouch(seekBar);
        assertTrue(Host.waitFor(() -> seekBar.isEnabled() && counter().startsWith("2:00"), 3000));
        assertTrue(streamer().getPosition() >= 120000);
        assertEquals("Pause", menu());

        // Going back to live hides the on-demand controls and remembers the live URL.
        activity.findViewById(R.id.menu_live).performClick();
        settle();
        assertEquals(View.GONE, activity.findViewById(R.id.odContainer).getVisibility());
        assertEquals(live(), stored());
        assertEquals("Stop", menu());

        // Idling a whole stream duration plays the recording to its end. Playback stops, and the
        // notification and controls are expected to be gone after a short wait.
        playRecording();
        Host.idleFor(Host.STREAM_DURATION);
        settle();
        assertEquals("Play", menu());
        Host.waitFor(() -> false, 1500);
        assertEquals("none", shown());
        assertFalse(playing());
        assertEquals(View.GONE, activity.findViewById(R.id.odContainer).getVisibility());
        // Players are recorded from here on, so players.get(0) is the one made by the next PLAY
        // press. After a finished recording, PLAY starts the live stream, not the recording again.
        List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        press(KeyEvent.KEYCODE_MEDIA_PLAY);
        assertEquals(DataSource.toDataSource(live()), players.get(0).getDataSource());
        assertEquals("Loopback FM, the sound of the loopback | Live | Stop", shown());

        // Once the activity is destroyed during a recording, its counter text must stay as it was
        // left while 3 s of playback pass.
        playRecording();
        controller.pause().stop().destroy();
        String left = counter();
        Host.idleFor(3000);
        Host.waitFor(() -> false, 1500);
        assertEquals(left, counter());
    }

    @Test
    public void streamErrorStopsPlaybackAndTellsTheUser() throws Exception {
        launch();
        // setDataSource on the recording's URL now throws IOException. The on_demand request must
        // therefore end with playback stopped, no notification and the error snackbar.
        ShadowMediaPlayer.addException(DataSource.toDataSource(Host.url("audio/recording.mp3")), new IOException("unreachable"));
        playRecording();
        assertFalse(playing());
        assertEquals("Play", menu());
        assertEquals("none", shown());
        assertEquals("There was an error playing this stream", ((TextView) activity.findViewById(R.id.snackbar_text)).getText().toString());
    }

    @Test
    public void widgetWearsTheStationAndPlaysStopsAndOpensTheApp() throws Exception {
        launch();
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        // Adds one instance of Widget and checks its background colour.
        int id = shadowOf(widgets).createWidget(Widget.class, R.layout.widget);
        assertEquals(0xFFC62828, ((ColorDrawable) shadowOf(widgets).getViewFor(id).getBackground()).getColor());
        // Reads the top-left pixel of the widget's logo bitmap, polled below until the loaded
        // image matches.
        IntSupplier logo = () -> {
            ImageView image = (ImageView) shadowOf(widgets).getViewFor(id).findViewById(R.id.widget_image);
            return ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(0, 0);
        };
        // Glide's result cache keeps the logo as a JPEG, so its colour comes back near the station's
        assertTrue(Host.waitFor(() -> Math.abs(Color.red(logo.getAsInt()) - 0xC6) + Math.abs(Color.green(logo.getAsInt()) - 0x28)
                + Math.abs(Color.blue(logo.getAsInt()) - 0x28) < 16, 10000));
        // Later live restarts buffer for a second, so the widget's progress state can be seen.
        slow(live());

        View widget = shadowOf(widgets).getViewFor(id);
        // Stop swaps the widget's buttons to Play; Play shows the progress view until buffering
        // ends, then Stop.
        widget.findViewById(R.id.widget_stop).performClick();
        settle();
        assertFalse(playing());
        assertEquals("Play", menu());
        assertEquals(View.VISIBLE, widget.findViewById(R.id.widget_play).getVisibility());
        assertEquals(View.GONE, widget.findViewById(R.id.widget_stop).getVisibility());
        widget.findViewById(R.id.widget_play).performClick();
        settle();
        assertEquals(View.VISIBLE, widget.findViewById(R.id.widget_progress).getVisibility());
        assertEquals(View.GONE, widget.findViewById(R.id.widget_play).getVisibility());
        buffer();
        assertTrue(playing());
        assertEquals(View.VISIBLE, widget.findViewById(R.id.widget_stop).getVisibility());
        assertEquals(View.GONE, widget.findViewById(R.id.widget_progress).getVisibility());

        // A tap on the background opens MainActivity.
        widget.findViewById(R.id.widgetBg).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void alarmPlaysOnTheAlarmStreamAndFallsBackToTheRingtone() throws Exception {
        // No activity is launched here, so every MediaPlayer created is recorded and the stream to
        // play is written to the preferences directly.
        List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        DataSource ringtone = DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
        // The ringtone prepares at once, while the live stream would need 60 s, longer than the 10
        // s wait below.
        ShadowMediaPlayer.addMediaInfo(ringtone, new ShadowMediaPlayer.MediaInfo(30000, 0));
        // The stream would take a minute to buffer
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(live()), new ShadowMediaPlayer.MediaInfo(Host.STREAM_DURATION, 60000));
        app.getSharedPreferences("stationSettings", 0).edit().putString("current-stream", live()).commit();

        // Starting the service with action 18 and an all-false alarm-repetition array must also
        // start an activity, which is then built from that intent.
        app.startService(new Intent(app, Streamer.class).putExtra("action", 18).putExtra("alarm-repetition", new boolean[7]));
        Host.deliverStartedServices();
        AlarmActivity alarm = Robolectric.buildActivity(AlarmActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        settle();
        // The first player uses the live stream on the alarm audio stream and is still preparing.
        assertEquals(DataSource.toDataSource(live()), players.get(0).getDataSource());
        assertEquals(AudioManager.STREAM_ALARM, players.get(0).getTheAudioStreamType());
        assertFalse(playing());

        // Playback can only start within 10 s through the fallback: the newest player plays the
        // default alarm ringtone, also on the alarm stream.
        assertTrue(Host.waitFor(() -> playing(), 10000));
        ShadowMediaPlayer fallback = players.get(players.size() - 1);
        assertEquals(ringtone, fallback.getDataSource());
        assertEquals(AudioManager.STREAM_ALARM, fallback.getTheAudioStreamType());

        // Dismissing the alarm must stop the ringtone player.
        alarm.findViewById(R.id.alarm_dismiss_button).performClick();
        assertFalse(fallback.isReallyPlaying());
    }
}
