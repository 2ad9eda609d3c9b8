package com.google.android.exoplayer2.internal;
/*
 * Stand-in for the media engine the SDK embeds under this package, which is not available here.
 * Written from the SDK's own calls only: it plays nothing; see stubs/java/.../SimpleExoPlayer.java.
 */

import com.google.android.exoplayer2.internal.source.TrackGroupArray;
import com.google.android.exoplayer2.internal.trackselection.TrackSelectionArray;

public interface Player {

    int STATE_READY = 3;
    int STATE_ENDED = 4;

    interface EventListener {
        void onTimelineChanged(Timeline timeline, Object manifest, int reason);

        void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections);

        void onLoadingChanged(boolean isLoading);

        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onRepeatModeChanged(int repeatMode);

        void onShuffleModeEnabledChanged(boolean shuffleModeEnabled);

        void onPlayerError(ExoPlaybackException error);

        void onPositionDiscontinuity(int reason);

        void onPlaybackParametersChanged(PlaybackParameters playbackParameters);

        void onSeekProcessed();
    }
}
