/*
 * Callback told when the video controller hides its ad window.
 */
package com.mivetro.video;

public interface VideoViewControllerListener {
    void hide(VideoViewController videoViewController);
}
