package com.google.android.exoplayer2.internal;

/*
 * Stand-in for the media engine the SDK embeds under this package, which is not available here.
 * Written from the SDK's own calls only. It decodes and shows nothing: prepared on a file that
 * exists it reports STATE_READY, told to play it reports STATE_ENDED, and a missing file is
 * reported through onPlayerError. Every report reaches the listeners on the main thread.
 */

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.internal.source.ExtractorMediaSource;
import com.google.android.exoplayer2.internal.source.MediaSource;

import java.io.File;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer implements Player {

    private final CopyOnWriteArrayList<Player.EventListener> listeners = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean playWhenReady;
    private boolean ready;
    private int windowIndex;
    private long position;

    public void addListener(Player.EventListener listener) {
        listeners.add(listener);
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        if (playWhenReady && ready)
            report(STATE_ENDED, null);
    }

    public void seekTo(int windowIndex, long position) {
        this.windowIndex = windowIndex;
        this.position = position;
    }

    public void prepare(MediaSource mediaSource, boolean resetPosition, boolean resetState) {
        if (resetPosition)
            seekTo(0, 0);
        File file = new File(((ExtractorMediaSource) mediaSource).uri.getPath());
        ready = file.isFile();
        if (ready)
            report(STATE_READY, null);
        else
            report(0, new ExoPlaybackException(ExoPlaybackException.TYPE_SOURCE, "No file " + file));
    }

    public int getCurrentWindowIndex() {
        return windowIndex;
    }

    public long getContentPosition() {
        return position;
    }

    /**
     * Nothing is decoded, so the length of the media is not known.
     */
    public long getDuration() {
        return 0;
    }

    public void release() {
        ready = false;
        listeners.clear();
        handler.removeCallbacksAndMessages(null);
    }

    private void report(final int state, final ExoPlaybackException error) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (Player.EventListener listener : listeners) {
                    if (error != null)
                        listener.onPlayerError(error);
                    else
                        listener.onPlayerStateChanged(playWhenReady, state);
                }
            }
        });
    }
}
