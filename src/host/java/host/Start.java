package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.ixtatia.mobile.R;
import com.ixtatia.mobile.app.MainActivity;
import com.ixtatia.mobile.entity.NavItem;
import com.ixtatia.mobile.service.Streamer;

import backend.StationServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start command (mvn -q test -Dtest=Start): starts the station server stand-in, launches
 * MainActivity as Android would, answers the first-run notification prompt with OK, lets the
 * app load and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        StationServer server = Host.start();
        // setup() takes the activity through create, start and resume until it is visible, as a
        // real launch would.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        try {
            // The waitFor result is ignored: when no prompt appears within 10 s, the run goes on
            // and only the OK click is skipped.
            Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
            AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
            if (prompt != null) {
                ShadowAlertDialog shadowPrompt = shadowOf(prompt);
                System.out.println("Notification prompt: \"" + shadowPrompt.getTitle() + "\" - \"" + shadowPrompt.getMessage() + "\" -> OK");
                prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
            ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
            ComponentName streamerName = new ComponentName(activity, Streamer.class);
            // runningService is asked twice because the first call may find no bound Streamer yet,
            // and the cast happens only after that null check. A timeout here is not fatal either;
            // the printout then shows how far the app got.
            Host.waitFor(() -> drawer.getAdapter() != null && Host.runningService(streamerName) != null
                    && ((Streamer) Host.runningService(streamerName)).isPlaying(), 20000);
            // idleFor moves the looper clock 4 s ahead so that delayed main-thread posts run at
            // once. The waitFor after it never succeeds, so it spends one full real second running
            // the looper while background work finishes.
            Host.idleFor(4000);
            Host.waitFor(() -> false, 1000);

            Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
            int colour = ((ColorDrawable) toolbar.getBackground()).getColor();
            // The mask drops the alpha byte, so an opaque 0xFF0D47A1 prints as #0D47A1.
            System.out.println(String.format("Toolbar: colour #%06X, title \"%s\", logo %s", colour & 0xFFFFFF, toolbar.getTitle(),
                    toolbar.getLogo() != null ? "shown" : "not shown"));
            System.out.println("Drawer:");
            for (int i = 0; drawer.getAdapter() != null && i < drawer.getAdapter().getCount(); i++) {
                NavItem item = (NavItem) drawer.getAdapter().getItem(i);
                // An item whose URL is the literal "separator" is printed as a heading; any other
                // item is printed as its name and target URL.
                System.out.println("  " + (item.getItemUrl().equals("separator") ? "-- " + item.getName() + " --" : item.getName() + " -> " + item.getItemUrl()));
            }
            System.out.println("WebView: " + shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl());
            WebView banner = (WebView) activity.findViewById(R.id.adWebView);
            System.out.println("Banner ad: " + shadowOf(banner).getLastLoadedUrl() + (banner.getVisibility() == View.VISIBLE ? " (shown)" : " (hidden)"));
            Streamer streamer = (Streamer) Host.runningService(streamerName);
            System.out.println("Live stream: " + (streamer != null && streamer.isPlaying() ? "playing " : "not playing ")
                    + activity.getSharedPreferences("stationSettings", 0).getString("current-stream", ""));
            NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            for (Notification n : shadowOf(nm).getAllNotifications()) {
                System.out.println("Notification: \"" + n.extras.getCharSequence(Notification.EXTRA_TITLE) + "\" - \""
                        + n.extras.getCharSequence(Notification.EXTRA_TEXT) + "\"");
            }
            System.out.println("Token registered with the backend: " + server.registeredTokens());
        } finally {
            // The finally block ends the activity lifecycle and frees the server port even when a
            // lookup above throws.
            controller.pause().stop().destroy();
            server.stop();
        }
    }
}
