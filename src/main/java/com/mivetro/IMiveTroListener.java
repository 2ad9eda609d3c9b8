package com.mivetro;

/**
 * A listener to receive callback methods,
 * notification about success or unsuccess showing ad.
 */
public interface IMiveTroListener {

    /**
     * Called when the banner request success.
     * @param banner The specified banner for the MiveTroListener interface.
     */
    void shouldRequestBanner(String banner);

    /**
     * Called when the banner request failed.
     * @param banner The specified banner for the MiveTroListener interface.
     * @param error  Detail error about reason why this called method.
     */
    void didFailToLoadBanner(String banner, Exception error);

    /**
     * Called when the banner will be displayed.
     * @param banner The specified banner for the MiveTroListener interface.
     */
    void shouldDisplayBanner(String banner);

    /**
     * Called when the banner was displayed.
     * @param banner The specified banner for the MiveTroListener interface.
     */
    void didDisplayBanner(String banner);

    /**
     * Called when the banner was closed.
     * @param banner The specified banner for the MiveTroListener interface.
     */
    void didCloseBanner(String banner);

    /**
     * Called when the banner was clicked.
     * @param banner The specified banner for the MiveTroListener interface.
     */
    void didClickBanner(String banner);

    /**
     * Called when the interstitial request success.
     * @param interstitial The specified interstitial for the MiveTroListener interface.
     */
    void shouldRequestInterstitial(String interstitial);

    /**
     * Called when the interstitial request failed.
     * @param interstitial The specified interstitial for the MiveTroListener interface.
     * @param error  Detail error about reason why this called method.
     */
    void didFailToLoadInterstitial(String interstitial, AdError error);

    /**
     * Called when the interstitial was cached.
     * @param interstitial The specified interstitial for the MiveTroListener interface.
     */
    void didCacheInterstitial(String interstitial);

    /**
     * Called when the interstitial will be displayed.
     * @param interstitial The specified interstitial for the MiveTroListener interface.
     */
    void shouldDisplayInterstitial(String interstitial);

    /**
     * Called when the interstitial was displayed.
     * @param interstitial The specified interstitial for the MiveTroListener interface.
     */
    void didDisplayInterstitial(String interstitial);

    /**
     * Called when the interstitial was closed.
     * @param interstitial The specified interstitial for the MiveTroListener interface.
     */
    void didCloseInterstitial(String interstitial);

    /**
     * Called when the interstitial was clicked.
     * @param interstitial The specified interstitial for the MiveTroListener interface.
     */
    void didClickInterstitial(String interstitial);

    /**
     * Called when the player request success.
     * @param player The specified player for the MiveTroListener interface.
     */
    void shouldRequestVideo(String player);

    /**
     * Called when the player request failed.
     * @param player The specified player for the MiveTroListener interface.
     * @param error  Detail error about reason why this called method.
     */
    void didFailToLoadVideo(String player, AdError error);

    /**
     * Called when the player was cached.
     * @param player The specified player for the MiveTroListener interface.
     */
    void didCacheVideo(String player);

    /**
     * Called when the player will be displayed.
     * @param player The specified player for the MiveTroListener interface.
     */
    void shouldDisplayVideo(String player);

    /**
     * Called when the player was displayed.
     * @param player The specified player for the MiveTroListener interface.
     */
    void didDisplayVideo(String player);

    /**
     * Called when the player will be dismissed.
     * @param player The specified player for the MiveTroListener interface.
     */
    void didDismissVideo(String player);

    /**
     * Called when the player was closed.
     * @param player The specified player for the MiveTroListener interface.
     */
    void didCloseVideo(String player);

    /**
     * Called when the player was clicked.
     * @param player The specified player for the MiveTroListener interface.
     */
    void didClickVideo(String player);

    /**
     * Called when the player was played.
     * @param player The specified player for the MiveTroListener interface.
     */
    void didSuccessPlayVideo(String player);
}
