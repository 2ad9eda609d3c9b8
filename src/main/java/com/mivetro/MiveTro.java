/*
 * Static entry point of the SDK, backed by a single lazily created instance whose background work
 * runs in order on one single-thread executor. initialize stores the context and app id and queues
 * setup of helper singletons, then a server request whose JSON answer may redirect to a new server
 * URL, carry a blocking error, or enable the interstitial and video managers. Ad calls made before
 * that answer are kept as at most one pending WaitInfo per ad kind and replayed under the instance
 * lock once it is initialized. Failed requests are retried after a fixed delay, or on the next
 * activity resume when no activity is running.
 */
package com.mivetro;

import android.content.Context;
import android.os.Build;

import com.mivetro.constants.Constants;
import com.mivetro.profiling.DeviceInfoHelper;
import com.mivetro.profiling.Profiling;
import com.mivetro.utilities.ActivityFactory;
import com.mivetro.utilities.ActivityResumeListener;
import com.mivetro.utilities.Configuration;
import com.mivetro.utilities.InvokeListenerMethods;
import com.mivetro.utilities.Log;
import com.mivetro.utilities.WaitInfo;
import com.mivetro.utilities.analytics.EventSender;
import com.mivetro.utilities.net.HTTPRequest;
import com.mivetro.utilities.net.ResponceEntity;
import com.mivetro.utilities.resources.CacheManager;
import com.mivetro.utilities.resources.FileSavedValidator;
import com.mivetro.utilities.resources.ReserveManager;
import com.mivetro.utilities.resources.ResourceManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Provides Functionality working with MiveTro service.
 */
public class MiveTro implements ActivityResumeListener {

    /**
     * Created by getInstance on first use and never replaced, so every static method works on the
     * same object.
     */
    private static MiveTro gMiveTro;
    /**
     * Set by initialize before any server work, so public calls pass this check while the request
     * is still pending and then depend on mInitialized.
     */
    private static boolean gInitialized;

    /**
     * One worker thread, so init, requests, retries, purchases and user id updates run one at a
     * time in submission order.
     */
    private ExecutorService mService;
    private Context mContext;
    private VideoManager mVideoManager;
    private InterstitialManager mInterstitialManager;
    /**
     * Holds only the latest pre-initialization interstitial call; a later cache or show replaces
     * an earlier one.
     */
    private WaitInfo mInterstitialWait;
    private WaitInfo mVideoWait;
    /**
     * Written inside synchronized(this) in parseInitialization and read under the same lock by the
     * cache and show methods, but read without it by the isReady methods.
     */
    private boolean mInitialized;
    /**
     * Last server answer being parsed; set to null when the answer redirects to a new server URL.
     */
    private JSONObject mInitializationJson;
    /**
     * A non-empty server error; once set, every public ad, purchase and user id call only logs it,
     * and no further request is made, since parseInitialization returns without retrying.
     */
    private String mError;


    /**
     * Guards against overlapping requests: set when a request starts and reset only by the retry
     * task, so after a successful answer any later request is cancelled.
     */
    private boolean mLoading;
    /**
     * Set when a retry found no running activity; resume() consumes it to start the postponed
     * retry.
     */
    private boolean mWaitResumeForRequest;


    /**
     * Created with the instance, so setListener works even before initialize.
     */
    private InvokeListenerMethods mInvoker;
    private String mAppID;

    /**
     * Initialize method for connection to MiveTro service.
     * Call this method before all rest methods.
     * Recommended to call this method in your Activity or Application onCreate event method.
     * @param context Android application context.
     * @param appId MiveTro application identifier.
     *
     */
    public static void initialize(Context context, String appId) {
        // Below Constants.MinAndroidVersion the call only logs, and gInitialized stays false, so
        // every later public call also stops at its own checks.
        if (Build.VERSION.SDK_INT < Constants.MinAndroidVersion) {
            Log.warning("[MiveTro][initialize] Warning: MiveTro doesn't support Android versions earlier than 16!");
        } else {
            // Set before the try block, so it stays true even if the setup below throws.
            gInitialized = true;
            try {

                Profiling.setSendProfilingEnabled(true);
                Profiling.appOpen(context);

                MiveTro obj = MiveTro.getInstance();
                obj.mContext = context;
                obj.mAppID = appId;

                // Only queues work on the executor; initialize returns before any server answer.
                // Calling it again queues init again, and that second request is cancelled while
                // mLoading is still true.
                obj.init();

            } catch (Exception ex) {
                Profiling.sendEvent("Error", "MiveTro", "initialize", ex.getMessage());
                ex.printStackTrace();
            }
        }
    }

