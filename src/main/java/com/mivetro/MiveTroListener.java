/*
 * Implements every one of the interface's callbacks with an empty body, so a subclass compiles
 * with no overrides at all. It keeps no state and calls nothing itself; events reach it only when
 * it is installed through MiveTro.setListener on the shared invoker.
 */
package com.mivetro;

/**
 * Adapter with empty callbacks, so a subclass overrides only the events it needs and can be passed
 * to MiveTro.setListener.
 */
public abstract class MiveTroListener implements IMiveTroListener {

    /**
     * No setup is needed, so subclasses may define any constructor they like.
     */
    public MiveTroListener() {

    }

    @Override
    public void shouldRequestBanner(String unitId) {

    }

    /**
     * Banner failures carry a plain Exception, while interstitial and video failures carry
     * AdError; overrides must keep these parameter types to match the interface.
     */
    @Override
    public void didFailToLoadBanner(String unitId, Exception exception) {

    }

    @Override
    public void shouldDisplayBanner(String unitId) {

    }

    @Override
    public void didDisplayBanner(String unitId) {

    }

    @Override
    public void didCloseBanner(String unitId) {

    }

    @Override
    public void didClickBanner(String unitId) {

    }

    @Override
    public void shouldRequestInterstitial(String unitId) {

    }

    @Override
    public void didFailToLoadInterstitial(String unitId, AdError error) {

    }

    @Override
    public void didCacheInterstitial(String unitId) {

    }

    @Override
    public void shouldDisplayInterstitial(String unitId) {

    }

    @Override
    public void didDisplayInterstitial(String unitId) {

    }

    @Override
    public void didCloseInterstitial(String unitId) {

    }

    @Override
    public void didClickInterstitial(String unitId) {

    }

    @Override
    public void shouldRequestVideo(String unitId) {

    }

    @Override
    public void didFailToLoadVideo(String unitId, AdError error) {

    }

    @Override
    public void didCacheVideo(String unitId) {

    }

    @Override
    public void shouldDisplayVideo(String unitId) {

    }

    @Override
    public void didDisplayVideo(String unitId) {

    }

    /**
     * Separate from didCloseVideo, so a subclass that cares about both events has to override each
     * one.
     */
    @Override
    public void didDismissVideo(String unitId) {

    }

    @Override
    public void didCloseVideo(String unitId) {

    }

    @Override
    public void didClickVideo(String unitId) {

    }

    @Override
    public void didSuccessPlayVideo(String unitId) {

    }
}
