/*
 * Callbacks a video activity sends its owner about playback and closing.
 */
package com.mivetro.video.playvideo;

public interface VideoActivityListener
{
    void finishedPlaying();

    void tapCloseView();

    void errorPlayVideo();
}
