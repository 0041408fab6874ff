/*
 * Holds the constants that the streaming service and its notifications share. Intent action
 * strings are paired with integer codes sent under the EXTRA_ACTION key, alongside a notification
 * request code, a broadcast suffix and media player event codes.
 */
package com.ixtatia.mobile.service;

public class StreamerConstants {

    // Intent action string constants
    public static final String INTENT_ACTION_PLAY_PAUSE = "play_pause";
    public static final String INTENT_ACTION_PLAY = "play";
    public static final String INTENT_ACTION_STOP = "stop";
    public static final String INTENT_ACTION_PAUSE = "pause";
    public static final String INTENT_ACTION_RESUME = "resume";
    public static final String INTENT_ACTION_LIVE = "live";
    public static final String INTENT_ACTION_ALARM = "alarm";

    /**
     * This request code is shared by the stop, resume, pause and live service intents built for
     * the playback notification. They still yield separate PendingIntents because each carries a
     * different action string.
     */
    public static final int NOTIFICATION_REQUEST_CODE = 121290;

    // Intent Action enum types
    public static final String EXTRA_ACTION = "action";
    /**
     * Each action code is sent as the int value of EXTRA_ACTION next to the matching action
     * string. The codes run from 10 to 19 and are all distinct.
     */
    public static final int ACTION_PLAY = 10;
    public static final int ACTION_STOP = 11;
    public static final int ACTION_PAUSE = 12;
    public static final int ACTION_RESUME = 13;
    public static final int ACTION_REMINDER_NOTIFICATION = 14;
    public static final int ACTION_SNOOZE = 15;
    public static final int ACTION_LIVE = 16;
    public static final int ACTION_PLAY_PAUSE = 17;
    public static final int ACTION_TRIGGER_ALARM = 18;
    public static final int ACTION_SLEEP = 19;

    // Broadcast Intent action string for playstate change
    public static final String PLAYSTATE_CHANGED_INTENT = ".playstatechanged";

    // MediaPlayer event constants
    public static final int EVENT_STREAM_END = 1;
    public static final int EVENT_SERVER_DIED = 2;
    public static final int EVENT_SEEK_COMPLETE = 3;
    public static final int EVENT_PREPARED = 4;
    public static final int EVENT_STREAM_ERROR = 5;
    public static final int EVENT_BUFFERING_UPDATE = 6;
    public static final int EVENT_PREROLL_COMPLETE = 7;
    public static final int EVENT_PREROLL_NOT_READY = 8;

}
