/*
 * Drives the interstitial flow through SdkHost against its local ad server and checks the listener
 * callbacks, the server's request log and the activities the SDK starts. Each test builds its own
 * host as its first step, because the @After method stops whichever host is current. The tests
 * cover the full path of cache, show, click and close, showing before anything is cached, an error
 * answer with no retry, retries after a failed download or a missing image, and ArrayLoaderHelper
 * reporting the names of the files it loaded.
 */
package com.mivetro.interstitial;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mivetro.MiveTro;
import com.mivetro.R;
import com.mivetro.SdkHost;
import com.mivetro.constants.Constants;
import com.mivetro.utilities.resources.ArrayLoaderHelper;
import com.mivetro.utilities.resources.DownloadFileInfo;
import com.mivetro.utilities.resources.FileSavedValidator;
import com.mivetro.utilities.resources.IArrayLoaderHelperListener;
import com.mivetro.utilities.resources.ResourceManager;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InterstitialTest {

    private SdkHost host;

    @After
    public void stopServer() {
        // Only the last host's server is stopped here, so a test that makes several hosts stops
        // the earlier servers itself.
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
        // The server's log must show exactly one interstitial request once the ad is cached.
        assertEquals(1, host.server.received("getInterstitial").size());

        MiveTro.showInterstitial("main");
        // open waits for the SDK's startActivity intent and then builds the activity from it; the
        // FileName extra is the local path of the cached creative, checked byte for byte against
        // the served file.
        InterstitialActivity screen = host.open(InterstitialActivity.class);
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/creatives/ad.png")),
                Files.readAllBytes(Paths.get(screen.getIntent().getStringExtra(Constants.FileName))));
        host.awaitCallback("didDisplayInterstitial");
        // The watched report reaches the server asynchronously, so it is awaited rather than
        // asserted.
        SdkHost.await("watchedAd", () -> host.server.received("watchedAd").size() == 1);

        screen.findViewById(R.id.imageButton).performClick();
        // Clicking the image must start an ACTION_VIEW intent for the ad's target URL.
        assertEquals("https://shop.example/offer/interstitial", host.awaitViewIntent());
        host.awaitCallback("didClickInterstitial");
        assertEquals(1, host.server.received("clickAd").size());

        screen.findViewById(R.id.closeButton).performClick();
        host.awaitCallback("didCloseInterstitial");
        assertTrue(screen.isFinishing());
        // The list must hold exactly these six names in this order, so no failure or duplicate
        // callback may come in between.
        assertEquals(Arrays.asList("shouldRequestInterstitial", "didCacheInterstitial", "shouldDisplayInterstitial",
                "didDisplayInterstitial", "didClickInterstitial", "didCloseInterstitial"), host.callbacks);
        assertTrue(host.callbacksOnMainThread);

        // After the close, a second show must cost a second interstitial request, so the ad that
        // was shown is not reused.
        MiveTro.showInterstitial("main");
        host.open(InterstitialActivity.class);
        assertEquals(2, host.server.received("getInterstitial").size());
    }

    @Test
    public void showBeforeCachedShowsOnceCached() throws Exception {
        host = new SdkHost();
        host.initialize("demo-app");
        host.awaitInitialized();

        // Nothing is cached yet, so the SDK has to request and cache the ad before it displays, as
        // the callback order below shows.
        MiveTro.showInterstitial("main");
        host.open(InterstitialActivity.class);
        host.awaitCallback("didDisplayInterstitial");
        assertEquals(Arrays.asList("shouldRequestInterstitial", "didCacheInterstitial", "shouldDisplayInterstitial",
                "didDisplayInterstitial"), host.callbacks);
    }

    @Test
    public void anErrorCodeFailsTheLoadWithoutRetry() throws Exception {
        host = new SdkHost();
        host.initialize("no-ads-app");
        host.awaitInitialized();

        MiveTro.cacheInterstitial("main");
        // For this app id the load fails, and the listener gets didFailToLoadInterstitial with
        // NoFill as its error.
        host.awaitCallback("didFailToLoadInterstitial NoFill");
        // Sleeping one second past the repeat delay gives a retry time to show up, so the single
        // request proves there was none.
        Thread.sleep(Constants.DelayRepeatRequest + 1000);
        assertEquals(1, host.server.received("getInterstitial").size());
        assertFalse(MiveTro.isReadyInterstitial("main"));
    }

    @Test
    public void aFailedDownloadOrAnAdWithoutImageIsRequestedAgainAfterTheDelay() throws Exception {
        // Each app id gets a fresh host, and the previous host's server is stopped first, since
        // @After stops only the last one.
        for (String app : new String[]{"broken-image-app", "no-image-app"}) {
            if (host != null)
                host.server.stop();
            host = new SdkHost();
            host.initialize(app);
            host.awaitInitialized();

            long start = System.currentTimeMillis();
            MiveTro.cacheInterstitial("main");
            // The timeout is the repeat delay plus ten seconds, and the assert after it checks
            // that the second request did not arrive before the delay.
            SdkHost.await(app + " second request", () -> host.server.received("getInterstitial").size() == 2,
                    Constants.DelayRepeatRequest + 10000);
            assertTrue(System.currentTimeMillis() - start >= Constants.DelayRepeatRequest);
            assertFalse(host.callbacks.contains("didCacheInterstitial"));
        }
    }

    @Test
    public void theLoaderHelperReportsEveryFileItLoaded() throws Exception {
        host = new SdkHost();
        // Only the resource manager and the saved-file validator are set up, without initializing
        // the SDK.
        ResourceManager.getInstance().initialize(host.activity);
        FileSavedValidator.getInstance().initialize(host.activity);
        List<String> loaded = new ArrayList<>();
        ArrayLoaderHelper helper = new ArrayLoaderHelper();
        helper.setListener(new IArrayLoaderHelperListener() {
            public void finishLoadingResources(ArrayList<DownloadFileInfo> infos) {
                for (DownloadFileInfo info : infos)
                    loaded.add(info.fileName);
            }

            public void errorLoadingResourcesByHelper() {
                loaded.add("error");
            }
        });
        // The query's dot and slash are not the file's extension.
        String image = host.server.url() + "creatives/ad.png?from=cdn.example/ads";
        String close = host.server.url() + "creatives/close.png";
        helper.addNewForLoad(image, false);
        helper.addNewForLoad(close, false);
        // The assertions follow startLoad with no await, so the test expects both loads and the
        // listener call to be finished when it returns.
        helper.startLoad();

        // Names arrive in the order the URLs were added, and there is no "error" entry.
        assertEquals(Arrays.asList(ResourceManager.convertURLToFileName(image), ResourceManager.convertURLToFileName(close)), loaded);
        assertTrue(loaded.get(0).endsWith(".png"));
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/creatives/ad.png")),
                Files.readAllBytes(Paths.get(ResourceManager.getInstance().pathToFileFromURL(image))));
        // A URL without an extension must still give a name with no slash in it, so the name is a
        // single path component.
        assertFalse(ResourceManager.convertURLToFileName("http://127.0.0.1:8080/creatives/ad").contains("/"));
    }
}
