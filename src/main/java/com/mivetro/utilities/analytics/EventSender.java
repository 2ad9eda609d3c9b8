/*
 * Builds purchase and watched-ad events as JSON and hands them to an EventController, which stores
 * them and sends them when it can. Each event is built on this class's own single-thread executor,
 * so calls return at once and events reach the controller in call order. Every event wraps an
 * inner object under one key, "eventPurchase" or "watchedAd". That inner object holds the app id,
 * random UID and app user id from Configuration. initialize should run before the first event, and
 * serverConnected then lets stored events go out.
 */
package com.mivetro.utilities.analytics;

import android.content.Context;

import com.mivetro.constants.AdType;
import com.mivetro.utilities.Configuration;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Singleton class to send purchases and watched ads
 */
public class EventSender {
    /**
     * Created lazily on the first getInstance call.
     */
    private static EventSender instance;

    public static EventSender getInstance() {
        if (instance == null)
            instance = new EventSender();
        return instance;
    }

    public EventSender() {
        controller = new EventController();
        service = Executors.newSingleThreadExecutor();
    }

    private EventController controller;
    private ExecutorService service;

    /**
     * @param context app context
     */
    public void initialize(Context context)
    {
        // Creates the controller's event file and send executor; the controller's sendEvent writes
        // through that file.
        controller.initialize(context);
    }

    /**
     * Sends purchase
     *
     * @param amount purchase amount
     * @param currency purchase currency
     * @param productId product id
     * @param transactionId transaction id, skipped when null or empty
     */
    public void sendPurchase(final double amount, final String currency, final String productId,
                             final String transactionId) {
        service.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // For example, amount 0.99, currency "USD" and productId "gems" become an
                    // eventPurchase object with appId, randomUID, appUserId and those three
                    // values. That object is the only key of the outer object.
                    JSONObject purchaseObject = new JSONObject();
                    JSONObject eventPurchaseObject = new JSONObject();
                    eventPurchaseObject.put("appId", Configuration.getInstance().getAppID());
                    eventPurchaseObject.put("randomUID", Configuration.getInstance().getRandomUID());
                    eventPurchaseObject.put("appUserId", Configuration.getInstance().getAppUserId());
                    eventPurchaseObject.put("amount", amount);
                    eventPurchaseObject.put("currency", currency);
                    eventPurchaseObject.put("productId", productId);
                    if (transactionId != null && !transactionId.isEmpty())
                        eventPurchaseObject.put("transactionId", transactionId);
                    purchaseObject.put("eventPurchase", eventPurchaseObject);
                    controller.sendEvent(purchaseObject.toString());
                } catch (Exception e) {
                    // JSONObject.put throws for a NaN or infinite amount, and the event is then
                    // dropped without being stored.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * sends watched ad
     *
     * @param placementID in which place we watched ad
     * @param adId  ad id
     * @param adType ad type
     */
    public void sendWatchedAd(final String placementID, final String adId, final AdType adType) {
        service.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject adObject = new JSONObject();
                    JSONObject eventObject = new JSONObject();
                    eventObject.put("appId", Configuration.getInstance().getAppID());
                    eventObject.put("randomUID", Configuration.getInstance().getRandomUID());
                    eventObject.put("appUserId", Configuration.getInstance().getAppUserId());
                    eventObject.put("placementId", placementID);
                    eventObject.put("adId", adId);
                    // The enum's ordinal is sent, so reordering the AdType constants changes the
                    // numbers the server receives. A null adType throws here and the event is
                    // dropped.
                    eventObject.put("adType", adType.ordinal());
                    adObject.put("watchedAd", eventObject);
                    controller.sendEvent(adObject.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }


    /**
     * Saved events are only sent after this method was called
     */
    public void serverConnected() {
        // Only sets the controller's flag and starts a send attempt; EventController has no method
        // that clears the flag again.
        controller.serverConnected();
    }
}
