/*
 * Covers the notifications prompt shown on first launch and how its answer gates loading the
 * station. Each test starts its own station server. A shared helper launches MainActivity, waits
 * for the dialog, checks that no station name is saved yet, presses a button and waits for the
 * station to load. The tests check that OK enables notifications and registers the push token with
 * the server, and that declining records the choice without registering. They also check that a
 * server started with another guid, or an unreachable backend, skips the prompt.
 */
package com.ixtatia.mobile.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;

import com.ixtatia.mobile.R;
import com.ixtatia.mobile.util.NotificationsPreferenceManager;

import java.util.Collections;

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
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NotificationPromptTest {
    private StationServer server;
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences settings = app.getSharedPreferences("stationSettings", 0);

    @Before
    public void setUp() throws Exception {
        server = Host.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private AlertDialog launchAndAnswer(int button) throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        // The station name is still absent while the dialog is up, showing that loading waits for
        // the answer.
        assertFalse(settings.contains("stationName"));
        prompt.getButton(button).performClick();
        assertTrue(Host.waitFor(() -> settings.contains("stationName"), 20000));
        return prompt;
    }

    @Test
    public void okOnThePromptEnablesNotificationsAndRegistersTheToken() throws Exception {
        AlertDialog prompt = launchAndAnswer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Stay in the loop", shadowOf(prompt).getTitle());
        assertEquals("Allow notifications to hear about shows and competitions.", shadowOf(prompt).getMessage());
        assertTrue(NotificationsPreferenceManager.getNotificationsEnabled(app));
        // The token is read from the FirebaseInstanceId preferences so it can be compared with
        // what the server received.
        String token = app.getSharedPreferences("FirebaseInstanceId", 0).getString("token", null);
        assertTrue(Host.waitFor(() -> NotificationsPreferenceManager.getNotificationTokenRegistered(app), 10000));
        // Exactly one registration, carrying that token, must reach the server.
        assertEquals(Collections.singletonList(token), server.registeredTokens());
        // Once answered, the prompt is not asked for again.
        assertFalse(NotificationsPreferenceManager.shouldRequestNotifications(app));
    }

    @Test
    public void notNowDeclinesAndTheStationStillLoads() throws Exception {
        launchAndAnswer(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(NotificationsPreferenceManager.getNotificationsEnabled(app));
        assertFalse(NotificationsPreferenceManager.shouldRequestNotifications(app));
        // The condition never holds, so this waits out one second, giving any late token
        // registration time to reach the server before checking that it received none.
        Host.waitFor(() -> false, 1000);
        assertTrue(server.registeredTokens().isEmpty());
    }

    @Test
    public void unknownGuidOrUnreachableBackendLoadsTheStationWithoutAPrompt() throws Exception {
        server.stop();
        // A server on the port of the app's jsonurl, started with a different guid, still serves
        // the station but must not lead to the prompt.
        server = new StationServer(Uri.parse(app.getString(R.string.jsonurl)).getPort(), "another-guid");
        server.start();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(Host.waitFor(() -> settings.contains("stationName"), 20000));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        server.stop();
        // Clearing the saved settings makes the next launch fetch station info again, now from a
        // stopped server.
        settings.edit().clear().commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(Host.waitFor(() -> ShadowToast.getLatestToast() != null, 20000));
        assertEquals("Could not load station info, check your connection and try again.", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Since no answer was given, the app still wants to ask on a later launch.
        assertTrue(NotificationsPreferenceManager.shouldRequestNotifications(app));
    }
}
