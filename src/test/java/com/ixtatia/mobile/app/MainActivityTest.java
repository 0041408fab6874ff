/*
 * Drives MainActivity end to end under Robolectric against a local station server that each test
 * starts fresh and stops afterwards. One test checks the normal launch: the station settings are
 * saved, the Streamer service plays the chosen stream and the drawer is filled. Another checks
 * that a slow mobile connection gets a static page handed to the web view as data. The last
 * follows the offline path from the error toast, through reconnecting and rotating, to leaving on
 * Back.
 */
package com.ixtatia.mobile.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.ixtatia.mobile.R;
import com.ixtatia.mobile.entity.NavItem;
import com.ixtatia.mobile.service.Streamer;
import com.ixtatia.mobile.util.NotificationsPreferenceManager;

import java.util.ArrayList;
import java.util.Arrays;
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
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private StationServer server;

    @Before
    public void setUp() throws Exception {
        // Host.start returns the running server, and tearDown stops it through this field so the
        // next test can start its own.
        server = Host.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void startLoadsTheServedStationAndPlaysItsBestStream() throws Exception {
        // Marking notifications as already requested keeps the first-launch prompt from appearing
        // and holding up the station load this test waits for.
        NotificationsPreferenceManager.setNotificationsRequested(RuntimeEnvironment.getApplication(), true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ComponentName streamer = new ComponentName(activity, Streamer.class);
        // Waits up to 20 seconds for the Streamer service to exist and report playing, because the
        // station info and the stream both arrive asynchronously.
        assertTrue(Host.waitFor(() -> Host.runningService(streamer) != null && ((Streamer) Host.runningService(streamer)).isPlaying(), 20000));

        SharedPreferences settings = activity.getSharedPreferences("stationSettings", 0);
        assertEquals("Loopback FM", settings.getString("stationName", ""));
        // Of the streams served, the activity is expected to pick 1-128.mp3 and remember it under
        // current-stream.
        assertEquals(Host.url("stream/1-128.mp3"), settings.getString("current-stream", ""));
        ListAdapter drawer = ((ListView) activity.findViewById(R.id.left_drawer)).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < drawer.getCount(); i++) {
            names.add(((NavItem) drawer.getItem(i)).getName());
        }
        // The empty name between Reminders and Contact is a row of its own, so it counts in the
        // expected list.
        assertEquals(Arrays.asList("Listen", "Home", "Schedule", "Alarm", "Sleep timer", "Reminders", "", "Contact",
                "Call the studio", "Text the studio", "Settings"), names);
    }

    @Test
    public void startOnASlowConnectionShowsTheWholeStaticPage() throws Exception {
        NotificationsPreferenceManager.setNotificationsRequested(RuntimeEnvironment.getApplication(), true);
        // A mobile connection of type EDGE is the slow case; the page then arrives through
        // loadData instead of a URL, which is why the test reads getLastLoadData.
        Host.setNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE, true);
        WebView web = (WebView) Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.webView);
        assertTrue(Host.waitFor(() -> shadowOf(web).getLastLoadData() != null, 20000));
        // The loaded data is Base64 text, so it is decoded before checking the page's colour and
        // its closing footer.
        String page = new String(Base64.decode(shadowOf(web).getLastLoadData().data, Base64.DEFAULT));
        assertTrue(page, page.contains("background: #C62828;") && page.endsWith("<p>Loopback FM, the sound of the loopback</p></div></body></html>"));
    }

    @Test
    public void startWithoutANetworkSaysSoTurnsAndLeavesOnBack() {
        Host.setNetwork(ConnectivityManager.TYPE_WIFI, 0, false);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertEquals("Could not connect to network. Check that you are connected and try again.", ShadowToast.getTextOfLatestToast());
        Host.setNetwork(ConnectivityManager.TYPE_WIFI, 0, true);
        // After the network returns, the connectivity broadcast and an idle of the main looper let
        // the activity react before the rotation.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.idleFor(0);
        RuntimeEnvironment.setQualifiers("+land");
        // The landscape change is applied before Back, so the test covers Back after a
        // configuration change.
        controller.configurationChange();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }
}