    /**
     * Set listener to receive callback methods,
     * notification about success or unsuccess showing ad.
     * @param listener The implementation of IMiveTroListener interface or extends from MiveTroListener.
     */
    public static void setListener(IMiveTroListener listener) {
        MiveTro obj = MiveTro.getInstance();
        // Replaces the listener on the one shared invoker, whether or not initialize has run.
        obj.mInvoker.setListener(listener);
    }

    public static InvokeListenerMethods getInvoker() {
        MiveTro obj = MiveTro.getInstance();
        // The same invoker that setListener configures, so anything holding it fires callbacks on
        // the current listener.
        return obj.mInvoker;
    }

    /**
     * Requests new interstitial ad, asynchronously on unit.
     * @param unitId Unit ID associated with the interstitial ad generated by the MiveTro service.
     */
    public static void cacheInterstitial(String unitId) {
        if (Build.VERSION.SDK_INT < Constants.MinAndroidVersion) {
            Log.warning("[MiveTro][cacheInterstitial] Warning: MiveTro doesn't support Android versions earlier than 16!");
        } else {
            if (!gInitialized) {
                Log.warning("[MiveTro][cacheInterstitial] Error: MiveTro didn't initialized. \nPlease, Initialize MiveTro!");
            } else {
                MiveTro obj = MiveTro.getInstance();
                // Checks run in order: SDK version, initialize called, server error, then
                // initialization state.
                if (obj.mError != null) {
                    Log.warning("[MiveTro] Error! Description: " + obj.mError);
                } else {
                    // Same lock as the replay block in parseInitialization, so this call either
                    // reaches the manager or leaves a wait that the replay will see.
                    synchronized (obj) {
                        if (obj.mInitialized) {
                            obj.mInterstitialManager.cacheInterstitial(unitId);
                        } else {
                            // show=false marks a cache request; it is replayed later as
                            // cacheInterstitial.
                            obj.mInterstitialWait = new WaitInfo(unitId, false);
                        }
                    }
                }
            }
        }
    }

    /**
     * Check is ready interstitial for show.
     * @param unitId The specified interstitial's unit id for the MiveTroListener interface.
     * @return If the interstitial is ready, return true; otherwise, return false.
     */
    public static boolean isReadyInterstitial(String unitId) {
        if (Build.VERSION.SDK_INT < Constants.MinAndroidVersion) {
            Log.warning("[MiveTro][isReadyInterstitial] Warning: MiveTro doesn't support Android versions earlier than 16!");
        } else {
            if (!gInitialized) {
                Log.warning("[MiveTro][isReadyInterstitial] Error: MiveTro didn't initialized. \nPlease, Initialize MiveTro!");
            } else {
                MiveTro obj = MiveTro.getInstance();
                if (obj.mError != null) {
                    Log.warning("[MiveTro][isReadyInterstitial] Error! Description: " + obj.mError);
                } else {
                    // Before the server answer this is simply false; unlike cache and show,
                    // nothing is stored for replay.
                    if (obj.mInitialized) {
                        return obj.mInterstitialManager.isReadyInterstital(unitId);
                    }
                }
            }
        }
        return false;
    }

