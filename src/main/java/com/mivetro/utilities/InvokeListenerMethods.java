/*
 * Relays ad events for banners, interstitials and videos to the app's listener on the main thread.
 * Each method first records its own name with Profiling, even when no listener is set. It then
 * posts a runnable that calls the matching listener method with the same arguments and prints,
 * rather than rethrows, any exception the app code throws. Posting defers delivery to a later
 * main-loop pass, even for calls made on the main thread. Events posted from one thread reach the
 * listener in the order they were sent.
 */
package com.mivetro.utilities;

import android.os.Handler;
import android.os.Looper;

import com.mivetro.AdError;
import com.mivetro.IMiveTroListener;
import com.mivetro.profiling.Profiling;

public class InvokeListenerMethods implements IMiveTroListener {
    /**
     * Null means events are only recorded with Profiling.
     */
    private IMiveTroListener listener;

    private Handler uiHandler = new Handler(Looper.getMainLooper());

    public IMiveTroListener getListener() {
        return listener;
    }

    /**
     * Runnables read the listener field when they run, so a listener set here also receives events
     * that were posted but have not run yet.
     */
    public void setListener(IMiveTroListener listener) {
        this.listener = listener;
    }

    @Override
    public void shouldRequestBanner(final String unitId) {
        // The event name is a string literal that matches the method name; renaming the method
        // does not update it.
        Profiling.sendInvokeDelegate("shouldRequestBanner");
        // The null check runs on the calling thread at call time; with no listener, nothing is
        // posted.
        if (listener != null)
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // unitId is declared final so the anonymous Runnable can capture it.
                        listener.shouldRequestBanner(unitId);
                    } catch (Exception exeption) {
                        // Exceptions from app code are only printed, not sent to Profiling, and
                        // they do not stop the main loop.
                        exeption.printStackTrace();
                    }
                }
            });
    }

    @Override
    public void didFailToLoadBanner(final String unitId, final Exception exception) {
        // Profiling sits outside the try, so an exception from it reaches the caller and no event
        // is posted.
        Profiling.sendInvokeDelegate("didFailToLoadBanner");
        if (listener != null)
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Forwards unitId and the Exception unchanged. Unlike the interstitial and
                        // video failure events, this one carries a plain Exception rather than an
                        // AdError.
                        listener.didFailToLoadBanner(unitId, exception);
                    } catch (Exception exeption) {
                        exeption.printStackTrace();
                    }
                }
            });
    }

    @Override
    public void shouldDisplayBanner(final String unitId) {
        // This method returns before the listener runs, so a caller cannot see the listener's
        // effects right after the call.
        Profiling.sendInvokeDelegate("shouldDisplayBanner");
        if (listener != null)
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        listener.shouldDisplayBanner(unitId);
                    } catch (Exception exeption) {
                        exeption.printStackTrace();
                    }
                }
            });
    }

    @Override
    public void didDisplayBanner(final String unitId) {
        Profiling.sendInvokeDelegate("didDisplayBanner");
        // Calls made from a background thread land on the main thread, so the listener can touch
        // views directly.
        if (listener != null)
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        listener.didDisplayBanner(unitId);
                    } catch (Exception exeption) {
                        exeption.printStackTrace();
                    }
                }
            });
    }

    @Override
    public void didCloseBanner(final String unitId) {
        Profiling.sendInvokeDelegate("didCloseBanner");
        if (listener != null)
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        listener.didCloseBanner(unitId);
                    } catch (Exception exeption) {
                        // The exception is swallowed after printing, so a close event never passes
                        // an error back to the caller.
                        exeption.printStackTrace();
                    }
                }
            });
    }

    @Override
    public void didClickBanner(final String unitId) {
        Profiling.sendInvokeDelegate("didClickBanner");
        if (listener != null)
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        listener.didClickBanner(unitId);
                    } catch (Exception exeption) {
                        exeption.printStackTrace();
                    }
                }
            });
    }

    @Override
    public void shouldRequestInterstitial(final String unitId) {
        // The interstitial group follows the same record, check and post sequence as the banner
        // group.
        Profiling.sendInvokeDelegate("shouldRequestInterstitial");
        if (listener != null)
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        listener.shouldRequestInterstitial(unitId);
                    } catch (Exception exeption) {
                        exeption.printStackTrace();
                    }
                }
            });
    }

    @Override
    public void didFailToLoadInterstitial(final String unitId, final AdError e) {
        Profiling.sendInvokeDelegate("didFailToLoadInterstitial");
        if (listener != null)
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The AdError reference is handed over later on the main thread, so the
                        // listener sees its state at run time, not at call time.
                        listener.didFailToLoadInterstitial(unitId, e);
                    } catch (Exception exeption) {
                        exeption.printStackTrace();
                    }
                }
            });
    }

    @Override
    public void didCacheInterstitial(final String unitId) {
        Profiling.sendInvokeDelegate("didCacheInterstitial");
        if (listener != null)
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A cache event is forwarded with only the unitId, like the display, close
                        // and click events.
                        listener.didCacheInterstitial(unitId);
                    } catch (Exception exeption) {
                        exeption.printStackTrace();
                    }
                }
            });
    }

    @Override
    public void shouldDisplayInterstitial(final String unitId) {
        Profiling.sendInvokeDelegate("shouldDisplayInterstitial");
        if (listener != null)
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        listener.shouldDisplayInterstitial(unitId);
                    } catch (Exception exeption) {
                        exeption.printStackTrace();
                    }
                }
            });
    }

    @Override
    public void didDisplayInterstitial(final String unitId) {
        Profiling.sendInvokeDelegate("didDisplayInterstitial");
        if (listener != null)
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        listener.didDisplayInterstitial(unitId);
                    } catch (Exception exeption) {
                        exeption.printStackTrace();
                    }
                }
            });
    }

    @Override
    public void didCloseInterstitial(final String unitId) {
        Profiling.sendInvokeDelegate("didCloseInterstitial");
        if (listener != null)
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        listener.didCloseInterstitial(unitId);
                    } catch (Exception exeption) {
                        exeption.printStackTrace();
                    }
                }
            });
    }

    @Override
    public void didClickInterstitial(final String unitId) {
        Profiling.sendInvokeDelegate("didClickInterstitial");
        if (listener != null)
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        listener.didClickInterstitial(unitId);
                    } catch (Exception exeption) {
                        exeption.printStackTrace();
                    }
                }
            });
    }

    @Override
    public void shouldRequestVideo(final String unitId) {
        // The video group adds dismiss and successful-play events to the set the banner and
        // interstitial groups share.
        Profiling.sendInvokeDelegate("shouldRequestVideo");
        if (listener != null)
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        listener.shouldRequestVideo(unitId);
                    } catch (Exception exeption) {
                        exeption.printStackTrace();
                    }
                }
            });
    }

    @Override
    public void didFailToLoadVideo(final String unitId, final AdError e) {
        Profiling.sendInvokeDelegate("didFailToLoadVideo");
        if (listener != null)
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Same AdError pass-through as the interstitial failure.
                        listener.didFailToLoadVideo(unitId, e);
                    } catch (Exception exeption) {
                        exeption.printStackTrace();
                    }
                }
            });
    }

    @Override
    public void didCacheVideo(final String unitId) {
        Profiling.sendInvokeDelegate("didCacheVideo");
        if (listener != null)
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        listener.didCacheVideo(unitId);
                    } catch (Exception exeption) {
                        exeption.printStackTrace();
                    }
                }
            });
    }

    @Override
    public void shouldDisplayVideo(final String unitId) {
        Profiling.sendInvokeDelegate("shouldDisplayVideo");
        if (listener != null)
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        listener.shouldDisplayVideo(unitId);
                    } catch (Exception exeption) {
                        exeption.printStackTrace();
                    }
                }
            });
    }

    @Override
    public void didDisplayVideo(final String unitId) {
        Profiling.sendInvokeDelegate("didDisplayVideo");
        if (listener != null)
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        listener.didDisplayVideo(unitId);
                    } catch (Exception exeption) {
                        exeption.printStackTrace();
                    }
                }
            });
    }

    @Override
    public void didDismissVideo(final String unitId) {
        // Dismiss and close are separate events, each recorded under its own name and sent to its
        // own listener method.
        Profiling.sendInvokeDelegate("didDismissVideo");
        if (listener != null)
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        listener.didDismissVideo(unitId);
                    } catch (Exception exeption) {
                        exeption.printStackTrace();
                    }
                }
            });
    }

    @Override
    public void didCloseVideo(final String unitId) {
        Profiling.sendInvokeDelegate("didCloseVideo");
        if (listener != null)
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        listener.didCloseVideo(unitId);
                    } catch (Exception exeption) {
                        exeption.printStackTrace();
                    }
                }
            });
    }

    @Override
    public void didClickVideo(final String unitId) {
        Profiling.sendInvokeDelegate("didClickVideo");
        if (listener != null)
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        listener.didClickVideo(unitId);
                    } catch (Exception exeption) {
                        exeption.printStackTrace();
                    }
                }
            });
    }

    @Override
    public void didSuccessPlayVideo(final String unitId) {
        Profiling.sendInvokeDelegate("didSuccessPlayVideo");
        if (listener != null)
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A successful play is forwarded with only the unitId; any reward or
                        // outcome data must come from elsewhere.
                        listener.didSuccessPlayVideo(unitId);
                    } catch (Exception exeption) {
                        exeption.printStackTrace();
                    }
                }
            });
    }
}
