/*
 * Robolectric tests for push handling. Each test starts a StationServer through Host and hands
 * Firebase messaging or instance-id intents straight to the app's services with deliver(). It then
 * checks the notifications recorded by the NotificationManager shadow, or the tokens the server
 * received. Both tests act first with notifications off and then turn them on through
 * NotificationsPreferenceManager, so the order of steps matters. The token test swaps in a second
 * server partway through, and tearDown stops whichever server the field then holds.
 */
package com.ixtatia.mobile.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.ixtatia.mobile.R;
import com.ixtatia.mobile.util.NotificationsPreferenceManager;

import java.util.Arrays;
import java.util.Collections;

import backend.StationServer;
import host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private StationServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        server = Host.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Starts the service with an explicit intent carrying the action a Firebase broadcast would
     * have, a "default" text extra and a "google.ttl" of 60, then calls
     * Host.deliverStartedServices so the start reaches the service.
     */
    private void deliver(String action, Class<?> service) {
        app.startService(new Intent(action).setClass(app, service).putExtra("default", "Competition starts now").putExtra("google.ttl", 60));
        Host.deliverStartedServices();
    }

    @Test
    public void messageIsShownOnlyWhenNotificationsAreEnabled() throws Exception {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // With the enabled flag not yet set, a delivered message must leave no notification.
        deliver("com.google.firebase.MESSAGING_EVENT", AiirFirebaseMessagingService.class);
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());

        NotificationsPreferenceManager.setNotificationsEnabled(app, true);
        // Two identical messages must give two notifications, not one replaced by the other.
        deliver("com.google.firebase.MESSAGING_EVENT", AiirFirebaseMessagingService.class);
        deliver("com.google.firebase.MESSAGING_EVENT", AiirFirebaseMessagingService.class);
        assertEquals(2, shadowOf(nm).getAllNotifications().size());
        Notification shown = shadowOf(nm).getAllNotifications().get(0);
        // The title is expected to be "Radio" although the intent carried none; the text comes
        // from the "default" extra.
        assertEquals("Radio", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Competition starts now", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void refreshedTokenIsRegisteredWhenEnabledAndMarkedOnlyOnSuccess() throws Exception {
        deliver("com.google.firebase.INSTANCE_ID_EVENT", AiirFirebaseInstanceIdService.class);
        // The condition never holds, so this only waits the second out, giving any background
        // registration time to run before checking that none happened.
        Host.waitFor(() -> false, 1000);
        assertTrue(server.registeredTokens().isEmpty());

        NotificationsPreferenceManager.setNotificationsEnabled(app, true);
        deliver("com.google.firebase.INSTANCE_ID_EVENT", AiirFirebaseInstanceIdService.class);
        assertTrue(Host.waitFor(() -> NotificationsPreferenceManager.getNotificationTokenRegistered(app), 10000));
        // The server must hold exactly one token: the one stored under "token" in the
        // "FirebaseInstanceId" preferences.
        assertEquals(Arrays.asList(app.getSharedPreferences("FirebaseInstanceId", 0).getString("token", null)), server.registeredTokens());

        // A backend that does not know the app's guid answers 400: the flag is cleared and stays so.
        server.stop();
        // The new server takes the port of the app's jsonurl, so the next registration still
        // reaches it.
        server = new StationServer(Uri.parse(app.getString(R.string.jsonurl)).getPort(), "another-guid");
        server.start();
        deliver("com.google.firebase.INSTANCE_ID_EVENT", AiirFirebaseInstanceIdService.class);
        // A fixed wait, since no success signal is expected to appear.
        Host.waitFor(() -> false, 2000);
        assertFalse(NotificationsPreferenceManager.getNotificationTokenRegistered(app));
        assertEquals(Collections.emptyList(), server.registeredTokens());
    }
}
