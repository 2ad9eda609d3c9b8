package com.mivetro.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mivetro.MiveTro;
import com.mivetro.R;
import com.mivetro.SdkHost;
import com.mivetro.video.playvideo.ExoVideoActivity;
import com.mivetro.video.postvideo.PostVideoActivity;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {

    private SdkHost host;

    @After
    public void stopServer() {
        host.server.stop();
    }

    @Test
    public void cacheThenShowPlayClickAndClose() throws Exception {
        host = new SdkHost();
        host.initialize("demo-app");
        host.awaitInitialized();

        MiveTro.cacheVideo("main");
        host.awaitCallback("didCacheVideo");
        assertTrue(MiveTro.isReadyVideo("main"));

        MiveTro.showVideo("main");
        ExoVideoActivity player = host.open(ExoVideoActivity.class);
        host.awaitCallback("didDisplayVideo");
        host.awaitCallback("didSuccessPlayVideo");
        SdkHost.await("watchedAd", () -> host.server.received("watchedAd").size() == 1);

        PostVideoActivity post = host.open(PostVideoActivity.class);
        host.awaitCallback("didDismissVideo");
        post.findViewById(R.id.imageButton).performClick();
        assertEquals("https://shop.example/offer/video", host.awaitViewIntent());
        host.awaitCallback("didClickVideo");

        post.findViewById(R.id.closeButton).performClick();
        host.awaitCallback("didCloseVideo");
        assertTrue(player.isFinishing());
        assertTrue(post.isFinishing());
        assertEquals(Arrays.asList("shouldRequestVideo", "didCacheVideo", "shouldDisplayVideo", "didDisplayVideo",
                "didSuccessPlayVideo", "didDismissVideo", "didClickVideo", "didCloseVideo"), host.callbacks);
    }
}
