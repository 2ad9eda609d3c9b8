/*
 * Drives the SDK's video ad flow under Robolectric: every test builds a fresh SdkHost, most
 * initialize it with an app id, and then they call MiveTro, a controller or the resource
 * singletons directly. They check the callbacks collected in host.callbacks, the requests and
 * Range headers the host's server recorded, and the files left in the cache folder. The cases are
 * caching and showing, no fill, the older VideoActivity screen, resumed and failed downloads,
 * eviction around a reservation, removal of retired files, and cancelling a running download.
 */
package com.mivetro.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.mivetro.MiveTro;
import com.mivetro.R;
import com.mivetro.SdkHost;
import com.mivetro.constants.Constants;
import com.mivetro.utilities.Configuration;
import com.mivetro.utilities.resources.CacheManager;
import com.mivetro.utilities.resources.FileSavedValidator;
import com.mivetro.utilities.resources.IDownloadListener;
import com.mivetro.utilities.resources.ReserveManager;
import com.mivetro.utilities.resources.ResourceManager;
import com.mivetro.video.playvideo.ExoVideoActivity;
import com.mivetro.video.playvideo.VideoActivity;
import com.mivetro.video.playvideo.VideoActivityListener;
import com.mivetro.video.playvideo.view.VideoView;
import com.mivetro.video.postvideo.PostVideoActivity;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {

    /**
     * Set at the start of every test; stopServer reads it afterwards, so it must be assigned
     * before anything can fail.
     */
    private SdkHost host;

    /**
     * JUnit runs this after each test whether it passed or failed, so one test's server never
     * outlives it.
     */
    @After
    public void stopServer() {
        host.server.stop();
    }

    @Test
    public void cacheThenShowPlayClickAndClose() throws Exception {
        host = new SdkHost();
        host.initialize("demo-app");
        // Every test that calls MiveTro waits here first, so requests go out only after
        // initialization has finished.
        host.awaitInitialized();

        MiveTro.cacheVideo("main");
        // Waiting for didCacheVideo before isReadyVideo means the check sees a finished download,
        // not one still running.
        host.awaitCallback("didCacheVideo");
        assertTrue(MiveTro.isReadyVideo("main"));

        MiveTro.showVideo("main");
        // The player engine on the classpath reports ready on an existing file and ended as soon
        // as play is set, so the display and success callbacks follow without real playback.
        ExoVideoActivity player = host.open(ExoVideoActivity.class);
        host.awaitCallback("didDisplayVideo");
        host.awaitCallback("didSuccessPlayVideo");
        // watchedAd goes out asynchronously, so this polls until the server holds exactly one
        // request with that key.
        SdkHost.await("watchedAd", () -> host.server.received("watchedAd").size() == 1);

        // Opening the post-video screen is what brings didDismissVideo, the end of the player
        // part.
        PostVideoActivity post = host.open(PostVideoActivity.class);
        host.awaitCallback("didDismissVideo");
        post.findViewById(R.id.imageButton).performClick();
        // The click must start a view intent for the video ad's URL from the server's answer
        // before didClickVideo is expected.
        assertEquals("https://shop.example/offer/video", host.awaitViewIntent());
        host.awaitCallback("didClickVideo");

        post.findViewById(R.id.closeButton).performClick();
        host.awaitCallback("didCloseVideo");
        // One close on the post screen finishes both screens, so the player left underneath does
        // not linger.
        assertTrue(player.isFinishing());
        assertTrue(post.isFinishing());
        // Checks the full order: each should... question comes before its request or display, and
        // each callback occurs once.
        assertEquals(Arrays.asList("shouldRequestVideo", "didCacheVideo", "shouldDisplayVideo", "didDisplayVideo",
                "didSuccessPlayVideo", "didDismissVideo", "didClickVideo", "didCloseVideo"), host.callbacks);
    }

    @Test
    public void aControllerClosedAfterItsShowCachesTheNextAdWithoutPlayingIt() throws Exception {
        host = new SdkHost();
        host.initialize("demo-app");
        host.awaitInitialized();
        VideoViewController controller = new VideoViewController();
        controller.cache();
        host.awaitCallback("didCacheVideo");
        controller.show();
        host.open(ExoVideoActivity.class);
        host.open(PostVideoActivity.class).findViewById(R.id.closeButton).performClick();
        host.awaitCallback("didCloseVideo");

        // Cleared so the list below holds only what the second cache produced.
        host.callbacks.clear();
        controller.cache();
        SdkHost.await("the next ad cached", () -> host.callbacks.contains("didCacheVideo"));
        assertTrue(controller.isReady());
        // No display callbacks here shows the second cache after a closed show only downloads.
        assertEquals(Arrays.asList("shouldRequestVideo", "didCacheVideo"), host.callbacks);
    }

    @Test
    public void anErrorCodeFailsTheLoad() throws Exception {
        host = new SdkHost();
        // The server has no video ad for this app id, so getVideo is answered with error 0,
        // reported as NoFill.
        host.initialize("no-ads-app");
        host.awaitInitialized();

        MiveTro.cacheVideo("main");
        host.awaitCallback("didFailToLoadVideo NoFill");
        assertFalse(MiveTro.isReadyVideo("main"));
    }

    @Test
    public void showBeforeCachedPlaysOncePrepared() throws Exception {
        host = new SdkHost();
        host.initialize("demo-app");
        host.awaitInitialized();

        MiveTro.showVideo("main");
        host.open(ExoVideoActivity.class);
        host.awaitCallback("didDismissVideo");
        // No didCacheVideo here: showing before caching requests the ad and plays it once
        // prepared.
        assertEquals(Arrays.asList("shouldRequestVideo", "shouldDisplayVideo", "didDisplayVideo", "didSuccessPlayVideo",
                "didDismissVideo"), host.callbacks);
    }

    @Test
    public void theOldVideoScreenReportsItsVideoView() throws Exception {
        host = new SdkHost();
        // Only ResourceManager is set up, since the screen just needs pathToFile to resolve its
        // FileName extra.
        ResourceManager.getInstance().initialize(host.activity);
        VideoActivity screen = Robolectric.buildActivity(VideoActivity.class,
                new Intent(host.activity, VideoActivity.class).putExtra(Constants.FileName, "video.mp4")).create().start().resume().get();
        List<String> heard = new ArrayList<>();
        screen.setListener(new VideoActivityListener() {
            public void finishedPlaying() { heard.add("finishedPlaying"); }
            public void tapCloseView() { heard.add("tapCloseView"); }
            public void errorPlayVideo() { heard.add("errorPlayVideo"); }
        });
        VideoView videoView = screen.findViewById(R.id.videoView);
        View closeButton = screen.findViewById(R.id.closeButton);
        ShadowVideoView shadow = shadowOf(videoView);
        assertEquals(ResourceManager.getInstance().pathToFile("video.mp4"), shadow.getVideoPath());
        // The close button stays hidden until the video is prepared.
        assertEquals(View.INVISIBLE, closeButton.getVisibility());

        shadow.getOnPreparedListener().onPrepared(null);
        // The button is shown by a step posted to the main looper; advancing its clock 5 seconds
        // runs it.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, closeButton.getVisibility());
        shadow.getOnCompletionListener().onCompletion(null);
        shadow.getOnErrorListener().onError(null, 1, 0);
        screen.onBackPressed();
        // Completion, error and back press each map to one listener call, heard in the order they
        // were made.
        assertEquals(Arrays.asList("finishedPlaying", "errorPlayVideo", "tapCloseView"), heard);
    }

    @Test
    public void aDownloadCutShortResumesWithRange() throws Exception {
        host = new SdkHost();
        host.initialize("demo-app");
        host.awaitInitialized();
        byte[] video = Files.readAllBytes(Paths.get("stubs/server/creatives/video.mp4"));
        File partial = new File(ResourceManager.getInstance().pathToFileFromURL(host.server.url() + "creatives/video.mp4"));
        // The first 1000 bytes at the URL's cache path look like a download cut short.
        Files.write(partial.toPath(), Arrays.copyOf(video, 1000));

        MiveTro.cacheVideo("main");
        host.awaitCallback("didCacheVideo");
        // Resuming asks for exactly the bytes past those 1000; the server answers 206 with the
        // rest.
        assertEquals(Arrays.asList("bytes=1000-"), host.server.ranges());
        // The appended rest must rebuild the whole file byte for byte.
        assertArrayEquals(video, Files.readAllBytes(partial.toPath()));
    }

    @Test
    public void aFailedWriteEndsTheDownloadWithOneError() throws Exception {
        host = new SdkHost();
        ResourceManager.getInstance().initialize(host.activity);
        FileSavedValidator.getInstance().initialize(host.activity);
        String url = host.server.url() + "creatives/video.mp4";
        // A folder where the file goes makes every write to it fail.
        File blocked = new File(ResourceManager.getInstance().pathToFileFromURL(url));
        // mkdirs creates both the blocked folder and a child, so the path is a non-empty folder.
        assertTrue(new File(blocked, "inside").mkdirs());
        List<String> heard = new ArrayList<>();
        ResourceManager.getInstance().loadUrl(url, new IDownloadListener() {
            public void startLoading(String fileURL) { }
            public void finishLoading(String fileURL) { heard.add("finished"); }
            public void errorLoadingResource(String fileURL) { heard.add("error"); }
            public void receiveData(int dataLength) { heard.add("data"); }
        });
        // One error and nothing else: no data and no finished once the write fails.
        assertEquals(Arrays.asList("error"), heard);
    }

    @Test
    public void pastTheMaximumTheOldestUnreservedFilesAreEvicted() throws Exception {
        host = new SdkHost();
        ResourceManager.getInstance().initialize(host.activity);
        FileSavedValidator.getInstance().initialize(host.activity);
        String[] names = {"reserved.png", "old.png", "new.png"};
        // Three 100-byte files, modified one second apart, so reserved.png is oldest, then
        // old.png, then new.png.
        for (int i = 0; i < names.length; i++) {
            File file = new File(ResourceManager.getInstance().pathToFile(names[i]));
            Files.write(file.toPath(), new byte[100]);
            file.setLastModified(1000000000000L + i * 1000);
            CacheManager.getInstance().updateInformationOfFile(names[i]);
        }
        ReserveManager.getInstance().reserve("reserved.png");

        // With these 300 bytes cached, asking for MaxCacheSize - 250 goes 50 bytes past the
        // maximum; one file must go, reserved.png is skipped, so old.png is evicted and new.png is
        // kept.
        CacheManager.getInstance().needSpace(Constants.MaxCacheSize - 300 + 50);
        assertTrue(ResourceManager.getInstance().existFileWithName("reserved.png"));
        assertFalse(ResourceManager.getInstance().existFileWithName("old.png"));
        assertTrue(ResourceManager.getInstance().existFileWithName("new.png"));
    }

    @Test
    public void removeFilesInTheInitializationAnswerDeletesThem() throws Exception {
        host = new SdkHost();
        ResourceManager.getInstance().initialize(host.activity);
        // Named as the SDK names that URL, so the removeFiles entry in the initialization answer
        // matches it.
        File retired = new File(ResourceManager.getInstance().pathToFile(ResourceManager.convertURLToFileName("/creatives/retired.png")));
        Files.write(retired.toPath(), new byte[10]);

        host.initialize("demo-app");
        host.awaitInitialized();
        assertFalse(retired.exists());
    }

    @Test
    public void cancellingTheRunningDownloadStopsItAndTheQueueGoesOn() throws Exception {
        host = new SdkHost();
        host.initialize("demo-app");
        host.awaitInitialized();
        HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        slow.createContext("/", exchange -> {
            // Declares 1,000,000 bytes but sends 1000 every 100 ms, 200,000 in about 20 seconds,
            // so the download is still running when cancelled.
            exchange.sendResponseHeaders(200, 1000000);
            try {
                for (int i = 0; i < 200; i++) {
                    exchange.getResponseBody().write(new byte[1000]);
                    exchange.getResponseBody().flush();
                    Thread.sleep(100);
                }
            } catch (Exception ignored) {
            }
            exchange.close();
        });
        slow.setExecutor(Executors.newCachedThreadPool());
        slow.start();
        // Synchronized because the listener runs on the download thread while the test thread
        // reads.
        final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
        IDownloadListener listener = new IDownloadListener() {
            public void startLoading(String fileURL) { }
            public void finishLoading(String fileURL) { heard.add("finished " + fileURL); }
            public void errorLoadingResource(String fileURL) { heard.add("error " + fileURL); }
            public void receiveData(int dataLength) { heard.add("data"); }
        };
        String slowName = "slow.mp4";
        // Run on its own thread because loadUrl returns only when the download ends.
        Thread download = new Thread(() -> ResourceManager.getInstance().loadUrl("http://127.0.0.1:" + slow.getAddress().getPort() + "/slow.mp4", slowName, listener));
        download.start();
        try {
            // Waiting for the first data makes the cancel hit a download in progress.
            SdkHost.await("first bytes", () -> heard.contains("data"));
            ResourceManager.getInstance().cancelLoading(slowName);
            download.join(5000);
            assertFalse(download.isAlive());
            // The cancelled thread must end within 5 seconds and leave no load info under its
            // name.
            assertNull(ResourceManager.getInstance().getLoadInfo(slowName));

            String close = ResourceManager.convertURLToFileName(Configuration.getInstance().getCloseButtonURL());
            ResourceManager.getInstance().loadUrl(Configuration.getInstance().getCloseButtonURL(), listener);
            // A later load still runs and finishes, and its report is the last one heard.
            assertEquals("finished " + close, heard.get(heard.size() - 1));
            // A cancelled download reports neither finished nor error.
            assertFalse(heard.contains("finished " + slowName) || heard.contains("error " + slowName));
        } finally {
            // In finally, so the slow server stops even when an assertion fails.
            slow.stop(0);
        }
    }
}
