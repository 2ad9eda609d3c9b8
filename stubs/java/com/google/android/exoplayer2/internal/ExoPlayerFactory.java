package com.google.android.exoplayer2.internal;
/*
 * Stand-in for the media engine the SDK embeds under this package, which is not available here.
 * Written from the SDK's own calls only: it plays nothing; see stubs/java/.../SimpleExoPlayer.java.
 */

import android.content.Context;

import com.google.android.exoplayer2.internal.trackselection.DefaultTrackSelector;

public class ExoPlayerFactory {

    public static SimpleExoPlayer newSimpleInstance(Context context, DefaultTrackSelector trackSelector) {
        return new SimpleExoPlayer();
    }
}
