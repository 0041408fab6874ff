/*
 * No state is kept between calls; each helper works only from its arguments and the context given.
 * getDeviceInfo leans on Connection for the network label and speed class and on StationHelper for
 * battery data, and adds the app's version name from PackageManager.
 */
package com.ixtatia.mobile.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.webkit.GeolocationPermissions;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers that open the share sheet, ask the user before a page reads the location, and
 * package location or device state as JSON objects.
 */
public class Bridge {

    /**
     * image must be non-null: an empty string sends text only, while any other value is parsed as
     * a URI and attached as EXTRA_STREAM, and the type stays text/plain.
     */
    public static void shareContent(Context ctx, String subject, String message, String image) {

        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, message);
        sharingIntent.putExtra(Intent.EXTRA_TITLE, subject);

        if(!image.isEmpty()) {
            sharingIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(image));
        }
        // Wrapping in a chooser shows the app picker each time instead of a remembered default
        // app.
        ctx.startActivity(Intent.createChooser(sharingIntent, "Share via"));
    }

    /**
     * Text-only overload; passes an empty image so no stream is attached.
     */
    public static void shareContent(Context ctx, String subject, String message) {
        shareContent(ctx, subject, message, "");
    }

    /** Asks the user whether origin may read the location; the answer holds for this request alone. */
    public static void askLocationPermission(Context ctx, String title, final String origin, final GeolocationPermissions.Callback callback) {
        // One listener serves both buttons; only BUTTON_POSITIVE grants, and retain is false so
        // the choice is not remembered for origin.
        DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                callback.invoke(origin, which == DialogInterface.BUTTON_POSITIVE, false);
            }
        };
        // Not cancelable, so back or an outside tap cannot close the dialog without the callback
        // being answered.
        new AlertDialog.Builder(ctx)
                .setTitle(title)
                .setMessage(origin + " would like to use your location")
                .setPositiveButton(android.R.string.ok, answer)
                .setNegativeButton(android.R.string.cancel, answer)
                .setCancelable(false)
                .show();
    }

    /**
     * Copies eight fields of the fix into JSON under fixed keys, with longitude as "long" and the
     * fix time in epoch milliseconds as "last_fix"; the argument must not be null.
     */
    public static JSONObject getLocation(Location gpsOrNetworkLocation) {
        Float speed = gpsOrNetworkLocation.getSpeed();
        String provider = gpsOrNetworkLocation.getProvider();
        Float bearing = gpsOrNetworkLocation.getBearing();
        Float accuracy = gpsOrNetworkLocation.getAccuracy();
        Long time = gpsOrNetworkLocation.getTime();
        double altitude = gpsOrNetworkLocation.getAltitude();
        double lat = gpsOrNetworkLocation.getLatitude();
        double lng = gpsOrNetworkLocation.getLongitude();

        JSONObject locationJSON = new JSONObject();

        // JSONObject.put rejects NaN and infinite numbers with JSONException, in which case the
        // object comes back holding only the keys put before the failing one.
        try {
            locationJSON.put("lat", lat);
            locationJSON.put("long", lng);
            locationJSON.put("speed", speed);
            locationJSON.put("accuracy", accuracy);
            locationJSON.put("provider", provider);
            locationJSON.put("bearing", bearing);
            locationJSON.put("last_fix", time);
            locationJSON.put("altitude", altitude);
        } catch (JSONException e) {
            locationJSON.optString("error", e.getMessage());
            e.printStackTrace();
        }

        return locationJSON;
    }

    /**
     * Needs an active network: getActiveNetworkInfo is read without a null check, so with no
     * connection the type lookup throws. Type and subtype go to Connection, so e.g. LTE yields
     * network "4g" and fast_connection true.
     */
    public static JSONObject getDeviceInfo(Context ctx) {
        ConnectivityManager conMgr = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netwk = conMgr.getActiveNetworkInfo();

        String device = android.os.Build.DEVICE;
        String manufacturer = Build.MANUFACTURER;
        String connection = Connection.getConnectionName(netwk.getType(), netwk.getSubtype());
        Boolean fastConnection = Connection.isConnectionFast(netwk.getType(), netwk.getSubtype());
        int version = Build.VERSION.SDK_INT;
        float battLevel = StationHelper.getBatteryLevel(ctx);
        String battState = StationHelper.getBatteryState(ctx);

        JSONObject deviceInfoJSON = new JSONObject();

        // pInfo stays null if the app's own package is not found; the lookup exception is only
        // printed.
        PackageInfo pInfo = null;
        try {
            pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        try {
            deviceInfoJSON.put("fast_connection", fastConnection);
            deviceInfoJSON.put("network", connection);
            deviceInfoJSON.put("app_version", pInfo.versionName);
            deviceInfoJSON.put("platform", "android");
            deviceInfoJSON.put("device_version", version);
            deviceInfoJSON.put("device_model", device);
            deviceInfoJSON.put("device_manufacturer", manufacturer);
            deviceInfoJSON.put("battery_state", battState);
            deviceInfoJSON.put("battery_level", battLevel);
            // bridge_version is a fixed 1, independent of app_version.
            deviceInfoJSON.put("bridge_version", 1);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return deviceInfoJSON;
    }
}
