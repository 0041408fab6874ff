// Stand-in for FFmpegMediaPlayer: hands on to an android.media.MediaPlayer, its listeners getting this player.
package wseemann.media;

import android.media.MediaPlayer;

import java.io.IOException;

public class FFmpegMediaPlayer {
    /**
     * Playback here goes through Android's MediaPlayer, so only formats it supports will play,
     * whereas the real class decodes with FFmpeg.
     */
    private final MediaPlayer player = new MediaPlayer();

    public interface OnPreparedListener {
        void onPrepared(FFmpegMediaPlayer mp);
    }

    public interface OnCompletionListener {
        void onCompletion(FFmpegMediaPlayer mp);
    }

    public void reset() {
        player.reset();
    }

    public void setDataSource(String path) throws IOException {
        player.setDataSource(path);
    }

    public void prepareAsync() {
        player.prepareAsync();
    }

    public void start() {
        player.start();
    }

    public void release() {
        player.release();
    }

    public void setOnPreparedListener(final OnPreparedListener listener) {
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                listener.onPrepared(FFmpegMediaPlayer.this);
            }
        });
    }

    public void setOnCompletionListener(final OnCompletionListener listener) {
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                listener.onCompletion(FFmpegMediaPlayer.this);
            }
        });
    }
}
