/*
 * Callbacks for taps on the post-video image and its close control.
 */
package com.mivetro.video.postvideo;

public interface PostVideoActivityListener {
    void tapCloseView();
    void tapTargetView();
}
