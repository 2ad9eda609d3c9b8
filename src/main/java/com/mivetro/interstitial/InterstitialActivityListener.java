package com.mivetro.interstitial;

/**
 * Taps on the interstitial screen.
 */
public interface InterstitialActivityListener {
    void tapClose();
    void tapTarget();
}
