package com.ixtatia.mobile.service;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;

/**
 * Plays one stream URL through a MediaPlayer. State changes go to the listener; end of stream,
 * errors and finished seeks are also broadcast as ".playstatechanged" with an "event" code.
 */
public class AudioController implements MediaPlayer.OnPreparedListener, MediaPlayer.OnInfoListener,
        MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public interface AudioControllerListener {
        void started();
        void stopped();
        void completed();
        void paused();
        void error();
        void buffering();
    }

    private static final String TAG = AudioController.class.getSimpleName();

    private Context context;
    private AudioControllerListener listener;
    private MediaPlayer mediaPlayer;
    private String url;
    private boolean isPrepared = false; // True while the player can be started, paused and queried

    public AudioController(Context context, AudioControllerListener listener) {
        this.context = context;
        this.listener = listener;

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnInfoListener(this);
        mediaPlayer.setOnSeekCompleteListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
    }

    /**
     * Must be called before play: the stream type has no effect once the player is prepared.
     */
    public void setStreamToAlarm() {
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * The first call opens the URL and prepares it asynchronously; playback starts in onPrepared.
     * Once prepared, it starts or resumes the player. A call while preparing or after stop throws
     * IllegalStateException, as MediaPlayer does.
     */
    public void play() {
        if (isPrepared) {
            mediaPlayer.start();
            return;
        }

        try {
            mediaPlayer.setDataSource(url);
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            Log.e(TAG, "Could not open " + url, e);
            reportError(StreamerConstants.EVENT_STREAM_ERROR);
        }
    }

    public void pause() {
        if (isPlaying()) {
            mediaPlayer.pause();
            listener.paused();
        }
    }

    /**
     * Releases the player; this controller cannot play again.
     */
    public void stop() {
        isPrepared = false;
        mediaPlayer.release();
        listener.stopped();
    }

    public void seekTo(long position) {
        mediaPlayer.seekTo((int) position);
    }

    public boolean isPlaying() {
        return isPrepared && mediaPlayer.isPlaying();
    }

    public long getDuration() {
        return isPrepared ? mediaPlayer.getDuration() : 0;
    }

    public long getCurrentPosition() {
        return isPrepared ? mediaPlayer.getCurrentPosition() : 0;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        isPrepared = true;
        mp.start();
        listener.started();
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            listener.buffering();
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            listener.started();
        }
        return false;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        sendEvent(StreamerConstants.EVENT_SEEK_COMPLETE);

        // Streamer marks a seek as buffering, so playback going on after it is reported as started
        if (mp.isPlaying()) {
            listener.started();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        sendEvent(StreamerConstants.EVENT_STREAM_END);
        listener.completed();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e(TAG, "MediaPlayer error " + what + ", " + extra);
        reportError(what == MediaPlayer.MEDIA_ERROR_SERVER_DIED ? StreamerConstants.EVENT_SERVER_DIED : StreamerConstants.EVENT_STREAM_ERROR);

        // Handled here, so MediaPlayer does not call onCompletion as well
        return true;
    }

    private void reportError(int event) {
        isPrepared = false;
        sendEvent(event);
        listener.error();
    }

    private void sendEvent(int event) {
        Intent intent = new Intent(StreamerConstants.PLAYSTATE_CHANGED_INTENT);
        intent.putExtra(Streamer.EXTRA_EVENT, event);
        context.sendBroadcast(intent);
    }
}
