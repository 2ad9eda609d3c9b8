/*
 * Fetches and caches the device's advertising id through AdvertisingIdClient in a lazily created
 * singleton. initialize stores the context and makes a first request. After a successful request,
 * getGaid returns the cached id; until then, each call retries with the stored context. Each
 * failure returns null, leaves receiveGAID unset so a later call retries, and stores a text
 * description in error.
 */
package com.mivetro.profiling.utilities;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

public class AdvertiseId {
    private String gaid, error;
    private boolean isLAT, receiveGAID;
    private Context context;

    private static AdvertiseId instance;

    public static void initialize(Context context) {
        getInstance().context = context;
        getInstance().requestGAID(context);
    }

    public static String getGaid() {
        // When limit ad tracking is on, a successful request never assigns gaid, so this returns
        // null from then on without retrying.
        return getInstance().receiveGAID ? getInstance().gaid : getInstance().requestGAID(getInstance().context);
    }

    /**
     * Holds the most recent failure text, and a later success doesn't clear it.
     */
    public static String getError() {
        return getInstance().error;
    }

    /**
     * Stays false until a request has succeeded.
     */
    public static boolean isLimitAdTracking() {
        return getInstance().isLAT;
    }

    private static AdvertiseId getInstance() {
        if (instance == null) {
            instance = new AdvertiseId();
        }
        return instance;
    }

    private String requestGAID(Context context) {
        try {
            // Blocks while it talks to Play services. A call from the main thread ends in the
            // IllegalStateException branch below.
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            isLAT = adInfo.isLimitAdTrackingEnabled();
            if (!isLAT) {
                gaid = adInfo.getId();
            }
            receiveGAID = true;
            return gaid;
        } catch (IOException e) {
            error = "signaling connection to Google Play Services failed = " + e;
            LogProfiling.log("[DeviceInfoHelper][getTotalRAM] Error = " + error);
        } catch (IllegalStateException illegalStateError) {
            error = "indicating this method was called on the main thread = " + illegalStateError;
            LogProfiling.log("[DeviceInfoHelper][getTotalRAM] Error = " + error);
        } catch (GooglePlayServicesNotAvailableException notAvailableError) {
            error = "indicating that Google Play is not installed on this device = " + notAvailableError;
            LogProfiling.log("[DeviceInfoHelper][getTotalRAM] Error = " + error);
        } catch (GooglePlayServicesRepairableException repairableException) {
            error = "indicating that there was a recoverable error connecting to Google Play Services = " + repairableException;
            LogProfiling.log("[DeviceInfoHelper][getTotalRAM] Error = " + error);
        } catch (Exception e) {
            error = "AdvertiseId = " + e;
            LogProfiling.log("[DeviceInfoHelper][getTotalRAM] Error = " + error);
        }

        return null;
    }
}
