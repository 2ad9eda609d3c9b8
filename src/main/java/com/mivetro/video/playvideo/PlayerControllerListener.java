/*
 * Events PlayerController reports to its client about loading, display and playback.
 */
package com.mivetro.video.playvideo;

public interface PlayerControllerListener
{
    void playerControllerPrepared();

    void errorPlayingVideo(int error);

    void didShowView();

    void finishedPlaying();

    void tapCloseView();

    void finishLoadingFile();
}
