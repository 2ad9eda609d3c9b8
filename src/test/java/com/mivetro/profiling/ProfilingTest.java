package com.mivetro.profiling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.mivetro.MiveTro;
import com.mivetro.SdkHost;
import com.mivetro.profiling.utilities.FileSaverProfiling;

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
        Profiling.setSendProfilingEnabled(true);
        Profiling.appOpen(host.activity);
    }

    @Test
    public void appOpenIsPostedAndKeptForALaterTryWhenThePostFails() throws Exception {
        backoffice.codes.add(500);
        appOpen();
        SdkHost.await("second post", () -> backoffice.requests.size() == 2);

        List<JSONObject> tries = backoffice.events();
        tries.get(0).remove("bo_ClientTime");
        tries.get(1).remove("bo_ClientTime");
        assertEquals(tries.get(0).toString(), tries.get(1).toString());
        JSONObject appOpen = backoffice.events("AppOpen").get(0);
        assertEquals("adsmobile-profiling", appOpen.getString("AppId"));
        assertEquals(1, appOpen.getInt("bo_OrderId"));
        assertEquals(35, appOpen.getInt("bo_PlatformId"));
        assertEquals(host.activity.getPackageName(), appOpen.getString("bo_BundleId"));
        SdkHost.await("file emptied", () -> !new FileSaverProfiling(host.activity).hasSavedEvents());
    }

    @Test
    public void sendEventPostsItsParams() throws Exception {
        appOpen();
        CustomParams params = new CustomParams();
        params.putString("Name", "a \"b\" & c");
        params.putLong("Score", 7);
        params.putString("Nothing", null);
        Profiling.sendEvent("LevelUp", params);

        SdkHost.await("LevelUp", () -> !backoffice.events("LevelUp").isEmpty());
        JSONObject event = backoffice.events("LevelUp").get(0);
        assertEquals("a \"b\" & c", event.getString("Name"));
        assertEquals(7, event.getInt("Score"));
        assertEquals(2, event.getInt("bo_OrderId"));
        assertFalse(event.has("Nothing"));
        assertTrue(event.has("bo_ClientTime"));
    }

    @Test
    public void aSessionLeftOpenIsReportedAtTheNextAppOpen() throws Exception {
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
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(host.activity.getPackageName()).putExtra("referrer", "utm_source=test"));
        SdkHost.idle();
        host.initialize("demo-app");
        host.awaitInitialized();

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
        MiveTro.setAppUserId("player-7");

        SdkHost.await("UpdateSettings", () -> !backoffice.events("UpdateSettings").isEmpty());
        Thread.sleep(2500);
        assertEquals(1, backoffice.events("UpdateSettings").size());
        assertEquals("player-7", backoffice.events("UpdateSettings").get(0).getString("bo_GameUserId"));
    }
}
