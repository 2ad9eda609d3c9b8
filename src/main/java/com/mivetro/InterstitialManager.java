/*
 * Keeps at most one InterstitialController, made lazily by the first cacheInterstitial or
 * showInterstitial call and registered with this manager as its listener. When the controller
 * calls hide, the manager drops it, so the next cache or show call builds a fresh one. Failures in
 * any method except isReadyInterstital are caught, reported through Profiling.sendEvent and
 * printed, never rethrown to MiveTro.
 */
package com.mivetro;

import com.mivetro.interstitial.InterstitialController;
import com.mivetro.interstitial.InterstitialControllerListener;
import com.mivetro.profiling.Profiling;

public class InterstitialManager implements InterstitialControllerListener {

    private InterstitialController interstitialController;

    public void showInterstitial(String unitId) {
        try {
            if (interstitialController == null) {
                interstitialController = new InterstitialController();
                interstitialController.setListener(this);
            }
            interstitialController.show();
        } catch (Exception ex) {
            Profiling.sendEvent("Error", "InterstitialManager", "showInterstitial", ex.getMessage());
            ex.printStackTrace();
        }
    }

    public boolean isReadyInterstital(String unitId) {
        if (interstitialController == null) {
            // Without a live controller nothing can be cached, so the answer is false rather than
            // a new controller being created.
            return false;
        }
        return interstitialController.isReady();
    }

    public void cacheInterstitial(String unitId) {
        try {
            if (interstitialController == null) {
                interstitialController = new InterstitialController();
                interstitialController.setListener(this);
            }
            interstitialController.cache();
        } catch (Exception ex) {
            Profiling.sendEvent("Error", "InterstitialManager", "cacheInterstitial", ex.getMessage());
            ex.printStackTrace();
        }
    }

    @Override
    public void hide(InterstitialController controller) {
        try {
            // The stored controller is detached and cleared, not the argument; if none is stored,
            // the exception is caught and reported like the others.
            interstitialController.setListener(null);
            interstitialController = null;
        } catch (Exception ex) {
            Profiling.sendEvent("Error", "InterstitialManager", "hide", ex.getMessage());
            ex.printStackTrace();
        }
    }
}
