/*
 * Reads the device's connectivity state and classifies a network type and subtype pair. The
 * Context methods look only at the active network reported by ConnectivityManager.
 * isConnectionFast and getConnectionName take raw type and subtype codes, as Bridge.getDeviceInfo
 * passes them, and map each mobile subtype to a speed flag and a generation label. The two tables
 * agree except for unlisted subtypes, which are named "3g" but judged not fast.
 */
package com.ixtatia.mobile.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class Connection {

    /**
     * Returns the system's background data setting, not whether a network is currently up.
     */
    public static boolean isDataEnabled(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connManager.getBackgroundDataSetting();
    }

    /**
     * Delegates to the null-safe overload, so having no active network gives false rather than
     * throwing.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connManager.getActiveNetworkInfo();
        return isNetworkConnected(info);
    }

    /**
     * Null-safe and works for any NetworkInfo; it must be both
     * connected and available.
     */
    public static boolean isNetworkConnected(NetworkInfo networkInfo) {
        return (networkInfo != null && networkInfo.isConnected() && networkInfo.isAvailable());
    }

    /**
     * Only the active network is inspected, so with Wi-Fi joined but mobile data active this
     * returns false; a null active network also gives false.
     */
    public static boolean isWiFiConnected(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = connManager.getActiveNetworkInfo();

        if(wifiInfo != null && wifiInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            return wifiInfo.isConnected();
        } else {
            return false;
        }
    }

    /**
     * Wi-Fi is always fast and mobile is decided by subtype; any other type, such as Ethernet or
     * Bluetooth, is not fast.
     */
    public static boolean isConnectionFast(int type, int subType) {
        if(type == ConnectivityManager.TYPE_WIFI){
            return true;
        } else if(type == ConnectivityManager.TYPE_MOBILE){
            // Worked cases: EDGE gives false, UMTS and HSPAP give true, and a subtype not listed
            // here falls to default and gives false.
            switch(subType){
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                    return false; // ~ 50-100 kbps
                case TelephonyManager.NETWORK_TYPE_CDMA:
                    return false; // ~ 14-64 kbps
                case TelephonyManager.NETWORK_TYPE_EDGE:
                    return false; // ~ 50-100 kbps
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    return true; // ~ 400-1000 kbps
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    return true; // ~ 600-1400 kbps
                case TelephonyManager.NETWORK_TYPE_GPRS:
                    return false; // ~ 100 kbps
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                // HSPAP is grouped with the HSPA family here, while getConnectionName labels it
                // "4g"; both treat it as fast.
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                    return true; // ~ 2-14 Mbps
                case TelephonyManager.NETWORK_TYPE_LTE:
                    return true; // ~ 10+ Mbps
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    return true; // ~ 400-7000 kbps
                // Not a common entry for mobile networks
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    return false; // ~ 25 kbps
                // UNKNOWN is reported as not fast, matching the "unknown" label in
                // getConnectionName.
                case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                    return false;
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    return true; // ~ 5 Mbps
                default:
                    return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Does nothing when connected. Otherwise it shows a dialog with no buttons that cannot be
     * cancelled, so the user cannot close it, and the dialog is neither kept nor returned.
     */
    public static void connectionCheck(final Activity activity) {
        if(!Connection.isNetworkConnected(activity))
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("No network connection!")
                    .setMessage("There is no data connection currently available. The app will now exit.")
                    .setCancelable(false);

            final AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Returns "wifi", a mobile generation "2g", "3g" or "4g", "unknown" for NETWORK_TYPE_UNKNOWN,
     * or the initial "none" for any type that is neither Wi-Fi nor mobile.
     */
    public static String getConnectionName(int type, int subType) {
        String connectionStatus = "none";

        //Check for network type
        if(type == ConnectivityManager.TYPE_WIFI){
            connectionStatus = "wifi";
        }else if(type == ConnectivityManager.TYPE_MOBILE){
            //Check for mobile network speed
            switch(subType){
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                    connectionStatus = "2g"; // ~ 50-100 kbps
                    break;
                case TelephonyManager.NETWORK_TYPE_CDMA:
                    connectionStatus = "2g"; // ~ 14-64 kbps
                    break;
                case TelephonyManager.NETWORK_TYPE_EDGE:
                    connectionStatus = "2g"; // ~ 50-100 kbps
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    connectionStatus = "3g"; // ~ 400-1000 kbps
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    connectionStatus = "3g"; // ~ 600-1400 kbps
                    break;
                case TelephonyManager.NETWORK_TYPE_GPRS:
                    connectionStatus = "2g"; // ~ 100 kbps
                    break;
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                    connectionStatus = "3g"; // ~ 2-14 Mbps
                    break;
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    connectionStatus = "4g";
                    break;
                case TelephonyManager.NETWORK_TYPE_LTE:
                    connectionStatus = "4g"; // ~ 10+ Mbps
                    break;
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    connectionStatus = "3g"; // ~ 400-7000 kbps
                    break;
                // Not a common entry for mobile networks
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    connectionStatus = "2g"; // ~ 25 kbps
                    break;
                case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                    connectionStatus = "unknown";
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    connectionStatus = "3g"; // ~ 5 Mbps
                    break;
                // Unlisted mobile subtypes are named "3g", although isConnectionFast returns false
                // for them, so such a subtype reports network "3g" with fast_connection false.
                default:
                    connectionStatus = "3g";
                    break;
            }
        }

        return connectionStatus;
    }
}
