package com.mivetro.interstitial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ImageButton;

import com.mivetro.MiveTro;
import com.mivetro.R;
import com.mivetro.SdkHost;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InterstitialTest {

    private SdkHost host;

    @After
    public void stopServer() {
        host.server.stop();
    }

    @Test
    public void cacheThenShowClickAndClose() throws Exception {
        host = new SdkHost();
        host.initialize("demo-app");
        host.awaitInitialized();

        MiveTro.cacheInterstitial("main");
        host.awaitCallback("didCacheInterstitial");
        assertTrue(MiveTro.isReadyInterstitial("main"));
        assertEquals(1, host.server.received("getInterstitial").size());

        MiveTro.showInterstitial("main");
        InterstitialActivity screen = host.open(InterstitialActivity.class);
        host.awaitCallback("didDisplayInterstitial");
        SdkHost.await("watchedAd", () -> host.server.received("watchedAd").size() == 1);

        screen.findViewById(R.id.imageButton).performClick();
        assertEquals("https://shop.example/offer/interstitial", host.awaitViewIntent());
        host.awaitCallback("didClickInterstitial");
        assertEquals(1, host.server.received("clickAd").size());

        screen.findViewById(R.id.closeButton).performClick();
        host.awaitCallback("didCloseInterstitial");
        assertTrue(screen.isFinishing());
        assertEquals(Arrays.asList("shouldRequestInterstitial", "didCacheInterstitial", "shouldDisplayInterstitial",
                "didDisplayInterstitial", "didClickInterstitial", "didCloseInterstitial"), host.callbacks);
        assertTrue(host.callbacksOnMainThread);

        MiveTro.showInterstitial("main");
        host.open(InterstitialActivity.class);
        assertEquals(2, host.server.received("getInterstitial").size());
    }
}
