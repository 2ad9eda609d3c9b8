/*
 * Events a PostVideoController reports: close tap, target tap, view hidden.
 */
package com.mivetro.video.postvideo;

public interface PostVideoControllerListener
{
    void tapClosePostVideo();
    void tapTarget();
    void didHidePostVideo();
}
