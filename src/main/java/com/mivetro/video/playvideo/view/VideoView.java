/*
 * Registers itself as its own prepared, completion and error listener and relays each event to an
 * optional VideoStatusListener. Events that arrive before setListener are dropped.
 */
package com.mivetro.video.playvideo.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;

/**
 * Android's VideoView that starts playing once prepared and reports its playback to a
 * VideoStatusListener.
 */
public class VideoView extends android.widget.VideoView implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    private VideoStatusListener listener;

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The view must register itself here, because each of these setters holds only one
        // listener.
        setOnPreparedListener(this);
        setOnCompletionListener(this);
        setOnErrorListener(this);
    }

    public void setListener(VideoStatusListener listener) {
        this.listener = listener;
    }

    /**
     * Milliseconds still to play.
     */
    public int getLeftTime() {
        // Clamped at 0 for when the duration is unknown and reported as -1. For example, a
        // duration of 30000 and a position of 12500 give 17500.
        return Math.max(0, getDuration() - getCurrentPosition());
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Playback starts before the listener hears prepared, so the listener sees the video
        // already playing.
        start();
        if (listener != null)
            listener.prepared();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (listener != null)
            listener.complete();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        if (listener != null)
            listener.error();
        // Returning true marks the error as handled: MediaPlayer then does not call onCompletion,
        // and the platform VideoView shows no error dialog.
        return true;
    }
}
