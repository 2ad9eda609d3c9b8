package com.mivetro.profiling;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.mivetro.profiling.utilities.AdvertiseId;
import com.mivetro.profiling.utilities.LogProfiling;

import java.util.Locale;

/**
 * Reads what the device and the app tell of themselves. Every value is read when asked for, so
 * none fails before initialize(); the advertising id may be null until then.
 */
public class DeviceInfoHelper {

    private Context context;
    private String appId;
    private String gameUserId;

    public DeviceInfoHelper(Context context, String appId, String gameUserId) {
        this.context = context;
        this.appId = appId;
        this.gameUserId = gameUserId;
    }

    /**
     * Blocks while the advertising id is fetched, so it runs on a worker thread.
     */
    public void initialize() {
        AdvertiseId.initialize(context);
    }

    public String appId() {
        return appId;
    }

    public String gameUserId() {
        return gameUserId;
    }

    /**
     * Returns true when the id differs from the one held before.
     */
    public boolean setGameUserId(String gameUserId) {
        boolean changed = gameUserId == null ? this.gameUserId != null : !gameUserId.equals(this.gameUserId);
        this.gameUserId = gameUserId;
        return changed;
    }

    public String clientPackageName() {
        return context.getPackageName();
    }

    /**
     * The Android API level of the device.
     */
    public int platformId() {
        return Build.VERSION.SDK_INT;
    }

    public String deviceId() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public String advertisingId() {
        return AdvertiseId.getGaid();
    }

    public boolean limitAdTracking() {
        return AdvertiseId.isLimitAdTracking();
    }

    public String clientVersion() {
        try {
            return context.getPackageManager().getPackageInfo(clientPackageName(), 0).versionName;
        } catch (Exception e) {
            LogProfiling.log("[DeviceInfoHelper][clientVersion] Error = " + e.getMessage());
            return null;
        }
    }

    public String deviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public String OSVersion() {
        return Build.VERSION.RELEASE;
    }

    public int dimensionX() {
        return displayMetrics().widthPixels;
    }

    public int dimensionY() {
        return displayMetrics().heightPixels;
    }

    /**
     * Total memory of the device in megabytes.
     */
    public long ramSize() {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager().getMemoryInfo(memoryInfo);
        return memoryInfo.totalMem / (1024 * 1024);
    }

    /**
     * The OpenGL ES version the device's GPU supports.
     */
    public String GPUType() {
        return "OpenGL ES " + activityManager().getDeviceConfigurationInfo().getGlEsVersion();
    }

    public String language() {
        return Locale.getDefault().getLanguage();
    }

    public String bundleId() {
        return clientPackageName();
    }

    public String referrer() {
        return ReferrerReceiver.getReferrer(context);
    }

    private DisplayMetrics displayMetrics() {
        return context.getResources().getDisplayMetrics();
    }

    private ActivityManager activityManager() {
        return (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    }
}
