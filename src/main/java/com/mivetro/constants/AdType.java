package com.mivetro.constants;

/**
 * Ad kinds, sent to the server as ordinals.
 */
public enum AdType {
    Interstitial,
    Video
}
