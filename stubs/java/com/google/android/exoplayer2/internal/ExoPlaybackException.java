package com.google.android.exoplayer2.internal;
/*
 * Stand-in for the media engine the SDK embeds under this package, which is not available here.
 * Written from the SDK's own calls only: it plays nothing; see stubs/java/.../SimpleExoPlayer.java.
 */

public class ExoPlaybackException extends Exception {

    public static final int TYPE_SOURCE = 0;

    public final int type;

    public ExoPlaybackException(int type, String message) {
        super(message);
        this.type = type;
    }
}
