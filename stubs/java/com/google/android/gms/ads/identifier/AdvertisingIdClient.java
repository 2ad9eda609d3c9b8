package com.google.android.gms.ads.identifier;

/*
 * Stand-in for the device's advertising service client, which is not available here. The device
 * it stands for has one advertising id, made at random the first time it is asked for, and ad
 * tracking not limited.
 */

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {

    private static Info deviceInfo;

    /**
     * Blocks in the real client, so it refuses the main thread as that one does.
     */
    public static synchronized Info getAdvertisingIdInfo(Context context)
            throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
        if (Looper.myLooper() == Looper.getMainLooper())
            throw new IllegalStateException("Calling this from your main thread can lead to deadlock");
        if (deviceInfo == null)
            deviceInfo = new Info(UUID.randomUUID().toString(), false);
        return deviceInfo;
    }

    public static class Info {
        private final String id;
        private final boolean limitAdTracking;

        public Info(String id, boolean limitAdTracking) {
            this.id = id;
            this.limitAdTracking = limitAdTracking;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTracking;
        }
    }
}
