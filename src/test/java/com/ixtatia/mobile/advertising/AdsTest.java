package com.ixtatia.mobile.advertising;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.ixtatia.mobile.R;
import com.ixtatia.mobile.app.AdvertActivity;
import com.ixtatia.mobile.app.MainActivity;
import com.ixtatia.mobile.service.Streamer;
import com.ixtatia.mobile.util.NotificationsPreferenceManager;

import java.io.IOException;

import backend.StationServer;
import host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private StationServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Host.start runs before each test, so every test gets a new server, an empty
        // started-service map, reset Glide singletons and Wi-Fi.
        server = Host.start();
        NotificationsPreferenceManager.setNotificationsRequested(app, true);
    }

    @After
    public void tearDown() {
        // Stopping the server frees its port for the next test's Host.start.
        server.stop();
    }

    private MainActivity launch(String station) throws Exception {
        // commit writes synchronously, so the station URL is in place before MainActivity is
        // created. Host.url swaps station.json in R.string.jsonurl for the given file name.
        app.getSharedPreferences("stationSettings", 0).edit().putString("stationUrl", Host.url(station)).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The launch counts as done only once a stationName is saved in stationSettings; otherwise
        // the test fails after 20 s.
        assertTrue(Host.waitFor(() -> activity.getSharedPreferences("stationSettings", 0).contains("stationName"), 20000));
        return activity;
    }

    private boolean playing(MainActivity activity) {
        // Streamer is found as a bound service; before it is bound there is none, and this reports
        // not playing.
        Streamer streamer = (Streamer) Host.runningService(new ComponentName(activity, Streamer.class));
        return streamer != null && streamer.isPlaying();
    }

    @Test
    public void bannerLoadsShowsWhenLoadedAndItsLinkOpensAdvertActivity() throws Exception {
        MainActivity activity = launch("station.json");
        WebView banner = (WebView) activity.findViewById(R.id.adWebView);
        assertEquals(Host.url("ad.html"), shadowOf(banner).getLastLoadedUrl());
        shadowOf(banner).getWebChromeClient().onProgressChanged(banner, 50);
        // A partly loaded banner is kept GONE; only the 100% progress callback makes it VISIBLE.
        assertEquals(View.GONE, banner.getVisibility());
        shadowOf(banner).getWebChromeClient().onProgressChanged(banner, 100);
        assertEquals(View.VISIBLE, banner.getVisibility());

        // True means the WebView does not follow the link itself; instead the activity starts
        // AdvertActivity, whose intent is read next.
        assertTrue(shadowOf(banner).getWebViewClient().shouldOverrideUrlLoading(banner, Host.url("advert.html")));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(AdvertActivity.class.getName(), started.getComponent().getClassName());
        AdvertActivity advert = Robolectric.buildActivity(AdvertActivity.class, started).setup().get();
        WebView page = (WebView) advert.findViewById(R.id.adDialogWebView2);
        assertEquals(Host.url("advert.html"), shadowOf(page).getLastLoadedUrl());
        // Two history entries with the current one last leave nothing to go forward to, so forward
        // starts disabled.
        shadowOf(page).pushEntryToHistory(Host.url("advert.html"));
        shadowOf(page).pushEntryToHistory(Host.url("schedule.html"));
        // The menu is checked only after a full-progress callback and an idle looper, which give
        // the activity its chance to update back and forward.
        shadowOf(page).getWebChromeClient().onProgressChanged(page, 100);
        shadowOf(Looper.getMainLooper()).idle();
        Menu menu = ((Toolbar) advert.findViewById(R.id.ad_toolbar)).getMenu();
        assertFalse(menu.findItem(R.id.menu_forward).isEnabled());
        assertTrue(menu.performIdentifierAction(R.id.menu_back, 0));
        assertEquals(1, shadowOf(page).getGoBackInvocations());
        shadowOf(page).getWebChromeClient().onProgressChanged(page, 100);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(menu.performIdentifierAction(R.id.menu_forward, 0));
        assertEquals(1, shadowOf(page).getGoForwardInvocations());
        assertTrue(menu.performIdentifierAction(R.id.menu_refresh, 0));
        assertEquals(1, shadowOf(page).getReloadInvocations());
        String[] located = new String[1];
        // located stays null until the user answers; the callback then stores "allow retain".
        shadowOf(page).getWebChromeClient().onGeolocationPermissionsShowPrompt(Host.url(""), (origin, allow, retain) -> located[0] = allow + " " + retain);
        assertNull(located[0]);
        // The negative button denies the request without remembering the choice, which gives
        // "false false".
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("false false", located[0]);
        // With checkActivities on, starting an activity that no app resolves would throw, yet the
        // market link must still be handled and return true.
        shadowOf(app).checkActivities(true);
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "market://details?id=none"));
        // Close navigates up to MainActivity through the activity task service, which Robolectric does not model.
        assertTrue(menu.performIdentifierAction(R.id.menu_close, 0));
    }

    @Test
    public void disabledBottomAdKeepsTheBannerHidden() throws Exception {
        MainActivity activity = launch("noad.json");
        WebView banner = (WebView) activity.findViewById(R.id.adWebView);
        // With noad.json the banner is never loaded, not merely hidden.
        assertEquals(View.GONE, banner.getVisibility());
        assertNull(shadowOf(banner).getLastLoadedUrl());
    }

    @Test
    public void imagePrerollShowsThenStartsTheLiveStreamAndItsImageOpensAdvertActivity() throws Exception {
        MainActivity activity = launch("preroll.json");
        Dialog preroll = ShadowDialog.getLatestDialog();
        ImageView image = (ImageView) preroll.findViewById(R.id.avImage);
        // The 360x640 phone image fitted into Glide's 800x800 target; the 800x1280 tablet one would be 500 wide.
        assertTrue(Host.waitFor(() -> image.getDrawable() != null, 10000));
        assertEquals(450, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        assertTrue(preroll.isShowing());
        assertEquals(0xFF0D47A1, ((ColorDrawable) preroll.getWindow().getDecorView().getBackground()).getColor());
        assertEquals(View.VISIBLE, preroll.findViewById(R.id.skipPreroll).getVisibility());
        // The live stream starts while the image pre-roll is still on screen, and its URL is saved
        // as current-stream.
        assertTrue(Host.waitFor(() -> playing(activity), 20000));
        assertEquals(Host.url("stream/1-128.mp3"), activity.getSharedPreferences("stationSettings", 0).getString("current-stream", ""));

        image.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(AdvertActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Host.url("advert.html"), started.getStringExtra("adUrl"));
        // Opening the advert also dismisses the pre-roll.
        assertFalse(preroll.isShowing());
    }

    @Test
    public void notSkippablePrerollOnATabletShowsTheTabletImageAndClosesAfterFiveSeconds() throws Exception {
        // The qualifiers are set before launch so that resources resolve for an extra-large
        // 800x1280 dp screen.
        RuntimeEnvironment.setQualifiers("w800dp-h1280dp-xlarge");
        launch("preroll-noskip.json");
        Dialog preroll = ShadowDialog.getLatestDialog();
        ImageView image = (ImageView) preroll.findViewById(R.id.avImage);
        assertTrue(Host.waitFor(() -> image.getDrawable() != null, 10000));
        assertEquals(500, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        assertEquals(View.GONE, preroll.findViewById(R.id.skipPreroll).getVisibility());
        // A full back press, down then up, does not close a pre-roll that has no skip button.
        preroll.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        preroll.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // The looper clock is advanced 4 s, then 1 s more: the pre-roll is still showing at 4000
        // ms and closed by 5000 ms.
        Host.idleFor(4000);
        assertTrue(preroll.isShowing());
        Host.idleFor(1000);
        assertFalse(preroll.isShowing());
    }

    @Test
    public void audioPrerollShowsWhenPreparedAndStartsTheLiveStreamWhenItCompletes() throws Exception {
        // MediaInfo(3000, 500) gives the pre-roll audio a 3000 ms duration and a 500 ms
        // preparation delay on the looper clock. It is registered before launch so that the app's
        // player uses it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Host.url("audio/preroll.mp3")), new ShadowMediaPlayer.MediaInfo(3000, 500));
        MainActivity activity = launch("preroll-audio.json");
        Dialog splash = ShadowDialog.getLatestDialog();
        // Advancing 500 ms finishes preparation, and only then does a pre-roll dialog replace the
        // splash dialog.
        Host.idleFor(500);
        Dialog preroll = ShadowDialog.getLatestDialog();
        assertTrue(preroll != splash && preroll.isShowing());
        // Skip closes the dialog without starting the stream: a real second later nothing plays.
        preroll.findViewById(R.id.skipPreroll).performClick();
        assertFalse(preroll.isShowing());
        Host.waitFor(() -> false, 1000);
        assertFalse(playing(activity));
        // Advancing 3000 ms plays the audio to its end, and the completion starts the live stream.
        Host.idleFor(3000);
        assertTrue(Host.waitFor(() -> playing(activity), 20000));
    }

    @Test
    public void audioPrerollThatCannotBeOpenedStartsTheLiveStream() throws Exception {
        // addException makes setDataSource throw IOException for the pre-roll URL; the test
        // expects the live stream to start anyway.
        ShadowMediaPlayer.addException(DataSource.toDataSource(Host.url("audio/preroll.mp3")), new IOException("unreachable"));
        MainActivity activity = launch("preroll-audio.json");
        assertTrue(Host.waitFor(() -> playing(activity), 20000));
    }

    @Test
    public void audioPrerollPreparedAfterTheActivityFinishedIsNotShown() throws Exception {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Host.url("audio/preroll.mp3")), new ShadowMediaPlayer.MediaInfo(3000, 500));
        MainActivity activity = launch("preroll-audio.json");
        Dialog splash = ShadowDialog.getLatestDialog();
        // Finishing before preparation ends means the 500 ms advance leaves the splash as the
        // latest dialog, so no pre-roll was shown.
        activity.finish();
        Host.idleFor(500);
        assertEquals(splash, ShadowDialog.getLatestDialog());
    }

    @Test
    public void customAdsUseAdCustom() throws Exception {
        MainActivity activity = launch("custom.json");
        // custom.json leaves the WebView banner unloaded and shows the custom_banner_ad view
        // instead.
        assertNull(shadowOf((WebView) activity.findViewById(R.id.adWebView)).getLastLoadedUrl());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.custom_banner_ad).getVisibility());
    }
}
