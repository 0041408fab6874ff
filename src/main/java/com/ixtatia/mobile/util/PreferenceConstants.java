/*
 * Key names for values kept in SharedPreferences, plus the STATION_SETTINGS name of a preferences
 * file. These strings are what is stored on the device, so renaming a value leaves earlier saved
 * data under the old key.
 */
package com.ixtatia.mobile.util;

public class PreferenceConstants {
    /**
     * Same name as the file AlarmsManager opens with a literal string, so both reach the same
     * preferences.
     */
    public static final String STATION_SETTINGS = "stationSettings";
    public static final String FIRST_RUN = "firstRun";
    public static final String STATION_ID = "stationId";
    public static final String STATION_NAME = "stationName";
    public static final String TITLE_COLOUR = "titleColour";
    public static final String PRIMARY_COLOUR = "primary-colour";
    public static final String SECONDARY_COLOUR = "secondary-colour";
    public static final String NAV_SELECTED_COLOUR = "nav-selected-colour";

    public static final String LOGO = "logo";
    public static final String RADIO_COLOUR = "radiocolour";
    public static final String LIVE_STREAM = "live-stream";

    public static final String STATION_LOGO = "station-logo";
    public static final String STATION_DESCRIPTION = "station-description";

    public static final String ALARM_VOLUME = "alarm-volume";
    public static final String LOCK_SCREEN = "lock-screen";
    public static final String CURRENT_STREAM = "current-stream";

    public static final String NOTIFICATIONS_ENABLED = "notifications-enabled";
    public static final String NOTIFICATIONS_REQUESTED = "notifications-requested";
    public static final String NOTIFICATIONS_TOKEN_REGISTERED = "notifications-registered";

    public static final String DAYDREAM_URL = "daydream-url";
}
