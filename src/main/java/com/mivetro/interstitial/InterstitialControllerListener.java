/*
 * Callback through which InterstitialController reports its interstitial was closed.
 */
package com.mivetro.interstitial;

public interface InterstitialControllerListener {
    void hide(InterstitialController controller);
}
