/*
 * Robolectric tests for static helpers of Bridge, Connection and StationHelper, each called with
 * fixed inputs and checked against expected values. The device state the helpers read is set up
 * first: Host.setNetwork for the connection, and battery() for a sticky ACTION_BATTERY_CHANGED
 * broadcast whose last value stays for later reads. Connection names and speeds are checked row by
 * row from a table.
 */
package com.ixtatia.mobile.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.telephony.TelephonyManager;

import host.Host;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Bridge's public helpers and the rules the bridge calls rest on. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    /** The device's sticky battery state; a negative scale leaves level and scale out. */
    private static Context battery(int level, int scale, int status) {
        Context app = RuntimeEnvironment.getApplication();
        Intent state = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, status);
        // Intent.putExtra returns the same intent, so level and scale are added to state itself;
        // each sticky broadcast replaces the earlier battery state.
        app.sendStickyBroadcast(scale < 0 ? state : state.putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, scale));
        return app;
    }

    @Test
    public void bridgeHelpersShareLocateAndDescribeTheDevice() throws Exception {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        Bridge.shareContent(screen, "Drive time", "Tune in", "file:///data/show.jpg");
        // The started activity carries the share intent inside EXTRA_INTENT, as a chooser does.
        // Subject and text come from the title and message arguments, and the image string becomes
        // an EXTRA_STREAM Uri.
        Intent share = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Drive time: Tune in", share.getStringExtra(Intent.EXTRA_SUBJECT) + ": " + share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Uri.parse("file:///data/show.jpg"), share.getParcelableExtra(Intent.EXTRA_STREAM));
        // Without an image argument, no EXTRA_STREAM is set.
        Bridge.shareContent(screen, "Drive time", "Tune in");
        assertFalse(((Intent) shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT)).hasExtra(Intent.EXTRA_STREAM));

        Location fix = new Location("network");
        fix.setLatitude(51.5);
        fix.setLongitude(-0.12);
        fix.setTime(1000);
        // Latitude and longitude map to "lat" and "long", the provider name to "provider" and the
        // fix time to "last_fix".
        JSONObject where = Bridge.getLocation(fix);
        assertEquals("51.5 -0.12", where.getDouble("lat") + " " + where.getDouble("long"));
        assertEquals("network 1000", where.getString("provider") + " " + where.getLong("last_fix"));

        Host.setNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE, true);
        // Level 45 on a scale of 50 gives 45 / 50 × 100 = 90 per cent, and the EDGE link set above
        // reads as "2g" and not fast.
        battery(45, 50, BatteryManager.BATTERY_STATUS_CHARGING);
        JSONObject device = Bridge.getDeviceInfo(screen);
        assertEquals("2g", device.getString("network"));
        assertFalse(device.getBoolean("fast_connection"));
        assertEquals("90 charging", device.getInt("battery_level") + " " + device.getString("battery_state"));
        assertFalse(device.getString("app_version").isEmpty());
    }

    @Test
    public void connectionNameAndSpeed() {
        int w = ConnectivityManager.TYPE_WIFI;
        int m = ConnectivityManager.TYPE_MOBILE;
        // Each row holds network type, mobile subtype, expected name and expected speed; subtype 0
        // is passed where the type is not mobile.
        Object[][] table = {{w, 0, "wifi", true}, {m, TelephonyManager.NETWORK_TYPE_EDGE, "2g", false},
                {m, TelephonyManager.NETWORK_TYPE_UMTS, "3g", true},
                {m, TelephonyManager.NETWORK_TYPE_HSPAP, "4g", true}, {m, TelephonyManager.NETWORK_TYPE_LTE, "4g", true},
                {m, TelephonyManager.NETWORK_TYPE_UNKNOWN, "unknown", false}, {m, TelephonyManager.NETWORK_TYPE_NR, "3g", false},
                {ConnectivityManager.TYPE_ETHERNET, 0, "none", false}};
        for (Object[] row : table) {
            assertEquals(row[2], Connection.getConnectionName((Integer) row[0], (Integer) row[1]));
            // The expected name is the assertion message, so a failure names its row.
            assertEquals(row[2].toString(), row[3], Connection.isConnectionFast((Integer) row[0], (Integer) row[1]));
        }
    }

    @Test
    public void streamAndImageScaleChoice() throws Exception {
        // org.json accepts unquoted keys and single quotes. Fast picks the top bitrate, and of the
        // two 128 entries the first, "high"; slow picks "lowest" at 32; an empty array gives null.
        JSONArray streams = new JSONArray("[{bitrate:48,url:'low'},{bitrate:128,url:'high'},{bitrate:128,url:'high2'},{bitrate:32,url:'lowest'}]");
        assertEquals("high", StationHelper.getBestStream(streams, true));
        assertEquals("lowest", StationHelper.getBestStream(streams, false));
        assertNull(StationHelper.getBestStream(new JSONArray(), true));

        JSONArray logos = new JSONArray("[{scale:'1.0',url:'x1'},{scale:'2.0',url:'x2'},{scale:'3.0',url:'x3'}]");
        // An exact scale match wins; 3.5, above every scale, gets the largest, x3; 2.5, between
        // two scales, gets the lower, x2.
        assertEquals("x2", StationHelper.getSuitableImageUrl(2f, logos));
        assertEquals("x3", StationHelper.getSuitableImageUrl(3.5f, logos));
        assertEquals("x2", StationHelper.getSuitableImageUrl(2.5f, logos));
    }

    @Test
    public void colourLightness() {
        // The light/dark line falls between #3D3D3D (light) and #3B3B3B (dark). Pure green is
        // light while pure red and blue are dark, so the channels do not count equally.
        for (String light : new String[] {"#FFFFFF", "#808080", "#00FF00", "#3D3D3D", "#C62828"}) {
            assertTrue(light, StationHelper.isColourLightEnough(light));
        }
        for (String dark : new String[] {"#000000", "#FF0000", "#0000FF", "#3B3B3B", "#212121"}) {
            assertFalse(dark, StationHelper.isColourLightEnough(dark));
        }
    }

    @Test
    public void batteryLevelAndState() {
        // 90 on a scale of 200 is 45 per cent; the state is then read from the same sticky
        // broadcast, with status full.
        assertEquals(45.0f, StationHelper.getBatteryLevel(battery(90, 200, BatteryManager.BATTERY_STATUS_FULL)), 0);
        assertEquals("full", StationHelper.getBatteryState(RuntimeEnvironment.getApplication()));
        // With level and scale left out, the level is expected to be 50, and a not-charging status
        // reads as "discharging".
        assertEquals(50.0f, StationHelper.getBatteryLevel(battery(0, -1, BatteryManager.BATTERY_STATUS_NOT_CHARGING)), 0);
        assertEquals("discharging", StationHelper.getBatteryState(RuntimeEnvironment.getApplication()));
        assertEquals("discharging", StationHelper.getBatteryState(battery(5, 100, BatteryManager.BATTERY_STATUS_DISCHARGING)));
        // An unrecognised status, -1, gives "unknown".
        assertEquals("unknown", StationHelper.getBatteryState(battery(5, 100, -1)));
    }
}
