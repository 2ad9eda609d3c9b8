package com.mivetro.constants;

/**
 * SDK-wide constants.
 */
public class Constants {
    public static final int MinAndroidVersion = 16;
    public static final String SDKVersion = "1.0.0";
    /**
     * Milliseconds slept before a failed request is repeated.
     */
    public static final long DelayRepeatRequest = 5000;
    /**
     * Intent extra key carrying the local file an ad activity shows.
     */
    public static final String FileName = "fileName";
    /**
     * Service URL used until a serverURL setting is stored.
     */
    public static final String HostUrl = "https://ads.mivetro.example/api";
    public static final String CacheDirectory = "mivetro";
    public static final int MaxCacheSize = 100 * 1024 * 1024;
    public static final int DefaultVideoBufferSize = 512 * 1024;
    /**
     * Part of the video that must be downloaded before playback can start.
     */
    public static final double VideoBufferPercent = 0.2;
}
