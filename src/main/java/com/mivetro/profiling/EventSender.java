/*
 * Builds profiling events and flattens each into the numbered name/type/value string that
 * EventController queues. sendEvent is the common path: it puts the application id, the event name
 * and the next ProfilingOrderId first, appends the caller's params, encodes every non-null param,
 * and hands the joined string to the controller. sendAppOpen and sendUpdateSettings only gather
 * DeviceInfoHelper values into CustomParams and pass them to sendEvent.
 */
package com.mivetro.profiling;

import com.mivetro.profiling.net.ProfilingOrderId;

import java.net.URLEncoder;
import java.util.Map;

/**
 * Turns profiling events into their saved form,
 * "p1name=..&p1type=..&p1value=..&p2name=..", with URL-encoded names and values, and hands them
 * to the EventController.
 */
public class EventSender {

    private DeviceInfoHelper deviceInfo;
    private EventController controller;

    public EventSender(DeviceInfoHelper deviceInfo, EventController controller) {
        this.deviceInfo = deviceInfo;
        this.controller = controller;
    }

    /**
     * Every event carries the application id, its name and the next order id before its own
     * params. Params with a null value are left out.
     */
    public void sendEvent(String eventName, CustomParams customParams) {
        CustomParams params = new CustomParams();
        params.putString("bo_AppId", deviceInfo.appId());
        params.putString("bo_EventName", eventName);
        params.putLong("bo_OrderId", ProfilingOrderId.nextOrder());
        // A caller key equal to one of the bo_ keys replaces that value but keeps its first
        // position, because LinkedHashMap keeps the original insertion order when a key is put
        // again.
        if (customParams != null)
            params.values.putAll(customParams.values);

        // Any exception while the string is built or handed over drops this one event after its
        // stack trace is printed. The caller is not told.
        try {
            StringBuilder saved = new StringBuilder();
            // number counts only params that are written, so a skipped null leaves no gap: for A,
            // null B and C, C becomes p2.
            int number = 0;
            for (Map.Entry<String, Object> param : params.values.entrySet()) {
                if (param.getValue() == null)
                    continue;
                number++;
                if (number > 1)
                    saved.append('&');
                saved.append('p').append(number).append("name=").append(URLEncoder.encode(param.getKey(), "UTF-8"));
                // Every non-String value is typed "Integer"; here those are only the longs that
                // putLong stores.
                saved.append("&p").append(number).append("type=").append(param.getValue() instanceof String ? "String" : "Integer");
                saved.append("&p").append(number).append("value=").append(URLEncoder.encode(param.getValue().toString(), "UTF-8"));
            }
            controller.sendEvent(saved.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendAppOpen() {
        CustomParams params = new CustomParams();
        params.putLong("bo_PlatformId", deviceInfo.platformId());
        params.putString("bo_DeviceId", deviceInfo.deviceId());
        params.putString("bo_AdvertisingId", deviceInfo.advertisingId());
        // The flag is sent as 1 or 0 so that it travels as an Integer-typed param.
        params.putLong("bo_LimitAdTracking", deviceInfo.limitAdTracking() ? 1 : 0);
        params.putString("bo_ClientVersion", deviceInfo.clientVersion());
        params.putString("bo_DeviceName", deviceInfo.deviceName());
        params.putString("bo_OSVersion", deviceInfo.OSVersion());
        params.putLong("bo_DimensionX", deviceInfo.dimensionX());
        params.putLong("bo_DimensionY", deviceInfo.dimensionY());
        params.putLong("bo_RAMSize", deviceInfo.ramSize());
        params.putString("bo_GPUType", deviceInfo.GPUType());
        params.putString("bo_Language", deviceInfo.language());
        params.putString("bo_BundleId", deviceInfo.bundleId());
        // Any of these values that is null, such as a missing referrer, is left out by sendEvent,
        // not sent empty.
        params.putString("bo_Referrer", deviceInfo.referrer());
        params.putString("bo_GameUserId", deviceInfo.gameUserId());
        sendEvent("AppOpen", params);
    }

    public void sendUpdateSettings() {
        CustomParams params = new CustomParams();
        params.putString("bo_GameUserId", deviceInfo.gameUserId());
        sendEvent("UpdateSettings", params);
    }
}
