package com.mivetro.video.playvideo.view;

/**
 * Playback events of VideoView.
 */
public interface VideoStatusListener {
    void prepared();
    void complete();
    void error();
}
