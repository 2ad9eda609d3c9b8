package com.mivetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MiveTroTest {

    private SdkHost host;

    @After
    public void stopServer() {
        host.server.stop();
    }

    @Test
    public void initializeSendsAppIdAndDeviceInfoAndStoresCloseButton() throws Exception {
        host = new SdkHost();
        host.initialize("demo-app");
        host.awaitInitialized();

        JSONObject request = host.server.received("getInitialization").get(0);
        assertEquals("demo-app", request.getString("appId"));
        JSONObject deviceInfo = request.getJSONObject("deviceInfo");
        assertEquals(Integer.valueOf(35), deviceInfo.get("platformId"));
        assertEquals(host.server.url() + "creatives/close.png",
                com.mivetro.utilities.Configuration.getInstance().getCloseButtonURL());
    }
}
