package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.mivetro.R;
import com.mivetro.interstitial.InterstitialActivity;
import com.mivetro.video.playvideo.ExoVideoActivity;
import com.mivetro.video.postvideo.PostVideoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import adserver.AdServer;

/**
 * Runs ExampleActivity under Robolectric against the stand-in ad server, doing Android's part and
 * the user's: builds each screen the SDK starts, taps the ad, then its close button.
 * mvn -q test -Dtest=ExampleRun
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        AdServer server = new AdServer(0);
        RuntimeEnvironment.getApplication().getSharedPreferences("configuration", Context.MODE_PRIVATE).edit()
                .putString("serverURL", server.url()).commit();
        Robolectric.buildActivity(ExampleActivity.class).setup();

        Activity interstitial = open(InterstitialActivity.class);
        interstitial.findViewById(R.id.imageButton).performClick();
        ExampleActivity.print("opened " + started().getDataString());
        interstitial.findViewById(R.id.closeButton).performClick();

        open(ExoVideoActivity.class);
        Activity postVideo = open(PostVideoActivity.class);
        postVideo.findViewById(R.id.imageButton).performClick();
        ExampleActivity.print("opened " + started().getDataString());
        postVideo.findViewById(R.id.closeButton).performClick();
        waitMainLooper(1000);

        ExampleActivity.print("the server got " + server.received("eventPurchase").size() + " purchase, "
                + server.received("watchedAd").size() + " watched ads, " + server.received("clickAd").size() + " clicks");
        server.stop();
    }

    /**
     * Waits for the SDK to start an activity and returns its intent.
     */
    private static Intent started() throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            waitMainLooper(20);
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent != null)
                return intent;
        }
        throw new AssertionError("no activity started");
    }

    /**
     * Builds the SDK's next screen as Android would, up to resumed; it is not laid out, as
     * Robolectric's legacy graphics can't decode an ImageView's file URI.
     */
    private static Activity open(Class<? extends Activity> type) throws InterruptedException {
        Activity activity = Robolectric.buildActivity(type, started()).create().start().resume().get();
        waitMainLooper(0);
        return activity;
    }

    private static void waitMainLooper(long millis) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
