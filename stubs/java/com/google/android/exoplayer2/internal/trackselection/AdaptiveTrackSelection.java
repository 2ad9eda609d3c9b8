package com.google.android.exoplayer2.internal.trackselection;
/*
 * Stand-in for the media engine the SDK embeds under this package, which is not available here.
 * Written from the SDK's own calls only: it plays nothing; see stubs/java/.../SimpleExoPlayer.java.
 */

import com.google.android.exoplayer2.internal.upstream.BandwidthMeter;

public class AdaptiveTrackSelection {

    public static class Factory implements TrackSelection.Factory {

        public Factory(BandwidthMeter bandwidthMeter) {
        }
    }
}
