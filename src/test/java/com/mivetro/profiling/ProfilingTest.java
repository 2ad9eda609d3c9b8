/*
 * Tests profiling against a Backoffice that receives the SDK's https event traffic, with a fresh
 * SdkHost for each test. Some tests go through Profiling or MiveTro and then read the decoded
 * events back. Others call the lower layers directly: HTTPRequest.sendGet, EventSender with a
 * capturing EventController, ConvertSavedEventForSend and ProfilingOrderId. The checks cover retry
 * after a failed post, parameter encoding, a session reported from stored start times, device info
 * sent at initialization, deduplicated user ids and an order id that persists and wraps.
 */
package com.mivetro.profiling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.mivetro.MiveTro;
import com.mivetro.SdkHost;
import com.mivetro.profiling.net.ProfilingOrderId;
import com.mivetro.profiling.net.ResponseListener;
import com.mivetro.profiling.utilities.ConvertSavedEventForSend;
import com.mivetro.profiling.utilities.FileSaverProfiling;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProfilingTest {

    private SdkHost host;
    private Backoffice backoffice;

    @Before
    public void start() throws Exception {
        host = new SdkHost();
        backoffice = new Backoffice();
    }

    @After
    public void stop() {
        host.server.stop();
        backoffice.stop();
    }

    private void appOpen() {
        // Sending is turned on before the app open, otherwise the event is not posted.
        Profiling.setSendProfilingEnabled(true);
        Profiling.appOpen(host.activity);
    }

    @Test
    public void appOpenIsPostedAndKeptForALaterTryWhenThePostFails() throws Exception {
        // Only the first post is answered with 500; the ones after it get 200.
        backoffice.codes.add(500);
        appOpen();
        // Two posts are the failed first try and the retry; after the client time is removed, both
        // must carry the same event.
        SdkHost.await("second post", () -> backoffice.requests.size() == 2);

        List<JSONObject> tries = backoffice.events();
        tries.get(0).remove("bo_ClientTime");
        tries.get(1).remove("bo_ClientTime");
        assertEquals(tries.get(0).toString(), tries.get(1).toString());
        JSONObject appOpen = backoffice.events("AppOpen").get(0);
        assertEquals("adsmobile-profiling", appOpen.getString("AppId"));
        // AppOpen is the first event after the reset, so it takes order id 1.
        assertEquals(1, appOpen.getInt("bo_OrderId"));
        assertEquals(35, appOpen.getInt("bo_PlatformId"));
        assertEquals(host.activity.getPackageName(), appOpen.getString("bo_BundleId"));
        // After the successful retry the saved event must be removed from the file.
        SdkHost.await("file emptied", () -> !new FileSaverProfiling(host.activity).hasSavedEvents());
    }

    @Test
    public void sendEventPostsItsParams() throws Exception {
        appOpen();
        CustomParams params = new CustomParams();
        params.putString("Name", "a \"b\" & c");
        params.putLong("Score", 7);
        // A null value leaves the parameter out, as the has check below confirms.
        params.putString("Nothing", null);
        Profiling.sendEvent("LevelUp", params);

        SdkHost.await("LevelUp", () -> !backoffice.events("LevelUp").isEmpty());
        JSONObject event = backoffice.events("LevelUp").get(0);
        assertEquals("a \"b\" & c", event.getString("Name"));
        assertEquals(7, event.getInt("Score"));
        // Order id 2, because AppOpen took 1.
        assertEquals(2, event.getInt("bo_OrderId"));
        assertFalse(event.has("Nothing"));
        assertTrue(event.has("bo_ClientTime"));
    }

    @Test
    public void aSessionLeftOpenIsReportedAtTheNextAppOpen() throws Exception {
        // A stored session with startTime 10 and lastRunningTime 70 must be reported as Start
        // equal to the stored startSystemTime and Duration 70 - 10 = 60.
        host.activity.getSharedPreferences("startTimesProfiling", Context.MODE_PRIVATE).edit()
                .putLong("startTime", 10).putLong("startSystemTime", 1700000000L).putLong("lastRunningTime", 70).commit();
        appOpen();

        SdkHost.await("SessionFinished", () -> !backoffice.events("SessionFinished").isEmpty());
        JSONObject session = backoffice.events("SessionFinished").get(0);
        assertEquals(1700000000L, session.getLong("Start"));
        assertEquals(60, session.getLong("Duration"));
    }

    @Test
    public void initializeSendsEveryDeviceInfoFieldAndTheReferrer() throws Exception {
        Settings.Secure.putString(host.activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        // The referrer broadcast is delivered by the idle before initialize, so the initialization
        // request can include it.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(host.activity.getPackageName()).putExtra("referrer", "utm_source=test"));
        SdkHost.idle();
        host.initialize("demo-app");
        host.awaitInitialized();

        // Reads the first getInitialization request the server logged; each of the sixteen listed
        // fields must be present in it.
        JSONObject deviceInfo = host.server.received("getInitialization").get(0).getJSONObject("deviceInfo");
        for (String field : new String[]{"platformId", "randomUID", "deviceId", "advertisingId", "limitAdTracking",
                "clientVersion", "sdkVersion", "deviceName", "osVersion", "dimensionX", "dimensionY", "ramSize", "gpuType",
                "language", "bundleId", "referrer"})
            assertTrue(field, deviceInfo.has(field));
        assertEquals("a1b2c3", deviceInfo.getString("deviceId"));
        assertEquals("utm_source=test", deviceInfo.getString("referrer"));
        assertEquals("1.0.0", deviceInfo.getString("clientVersion"));
    }

    @Test
    public void setAppUserIdLeadsToOneUpdateSettings() throws Exception {
        host.initialize("demo-app");
        host.awaitInitialized();
        MiveTro.setAppUserId("player-7");
        // The same id twice: the extra 2.5 second wait below shows that only the first one
        // produced an UpdateSettings event.
        MiveTro.setAppUserId("player-7");

        SdkHost.await("UpdateSettings", () -> !backoffice.events("UpdateSettings").isEmpty());
        Thread.sleep(2500);
        assertEquals(1, backoffice.events("UpdateSettings").size());
        assertEquals("player-7", backoffice.events("UpdateSettings").get(0).getString("bo_GameUserId"));
    }

    @Test
    public void theBackofficeGetCarriesTheClientTimeAndReportsTheAnswer() throws Exception {
        List<String> answers = new ArrayList<>();
        // Records each answer as "code body"; the list is checked right after the calls, so the
        // test expects each sendGet to have called its listener before it returns.
        ResponseListener listener = (body, code) -> answers.add(code + " " + body);
        String event = "p1name=bo_AppId&p1type=String&p1value=app-1&p2name=Level&p2type=Integer&p2value=3";
        long now = System.currentTimeMillis() / 1000;
        play.war.backoffice.net.HTTPRequest.sendGet(event, listener);
        // Queued after the first call, so only the second call gets 404, which the listener
        // receives with a null body.
        backoffice.codes.add(404);
        play.war.backoffice.net.HTTPRequest.sendGet(event, listener);
        play.war.backoffice.net.HTTPRequest.sendGet("", listener);

        // The empty event is answered with code -1 and a null body.
        assertEquals(Arrays.asList("200 {\"Status\":\"Accepted\"}", "404 null", "-1 null"), answers);
        String request = backoffice.requests.get(0);
        // sendGet appends bo_ClientTime as the third parameter, after the event's own two.
        assertTrue(request, request.startsWith("GET /HandleEvent.php?" + event + "&p3name=bo_ClientTime&p3type=Integer&p3value="));
        long clientTime = Long.parseLong(request.replaceAll(".*p3value=(\\d+).*", "$1"));
        // The client time is in seconds and must fall within five seconds after the moment the
        // test read the clock.
        assertTrue(clientTime >= now && clientTime <= now + 5);
    }

    @Test
    public void eventsAreSavedNumberedAndEncodedWithTheNextOrderId() throws Exception {
        // Loads the order id from preferences, which the fresh host has reset, so numbering starts
        // at 1.
        ProfilingOrderId.initialize(host.activity);
        final List<String> saved = new ArrayList<>();
        // Captures the encoded string instead of sending it.
        EventController controller = new EventController() {
            @Override
            public void sendEvent(String json) {
                saved.add(json);
            }
        };
        DeviceInfoHelper deviceInfo = new DeviceInfoHelper(host.activity, "app-1", null);
        EventSender sender = new EventSender(deviceInfo, controller);
        CustomParams params = new CustomParams();
        params.putString("Name", "a & b=c");
        params.putString("Nothing", null);
        params.putLong("Score", -7);
        sender.sendEvent("Level Up", params);
        assertTrue(deviceInfo.setGameUserId("u1"));
        // setGameUserId returns true only when the id changes.
        assertFalse(deviceInfo.setGameUserId("u1"));
        sender.sendUpdateSettings();

        String head = "p1name=bo_AppId&p1type=String&p1value=app-1&p2name=bo_EventName&p2type=String&p2value=";
        // bo_AppId, bo_EventName and bo_OrderId come first, then the custom params in the order
        // they were put, with the null one dropped; values are form-encoded, so a space becomes +,
        // & becomes %26 and = becomes %3D.
        assertEquals(head + "Level+Up&p3name=bo_OrderId&p3type=Integer&p3value=1"
                + "&p4name=Name&p4type=String&p4value=a+%26+b%3Dc&p5name=Score&p5type=Integer&p5value=-7", saved.get(0));
        assertEquals(head + "UpdateSettings&p3name=bo_OrderId&p3type=Integer&p3value=2"
                + "&p4name=bo_GameUserId&p4type=String&p4value=u1", saved.get(1));
    }

    @Test
    public void theConversionEscapesStringsAndNeedsTheAppIdAndEveryPart() throws Exception {
        ConvertSavedEventForSend good = new ConvertSavedEventForSend(
                "p1name=Say&p1type=String&p1value=%22hi%5C%22&p2name=bo_AppId&p2type=String&p2value=app-1");
        String[] form = good.getEvent().split("&");
        assertEquals("AppId=app-1", form[0]);
        String json = URLDecoder.decode(form[1].substring("Params=".length()), "UTF-8");
        assertEquals("\"hi\\\"", new JSONObject(json).getJSONArray("s").getJSONObject(0).getString("Say"));
        assertEquals("md5=" + com.mivetro.utilities.Hash.hashMD5(json), form[2]);

        // No bo_AppId part makes the conversion an error.
        assertTrue(new ConvertSavedEventForSend("p1name=Say&p1type=String&p1value=hi").isError());
        // A part without its type also makes it an error.
        assertTrue(new ConvertSavedEventForSend("p1name=bo_AppId&p1value=app-1").isError());
    }

    @Test
    public void theOrderIdGoesOnAcrossRestartsAndWrapsToZero() throws Exception {
        ProfilingOrderId.initialize(host.activity);
        assertEquals(1, ProfilingOrderId.nextOrder());
        Thread.sleep(200);
        assertEquals(2, ProfilingOrderId.nextOrder());
        Thread.sleep(200);
        // Initializing again reads the stored value, so counting goes on from 2 to 3.
        ProfilingOrderId.initialize(host.activity);
        assertEquals(3, ProfilingOrderId.nextOrder());
        Thread.sleep(200);

        // A stored Integer.MAX_VALUE makes the next order 0; plain int overflow would give
        // Integer.MIN_VALUE instead.
        host.activity.getSharedPreferences("profilingOrderId", Context.MODE_PRIVATE).edit()
                .putInt("profilingOrderId", Integer.MAX_VALUE).commit();
        ProfilingOrderId.initialize(host.activity);
        assertEquals(0, ProfilingOrderId.nextOrder());
    }
}
