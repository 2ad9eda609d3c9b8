/*
 * Demonstrates the SDK's call order from a host Activity. onCreate registers one listener,
 * initializes with an app id, asks for a video and an interstitial for unit "main", and reports a
 * purchase. The listener chains the two ads: caching the interstitial shows it at once, and
 * closing it shows the video, so the video can only appear after the interstitial is dismissed.
 * Every callback only prints its name through print, which ExampleRun also uses for its own
 * output.
 */
package example;

import android.app.Activity;
import android.os.Bundle;

import com.mivetro.AdError;
import com.mivetro.MiveTro;
import com.mivetro.MiveTroListener;

/**
 * A host app's Activity using the SDK: caches an interstitial and a video ad, shows each once it is
 * ready (the video after the interstitial closes), reports a purchase, and prints every callback.
 */
public class ExampleActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The listener is registered before initialize and the cache calls, so it is already in
        // place when their callbacks arrive.
        MiveTro.setListener(new MiveTroListener() {
            @Override
            public void didCacheInterstitial(String unitId) {
                print("didCacheInterstitial");
                // Showing the ad from the cache callback puts it on screen as soon as it is ready,
                // with no polling of an isReady method.
                MiveTro.showInterstitial("main");
            }

            @Override
            public void didFailToLoadInterstitial(String unitId, AdError error) {
                print("didFailToLoadInterstitial " + error);
            }

            @Override
            public void didDisplayInterstitial(String unitId) {
                print("didDisplayInterstitial");
            }

            @Override
            public void didClickInterstitial(String unitId) {
                print("didClickInterstitial");
            }

            @Override
            public void didCloseInterstitial(String unitId) {
                // Printing readiness first shows whether cacheVideo had finished by the time the
                // interstitial closed; showVideo is called whatever that value is.
                print("didCloseInterstitial, ready video: " + MiveTro.isReadyVideo("main"));
                MiveTro.showVideo("main");
            }

            @Override
            public void didCacheVideo(String unitId) {
                print("didCacheVideo");
            }

            @Override
            public void didFailToLoadVideo(String unitId, AdError error) {
                print("didFailToLoadVideo " + error);
            }

            @Override
            public void didDisplayVideo(String unitId) {
                print("didDisplayVideo");
            }

            @Override
            public void didSuccessPlayVideo(String unitId) {
                print("didSuccessPlayVideo");
            }

            @Override
            public void didDismissVideo(String unitId) {
                print("didDismissVideo");
            }

            @Override
            public void didClickVideo(String unitId) {
                print("didClickVideo");
            }

            @Override
            public void didCloseVideo(String unitId) {
                print("didCloseVideo");
            }
        });
        MiveTro.initialize(this, "demo-app");
        // Both ads use unit id "main", the same id the show calls in the listener pass.
        MiveTro.cacheVideo("main");
        MiveTro.cacheInterstitial("main");
        // This is the four-argument form, whose last value is a transaction id; the tests show
        // that the three-argument form sends no transactionId.
        MiveTro.purchase(0.99, "USD", "gems", "order-1");
    }

    /**
     * The "[example]" prefix sets these lines apart from other test output. The method is static
     * so ExampleRun can call it too.
     */
    static void print(String line) {
        System.out.println("[example] " + line);
    }
}
