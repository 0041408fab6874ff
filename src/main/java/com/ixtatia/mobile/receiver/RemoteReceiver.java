/*
 * Reads the KeyEvent carried by a media button broadcast and, on the key-down half only, starts
 * Streamer with an intent that names the command twice: as its action string and as the int
 * EXTRA_ACTION extra.
 */
package com.ixtatia.mobile.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.ixtatia.mobile.service.Streamer;
import com.ixtatia.mobile.service.StreamerConstants;

/**
 * Turns media button presses (headset, lock screen, Bluetooth) into Streamer commands.
 */
public class RemoteReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // This is null when the broadcast carries no key event extra; that case returns below.
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

        // A press sends ACTION_DOWN then ACTION_UP; only the down is acted on
        if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) {
            return;
        }

        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                sendCommand(context, StreamerConstants.INTENT_ACTION_PLAY, StreamerConstants.ACTION_PLAY);
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                sendCommand(context, StreamerConstants.INTENT_ACTION_PAUSE, StreamerConstants.ACTION_PAUSE);
                break;
            // KEYCODE_HEADSETHOOK is handled like the play/pause key, so a single-button headset
            // toggles playback.
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_HEADSETHOOK:
                sendCommand(context, StreamerConstants.INTENT_ACTION_PLAY_PAUSE, StreamerConstants.ACTION_PLAY_PAUSE);
                break;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                sendCommand(context, StreamerConstants.INTENT_ACTION_STOP, StreamerConstants.ACTION_STOP);
                break;
            default:
                // Other keys (next, previous, ...) have no meaning for a radio stream
        }
    }

    /**
     * startService either creates Streamer or hands the intent to the running instance through
     * onStartCommand, so repeated presses reach one service.
     */
    private void sendCommand(Context context, String intentAction, int action) {
        Intent serviceIntent = new Intent(context, Streamer.class)
                .setAction(intentAction)
                .putExtra(StreamerConstants.EXTRA_ACTION, action);
        context.startService(serviceIntent);
    }
}