    /**
     * Present an interstitial ad for the given unit.
     * @param unitId Unit ID to be used with the interstitial ad. Information about this unit comes from the MiveTro service.
     */
    public static void showInterstitial(String unitId) {
        if (Build.VERSION.SDK_INT < Constants.MinAndroidVersion) {
            Log.warning("[MiveTro][showInterstitial] Warning: MiveTro doesn't support Android versions earlier than 16!");
        } else {
            if (!gInitialized) {
                Log.warning("[MiveTro][showInterstitial] Error: MiveTro didn't initialized. \nPlease, Initialize MiveTro!");
            } else {
                MiveTro obj = MiveTro.getInstance();
                if (obj.mError != null) {
                    Log.warning("[MiveTro] Error! Description: " + obj.mError);
                } else {
                    synchronized (obj) {
                        if (obj.mInitialized) {
                            MiveTro.getInstance().mInterstitialManager.showInterstitial(unitId);
                        } else {
                            // Overwrites any earlier pending interstitial call, including a cache
                            // request, with a show request.
                            obj.mInterstitialWait = new WaitInfo(unitId, true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Cache video ad for the given unit.
     * @param unitId Unit ID associated with the video ad generated by the MiveTro service.
     */
    public static void cacheVideo(String unitId) {
        if (Build.VERSION.SDK_INT < Constants.MinAndroidVersion) {
            Log.warning("[MiveTro][cacheVideo] Warning: MiveTro doesn't support Android versions earlier than 16!");
        } else {
            if (!gInitialized) {
                Log.warning("[MiveTro][cacheVideo] Error: MiveTro didn't initialized. \nPlease, Initialize MiveTro!");
            } else {
                MiveTro obj = MiveTro.getInstance();
                if (obj.mError != null) {
                    Log.warning("[MiveTro] Error! Description: " + obj.mError);
                } else {
                    synchronized (obj) {
                        if (obj.mInitialized) {
                            obj.mVideoManager.cacheVideo(unitId);
                        } else {
                            // Pending video call, replayed in parseInitialization before any
                            // pending interstitial.
                            obj.mVideoWait = new WaitInfo(unitId, false);
                        }
                    }
                }
            }
        }
    }

    /**
     * Checks is video ad cached for show.
     * @param unitId The specified player's unit id for the MiveTroListener interface.
     * @return If the player is ready, return true; otherwise, return false.
     */
    public static boolean isReadyVideo(String unitId) {
        if (Build.VERSION.SDK_INT < Constants.MinAndroidVersion) {
            Log.warning("[MiveTro][isReadyVideo] Warning: MiveTro doesn't support Android versions earlier than 16!");
        } else {
            if (!gInitialized) {
                Log.warning("[MiveTro][isReadyVideo] Error: MiveTro didn't initialized. \nPlease, Initialize MiveTro!");
            } else {
                MiveTro obj = MiveTro.getInstance();
                if (obj.mError != null) {
                    Log.warning("[MiveTro][isReadyVideo] Error! Description: " + obj.mError);
                } else {
                    if (obj.mInitialized) {
                        // Same lock-free check as isReadyInterstitial: false until the server
                        // answer has been parsed.
                        return MiveTro.getInstance().mVideoManager.isReady(unitId);
                    }
                }
            }
        }
        return false;
    }

    /**
     * Present a video ad for the given unit.
     * @param unitId Unit ID to be used with the video ad. Information about this unit comes from the MiveTro service.
     */
    public static void showVideo(String unitId) {
        if (Build.VERSION.SDK_INT < Constants.MinAndroidVersion) {
            Log.warning("[MiveTro][showVideo] Warning: MiveTro doesn't support Android versions earlier than 16!");
        } else {
            if (!gInitialized) {
                Log.warning("[MiveTro][showVideo] Error: MiveTro didn't initialized. \nPlease, Initialize MiveTro!");
            } else {
                MiveTro obj = MiveTro.getInstance();
                if (obj.mError != null) {
                    Log.warning("[MiveTro][showVideo] Error! Description: " + obj.mError);
                } else {
                    synchronized (obj) {
                        if (obj.mInitialized) {
                            MiveTro.getInstance().mVideoManager.showVideo(unitId);
                        } else {
                            // A pending video show takes priority in the replay and holds back a
                            // pending interstitial show.
                            obj.mVideoWait = new WaitInfo(unitId, true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Enables or disable logs.
     * @param value If use is true. Otherwise false.
     */
    public static void setLogEnable(boolean value) {
        // A plain static flag, effective at once and independent of initialize or the SDK version
        // check.
        Log.enableLogs = value;
    }

    /**
     * Report conversion in-app purchase.
     * @param amount Total purchase value
     * @param currency currency for total purchase amount value
     * @param productId Product ID
     */
    public static void purchase(final double amount, final String currency, final String productId) {
        // Same report with the transaction id passed as null.
        purchase(amount, currency, productId, null);
    }

    /**
     * Report conversion in-app purchase.
     * @param amount Total purchase value
     * @param currency currency for total purchase amount value
     * @param productId Product ID
     * @param transactionId Transaction ID
     */
    public static void purchase(final double amount, final String currency, final String productId, final String transactionId) {
        if (Build.VERSION.SDK_INT < Constants.MinAndroidVersion) {
            Log.warning("[MiveTro][purchase] Warning: MiveTro doesn't support Android versions earlier than 16!");
        } else {
            if (!gInitialized) {
                Log.warning("[MiveTro][purchase] Error: MiveTro didn't initialized. \nPlease, Initialize MiveTro!");
            } else {
                // Sent on the executor, so the call returns at once and the report runs after
                // tasks already queued there; mError is read when the task runs, not when purchase
                // is called.
                MiveTro.getInstance().mService.submit(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            MiveTro obj = MiveTro.getInstance();
                            if (obj.mError != null) {
                                Log.warning("[MiveTro][purchase] Error! Description: " + obj.mError);
                            } else {
                                EventSender.getInstance().sendPurchase(amount, currency, productId, transactionId);
                            }
                        } catch (Exception ex) {
                            // Failures are only printed; the caller gets no error and the purchase
                            // is not resent.
                            ex.printStackTrace();
                        }
                    }
                });
            }
        }
    }

    /**
     * If your app has its own login system that lets users access their account across
     * different devices or platform, and especially if interested in tracking users across
     * platform, we recommend reporting an ID string for each user that logs in and start
     * using the analytics.
     * @param appUserId The App User ID relative your Application.
     */
    public static void setAppUserId(final String appUserId) {
        if (Build.VERSION.SDK_INT < Constants.MinAndroidVersion) {
            Log.warning("[MiveTro][setAppUserId] Warning: MiveTro doesn't support Android versions earlier than 16!");
        } else {
            if (!gInitialized) {
                Log.warning("[MiveTro][setAppUserId] Error: MiveTro didn't initialized. \nPlease, Initialize MiveTro!");
            } else {
                // Stored in Configuration on the executor thread; later initialization requests
                // send it as appUserId in deviceInfo.
                MiveTro.getInstance().mService.submit(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            MiveTro obj = MiveTro.getInstance();
                            if (obj.mError != null) {
                                Log.warning("[MiveTro][setAppUserId] Error! Description: " + obj.mError);
                            } else {
                                Configuration.getInstance().setAppUserId(appUserId);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            }
        }
    }

    /* support metod */

    private static MiveTro getInstance() {
        // Not synchronized: the first caller creates the instance together with its invoker and
        // executor.
        if (gMiveTro == null) {
            gMiveTro = new MiveTro();
            gMiveTro.mInvoker = new InvokeListenerMethods();
            gMiveTro.mService = Executors.newSingleThreadExecutor();

            EventSender.getInstance();
        }
        return gMiveTro;
    }

    /**
     * Runs on the executor so setup and network work stay off the caller's thread.
     */
    private void init() {
        mService.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    EventSender.getInstance().initialize(mContext);
                    ActivityFactory.getInstance().initialize(mContext);
                    Configuration.getInstance().initialize(mContext);
                    // Done after Configuration.initialize, since requestInitialization reads the
                    // app id back from Configuration.
                    Configuration.getInstance().setAppId(mAppID);
                    ResourceManager.getInstance().initialize(mContext);
                    FileSavedValidator.getInstance().initialize(mContext);
                    ReserveManager.getInstance();
                    CacheManager.getInstance();

                    // Queues a separate task instead of sending now; if any step above throws,
                    // this is skipped, no request is made and pending calls stay stored.
                    requestInitialization();

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    private void requestInitialization() {
        try {
            mService.submit(new Runnable() {
                @Override
                public void run() {

                    // Any pending resume-triggered retry is superseded by this request.
                    mWaitResumeForRequest = false;
                    // Example: after a successful answer mLoading is still true, so a second
                    // initialize call ends here without sending.
                    if (mLoading) {
                        Log.log("[MiveTro][requestInitialization] Cancel, loading...");
                        return;
                    }

                    mLoading = true;

                    try {

                        // The request body has the form {"getInitialization": {"appId": ...,
                        // "deviceInfo": {...}}}.
                        JSONObject json = new JSONObject();
                        json.put("appId", Configuration.getInstance().getAppID());

                        DeviceInfoHelper deviceInfo = Profiling.getDeviceInfo();

                        JSONObject deviceInfoJson = new JSONObject();
                        deviceInfoJson.put("platformId", deviceInfo.platformId());
                        deviceInfoJson.put("randomUID", Configuration.getInstance().getRandomUID());
                        deviceInfoJson.put("deviceId", deviceInfo.deviceId());
                        deviceInfoJson.put("advertisingId", deviceInfo.advertisingId());
                        deviceInfoJson.put("limitAdTracking", deviceInfo.limitAdTracking());
                        deviceInfoJson.put("clientVersion", deviceInfo.clientVersion());
                        deviceInfoJson.put("sdkVersion", Constants.SDKVersion);
                        deviceInfoJson.put("deviceName", deviceInfo.deviceName());
                        deviceInfoJson.put("osVersion", deviceInfo.OSVersion());
                        deviceInfoJson.put("dimensionX", deviceInfo.dimensionX());
                        deviceInfoJson.put("dimensionY", deviceInfo.dimensionY());
                        deviceInfoJson.put("ramSize", deviceInfo.ramSize());
                        deviceInfoJson.put("gpuType", deviceInfo.GPUType());
                        deviceInfoJson.put("language", deviceInfo.language());
                        deviceInfoJson.put("bundleId", deviceInfo.bundleId());
                        deviceInfoJson.put("referrer", deviceInfo.referrer());
                        deviceInfoJson.put("appUserId", Configuration.getInstance().getAppUserId());

                        json.put("deviceInfo", deviceInfoJson);

                        Log.log("Referrer = " + deviceInfo.referrer());

                        JSONObject request = new JSONObject();
                        request.put("getInitialization", json);

                        ResponceEntity responce = HTTPRequest.sendRequest(request.toString());
                        // Only HTTP 200 with a body counts as an answer; any other code, a null
                        // body or an exception below leads to a delayed retry.
                        if (responce.code == 200 && responce.data != null) {
                            // Parsed on this same executor thread, inside this request task.
                            parseInitialization(responce.data);
                        } else {
                            Log.log("[MiveTro][requestInitialization] Error request initialization.");
                            repeatRequestAfterError();
                        }

                    } catch (Exception ex) {
                        Log.log("[MiveTro][requestInitialization] Error request initialization.");
                        repeatRequestAfterError();
                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void parseInitialization(JSONObject json) {
        mInitializationJson = json;
        try {



            if (mInitializationJson != null) {

                if (mInitializationJson.has("newURL")) {
                    String serverURL = mInitializationJson.getString("newURL");
                    // A URL equal to the configured one is ignored and parsing goes on, so a
                    // server that always sends newURL causes one redirect, not a loop.
                    if (!serverURL.equals(Configuration.getInstance().getServerURL())) {
                        mInitializationJson = null;
                        Configuration.getInstance().setServerURL(serverURL);
                        // The retry waits the usual delay and resets mLoading before asking the
                        // new server.
                        repeatRequestAfterError();
                        return;
                    }
                }

                if (mInitializationJson.has("error")) {
                    mError = mInitializationJson.getString("error");
                    // A non-empty error ends parsing for good: managers are not created and
                    // mInitialized stays false.
                    if (mError != null && mError.length() > 0) {
                        return;
                    }
                    // an empty error means no error
                    mError = null;
                }

                EventSender.getInstance().serverConnected();

                // Managers exist only after an error-free answer, which is why every public call
                // checks mInitialized before using them.
                mInterstitialManager = new InterstitialManager();
                mVideoManager = new VideoManager();

                if (mInitializationJson.has("removeFiles")) {
                    JSONArray removeArray = mInitializationJson.getJSONArray("removeFiles");
                    for (int i = 0; i < removeArray.length(); i++) {
                        String fileName = removeArray.getString(i);

                        // Each listed file is unreserved before removal.
                        ReserveManager.getInstance().unReserveAll(fileName);
                        ResourceManager.getInstance().removeFile(fileName);
                    }
                }

                if (mInitializationJson.has("closeButtonURL")) {
                    String url = mInitializationJson.getString("closeButtonURL");
                    Configuration.getInstance().setCloseButtonURL(url);
                }

                // Set together with the replay below, under the lock that the public calls take to
                // store a wait, so a call is either replayed or takes the initialized path.
                synchronized (this) {
                    // Set first, so the replayed static calls below pass their own mInitialized
                    // check and go straight to the managers; they take this same lock again, which
                    // Java allows for the holding thread.
                    mInitialized = true;

                    // Despite its name, this becomes true when a pending video show is replayed.
                    boolean showedInterstitial = false;
                    if (mVideoWait != null) {
                        if (mVideoWait.show) {
                            showedInterstitial = true;
                            showVideo(mVideoWait.unitId);
                        } else {
                            cacheVideo(mVideoWait.unitId);
                        }
                        mVideoWait = null;
                    }

                    if (mInterstitialWait != null) {
                        // A pending interstitial cache is always replayed and cleared, whatever
                        // happened to video.
                        if (!mInterstitialWait.show) {
                            cacheInterstitial(mInterstitialWait.unitId);
                            mInterstitialWait = null;
                        } else {
                            // Example: showVideo("v") then showInterstitial("i") before
                            // initialization shows only the video; the interstitial show stays in
                            // mInterstitialWait and is not replayed here.
                            if (!showedInterstitial) {
                                showInterstitial(mInterstitialWait.unitId);
                                mInterstitialWait = null;
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // An answer that can't be parsed is requested again, as a failed request is.
            ex.printStackTrace();
            repeatRequestAfterError();
        }
    }


    /**
     * Called from executor tasks; it only queues the retry, so the delay runs in a new task, not
     * in the caller.
     */
    private void repeatRequestAfterError() {
        try {
            mService.submit(new Runnable() {
                @Override
                public void run() {

                    try {
                        // Sleeping on the single worker also holds back every other queued task,
                        // such as purchase reports, for the whole delay.
                        Thread.sleep(Constants.DelayRepeatRequest);

                        // Cleared only here, so a new request can start only after a failure, a
                        // redirect or this delay.
                        mLoading = false;

                        if (!ActivityFactory.getInstance().isRunning()) {
                            mWaitResumeForRequest = true;
                            // With no activity running, the retry is postponed until resume()
                            // reports one.
                            ActivityFactory.getInstance().addResumeListener(gMiveTro);
                        } else {
                            // Queues a fresh request task, which first clears
                            // mWaitResumeForRequest.
                            requestInitialization();
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void resume() {
        // Unregisters first, so each registration yields at most one retry.
        ActivityFactory.getInstance().removeResumeListener(gMiveTro);
        if (mWaitResumeForRequest) {
            mWaitResumeForRequest = false;
            // Goes through the delay again instead of requesting at once.
            repeatRequestAfterError();
        }
    }

    /*end support metod*/
}
