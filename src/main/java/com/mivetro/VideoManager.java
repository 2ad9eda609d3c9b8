/*
 * Keeps at most one VideoViewController, made lazily by the first showVideo or cacheVideo call,
 * with this manager set directly in its public listener field. When the controller calls hide, the
 * manager drops it, so the next call builds a new one. Errors in show, cache and hide are caught,
 * reported through Profiling.sendEvent and printed.
 */
package com.mivetro;

import com.mivetro.profiling.Profiling;
import com.mivetro.video.VideoViewController;
import com.mivetro.video.VideoViewControllerListener;

public class VideoManager implements VideoViewControllerListener {

    private VideoViewController viewController;

    public void showVideo(String unitId) {
        try {
            if (viewController == null) {
                viewController = new VideoViewController();
                // Assigned before show or cache, so hide can reach this manager from the first
                // call on.
                viewController.listener = this;
            }
            viewController.show();
        } catch (Exception ex) {
            Profiling.sendEvent("Error", "VideoManager", "showVideo", ex.getMessage());
            ex.printStackTrace();
        }
    }

    public void cacheVideo(String unitId) {
        try {
            if (viewController == null) {
                viewController = new VideoViewController();
                viewController.listener = this;
            }
            viewController.cache();
        } catch (Exception ex) {
            Profiling.sendEvent("Error", "VideoManager", "cacheVideo", ex.getMessage());
            ex.printStackTrace();
        }
    }

    public boolean isReady(String unitId) {
        if (viewController == null) {
            // False until a show or cache call has made a controller.
            return false;
        }
        return viewController.isReady();
    }

    @Override
    public void hide(VideoViewController videoViewController) {
        try {
            // The stored controller is cleared, not the argument; with none stored, the exception
            // is caught and reported.
            viewController.listener = null;
            viewController = null;
        } catch (Exception ex) {
            Profiling.sendEvent("Error", "VideoManager", "hide", ex.getMessage());
            ex.printStackTrace();
        }
    }
}
