package com.mivetro.interstitial;

import com.mivetro.video.postvideo.PostVideoActivity;
import com.mivetro.video.postvideo.PostVideoActivityListener;

/**
 * The post-video screen shown on its own: the ad image that opens the ad, and a close button.
 * Its taps, Back included, go to an InterstitialActivityListener.
 */
public class InterstitialActivity extends PostVideoActivity implements PostVideoActivityListener {

    private InterstitialActivityListener listener;

    public void setListener(InterstitialActivityListener listener) {
        this.listener = listener;
        setListener(this);
    }

    @Override
    public void tapCloseView() {
        if (listener != null)
            listener.tapClose();
    }

    @Override
    public void tapTargetView() {
        if (listener != null)
            listener.tapTarget();
    }
}
