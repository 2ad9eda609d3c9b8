/*
 * Robolectric tests of the MiveTro facade against a local AdServer, driven through an SdkHost that
 * holds the server, a host activity and the recorded callbacks. Each test first creates its own
 * SdkHost, and the @After method stops that host's server. Asynchronous results are checked mostly
 * by polling with SdkHost.await, with a few short sleeps. Log lines are read from ShadowLog under
 * the tag "mivetro". The last tests exercise the event-file queue, EventController and
 * Configuration directly.
 */
package com.mivetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import com.mivetro.constants.Constants;
import com.mivetro.profiling.utilities.FileSaverProfiling;
import com.mivetro.utilities.Configuration;
import com.mivetro.utilities.analytics.EventController;
import com.mivetro.utilities.analytics.FileSaver;
import com.mivetro.utilities.net.ResponceEntity;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import adserver.AdServer;

@RunWith(RobolectricTestRunner.class)
public class MiveTroTest {

    private SdkHost host;

    /**
     * Only the host's server is stopped here; tests that start a second AdServer stop it in their
     * own finally block.
     */
    @After
    public void stopServer() {
        host.server.stop();
    }

    /**
     * Binding to port 0 lets the OS choose a free port, and closing the socket frees it again. A
     * test can then point the SDK at a port where nothing listens and later start a server there.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Filters by priority, for example Log.WARN or Log.INFO, among the messages logged under
     * "mivetro".
     */
    private static List<String> logs(int priority) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("mivetro"))
            if (item.type == priority)
                messages.add(item.msg);
        return messages;
    }

    @Test
    public void initializeSendsAppIdAndDeviceInfoAndStoresCloseButton() throws Exception {
        host = new SdkHost();
        host.initialize("demo-app");
        host.awaitInitialized();

        JSONObject request = host.server.received("getInitialization").get(0);
        assertEquals("demo-app", request.getString("appId"));
        assertEquals(Constants.SDKVersion, request.getJSONObject("deviceInfo").getString("sdkVersion"));
        assertEquals(host.server.url() + "creatives/close.png", Configuration.getInstance().getCloseButtonURL());
    }

    @Test
    public void aNewURLAnswerIsFollowed() throws Exception {
        host = new SdkHost();
        // Starting at url + "old" forces a second round: the test expects the SDK to end up on
        // host.server.url() after sending two initialization requests.
        host.setServerURL(host.server.url() + "old");
        host.initialize("demo-app");
        // The timeout allows one retry delay of 5000 ms plus 10000 ms of margin, 15000 ms in all.
        SdkHost.await("initialization at the new URL", () -> Boolean.TRUE.equals(SdkHost.sdkField("mInitialized")),
                Constants.DelayRepeatRequest + 10000);

        assertEquals(host.server.url(), Configuration.getInstance().getServerURL());
        assertEquals(2, host.server.received("getInitialization").size());
    }

    @Test
    public void anErrorAnswerLeavesEveryLaterCallOnlyLogging() throws Exception {
        host = new SdkHost();
        host.initialize("unknown-app");
        // mError is read by reflection through sdkField. Non-null means the error answer has been
        // stored.
        SdkHost.await("error", () -> SdkHost.sdkField("mError") != null);

        MiveTro.cacheInterstitial("main");
        MiveTro.showVideo("main");
        MiveTro.purchase(1.5, "USD", "gems");
        assertFalse(MiveTro.isReadyInterstitial("main"));
        // Four calls above and four warnings awaited, each expected to carry the unknown-app
        // message.
        SdkHost.await("purchase refused", () -> logs(Log.WARN).size() == 4);
        for (String warning : logs(Log.WARN))
            assertTrue(warning, warning.contains("Unknown application id: unknown-app"));
        // A single initialization request shows that the error answer is not retried.
        assertEquals(1, host.server.received("getInitialization").size());
        assertTrue(host.server.received("getInterstitial").isEmpty());
    }

    @Test
    public void aFailedInitializationIsRetriedAndCallsMadeMeanwhileAreReplayed() throws Exception {
        int port = freePort();
        host = new SdkHost();
        // This points at the port freePort found idle, so the first initialization gets no answer
        // and has to be retried.
        host.setServerURL("http://127.0.0.1:" + port + "/");
        // Logging must be on for the INFO line awaited below to be recorded; the log test shows
        // INFO lines are off by default.
        MiveTro.setLogEnable(true);
        host.initialize("demo-app");
        MiveTro.cacheInterstitial("main");
        MiveTro.cacheVideo("main");
        SdkHost.await("failed request", () -> logs(Log.INFO).contains("[MiveTro][requestInitialization] Error request initialization."));
        assertFalse(MiveTro.isReadyInterstitial("main"));

        // A server started later on the same port lets the retry succeed. The caches requested
        // while initialization was failing must then report didCache callbacks.
        AdServer late = new AdServer(port);
        try {
            SdkHost.await("replayed caches", () -> host.callbacks.contains("didCacheInterstitial")
                    && host.callbacks.contains("didCacheVideo"), Constants.DelayRepeatRequest + 15000);
            assertEquals(1, late.received("getInitialization").size());
        } finally {
            late.stop();
        }
    }

    @Test
    public void aMiveTroListenerSubclassGetsItsCallbacksOnTheMainThread() throws Exception {
        host = new SdkHost();
        final List<String> heard = new ArrayList<>();
        MiveTro.setListener(new MiveTroListener() {
            @Override
            public void didFailToLoadInterstitial(String unitId, AdError error) {
                // Records the thread check together with the error, so "true NoFill" asserts both
                // the main looper and the NoFill reason.
                heard.add((Looper.myLooper() == Looper.getMainLooper()) + " " + error);
            }
        });
        host.initialize("no-ads-app");
        host.awaitInitialized();
        // Called after awaitInitialized, so the failure comes from the ad request and not from
        // initialization.
        MiveTro.cacheInterstitial("main");

        SdkHost.await("didFailToLoadInterstitial", () -> !heard.isEmpty());
        assertEquals("true NoFill", heard.get(0));
    }

    @Test
    public void purchasesReachTheServerInOrder() throws Exception {
        host = new SdkHost();
        host.initialize("demo-app");
        MiveTro.purchase(0.99, "USD", "gems");
        MiveTro.purchase(4.99, "EUR", "coins", "tx-42");

        // received keeps arrival order, so index 0 must be the gems purchase and index 1 the tx-42
        // one.
        SdkHost.await("two purchases", () -> host.server.received("eventPurchase").size() == 2);
        JSONObject first = host.server.received("eventPurchase").get(0);
        JSONObject second = host.server.received("eventPurchase").get(1);
        assertEquals("gems", first.getString("productId"));
        assertFalse(first.has("transactionId"));
        assertEquals(4.99, second.getDouble("amount"), 0);
        assertEquals("EUR", second.getString("currency"));
        assertEquals("tx-42", second.getString("transactionId"));
        assertEquals(Configuration.getInstance().getRandomUID(), second.getString("randomUID"));
    }

    @Test
    public void aPurchaseMadeOfflineIsSentOnceTheServerAnswers() throws Exception {
        host = new SdkHost();
        host.initialize("demo-app");
        host.awaitInitialized();
        int port = Integer.parseInt(host.server.url().replaceAll(".*:(\\d+)/", "$1"));
        host.server.stop();
        MiveTro.purchase(2.5, "USD", "gems");
        // Gives the purchase time to be tried against the stopped server before a new one starts
        // on that port.
        Thread.sleep(500);

        AdServer late = new AdServer(port);
        try {
            SdkHost.await("purchase", () -> late.received("eventPurchase").size() == 1, 15000);
        } finally {
            late.stop();
        }
    }

    @Test
    public void setAppUserIdIsStoredAndSentWithLaterRequests() throws Exception {
        host = new SdkHost();
        host.initialize("demo-app");
        MiveTro.setAppUserId("player-7");
        MiveTro.purchase(0.99, "USD", "gems");

        SdkHost.await("purchase", () -> host.server.received("eventPurchase").size() == 1);
        assertEquals("player-7", Configuration.getInstance().getAppUserId());
        assertEquals("player-7", host.server.received("eventPurchase").get(0).getString("appUserId"));
    }

    @Test
    public void setLogEnableTurnsInfoLogsOnAndOff() throws Exception {
        host = new SdkHost();
        host.initialize("demo-app");
        host.awaitInitialized();
        MiveTro.purchase(0.99, "USD", "gems");
        SdkHost.await("purchase", () -> host.server.received("eventPurchase").size() == 1);
        // Checked after a purchase has round-tripped, to show that activity alone produces no INFO
        // lines while logging is off.
        assertTrue(logs(Log.INFO).isEmpty());

        MiveTro.setLogEnable(true);
        MiveTro.purchase(0.99, "USD", "gems");
        SdkHost.await("logged purchase", () -> logs(Log.INFO).stream().anyMatch(m -> m.startsWith("[FileSaver] save = ")));
    }

    @Test
    public void everyCallBeforeInitializeOnlyWarns() throws Exception {
        host = new SdkHost();
        MiveTro.cacheInterstitial("main");
        MiveTro.showInterstitial("main");
        MiveTro.cacheVideo("main");
        MiveTro.showVideo("main");
        MiveTro.purchase(1, "USD", "gems");
        MiveTro.setAppUserId("player-7");
        assertFalse(MiveTro.isReadyInterstitial("main"));
        assertFalse(MiveTro.isReadyVideo("main"));

        // Eight calls, so eight warnings: six actions plus the two isReady queries.
        assertEquals(8, logs(Log.WARN).size());
        for (String warning : logs(Log.WARN))
            assertTrue(warning, warning.contains("MiveTro didn't initialized"));
        // Gives any stray background request time to reach the server before the check that none
        // came.
        Thread.sleep(300);
        assertTrue(host.server.received("getInitialization").isEmpty());
    }

    @Test
    public void bothEventFilesQueueEventsInOrderAcrossRestarts() throws Exception {
        host = new SdkHost();
        // The same scenario runs for both file kinds through constructor references.
        List<Function<Context, FileSaver>> files = Arrays.asList(FileSaver::new, FileSaverProfiling::new);
        for (Function<Context, FileSaver> file : files) {
            FileSaver saver = file.apply(host.activity);
            // The empty event sits between others, and the reads below expect "b" right after "a",
            // so an empty save never comes back as an event.
            for (String event : new String[]{"{\"a\":1}", "", "{\"b\":2}", "{\"c\":3}"})
                saver.save(event);
            assertEquals("{\"a\":1}", saver.getFirstEvent());
            saver.removeFirstLine();

            // A second saver on the same context reads the same file, which stands for an app
            // restart.
            FileSaver restarted = file.apply(host.activity);
            assertEquals("{\"b\":2}", restarted.getFirstEvent());
            restarted.removeFirstLine();
            assertEquals("{\"c\":3}", restarted.getFirstEvent());
            restarted.removeFirstLine();
            assertFalse(restarted.hasSavedEvents());
            // After the queue has been emptied, saving and reading must still work.
            restarted.save("{\"d\":4}");
            assertEquals("{\"d\":4}", restarted.getFirstEvent());
        }
    }

    @Test
    public void anEventQueueThatReadsNothingStillSendsLaterEvents() throws Exception {
        host = new SdkHost();
        AtomicInteger reads = new AtomicInteger();
        List<String> sent = Collections.synchronizedList(new ArrayList<String>());
        // The anonymous subclass records each event in place of the network and answers 200, so
        // the test checks only the queueing.
        EventController controller = new EventController() {
            @Override
            protected FileSaver createSaver(Context context) {
                return new FileSaver(context) {
                    @Override
                    public String getFirstEvent() {
                        // The second read, the send task's, finds the line gone.
                        return reads.incrementAndGet() == 2 ? null : super.getFirstEvent();
                    }
                };
            }

            @Override
            protected ResponceEntity send(String event) {
                sent.add(event);
                ResponceEntity result = new ResponceEntity();
                result.code = 200;
                return result;
            }
        };
        // The event is only queued until serverConnected lets sending begin.
        controller.initialize(host.activity);
        controller.sendEvent("{\"a\":1}");
        controller.serverConnected();
        // hasThread is private to the base controller, so it is read by reflection. The await ends
        // when the empty read has happened and no send thread remains.
        Field hasThread = EventController.class.getDeclaredField("hasThread");
        hasThread.setAccessible(true);
        SdkHost.await("the empty read", () -> {
            try {
                return reads.get() >= 2 && !hasThread.getBoolean(controller);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });

        // A later event must start sending again. The empty read removed nothing, so "a" still
        // goes first, then "b".
        controller.sendEvent("{\"b\":2}");
        SdkHost.await("both events", () -> sent.size() == 2);
        assertEquals(Arrays.asList("{\"a\":1}", "{\"b\":2}"), sent);
    }

    @Test
    public void configurationKeepsItsRandomUIDAndFallsBackToTheHostURL() throws Exception {
        host = new SdkHost();
        Configuration configuration = Configuration.getInstance();
        configuration.initialize(host.activity);
        String uid = configuration.getRandomUID();
        // Digits, a dash, then 36 hex-and-dash characters, the text length of a UUID.
        assertTrue(uid, uid.matches("\\d+-[0-9a-f-]{36}"));
        assertEquals(uid, configuration.getRandomUID());
        assertEquals(host.server.url(), configuration.getServerURL());

        // With serverURL cleared, getServerURL falls back to Constants.HostUrl.
        host.setServerURL(null);
        assertEquals(Constants.HostUrl, configuration.getServerURL());
    }
}
