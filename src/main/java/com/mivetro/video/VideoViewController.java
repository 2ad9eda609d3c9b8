/*
 * Drives one video ad from request to close. cache() or show() queue requestAd on a single-thread
 * executor. The ad JSON it fetches leads to a download of the post-video image and the close
 * button, then video preparation in PlayerController. Player callbacks mark the ad ready, report
 * caching and, when a show is pending, post playback to the main thread; after playback or close,
 * a post-video screen appears and hiding it releases the ad's reserved files. Volatile flags are
 * shared between the executor thread, the main thread and the callbacks. Most failures go through
 * repeatRequestAfterError, which retries after a delay and waits for an activity resume when the
 * app is not running.
 */
package com.mivetro.video;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.mivetro.AdError;
import com.mivetro.MiveTro;
import com.mivetro.constants.AdType;
import com.mivetro.constants.Constants;
import com.mivetro.profiling.Profiling;
import com.mivetro.utilities.ActivityFactory;
import com.mivetro.utilities.ActivityResumeListener;
import com.mivetro.utilities.Configuration;
import com.mivetro.utilities.Log;
import com.mivetro.utilities.analytics.EventSender;
import com.mivetro.utilities.net.HTTPRequest;
import com.mivetro.utilities.net.ResponceEntity;
import com.mivetro.utilities.resources.ArrayLoaderHelper;
import com.mivetro.utilities.resources.DownloadFileInfo;
import com.mivetro.utilities.resources.IArrayLoaderHelperListener;
import com.mivetro.utilities.resources.ReserveManager;
import com.mivetro.utilities.resources.ResourceManager;
import com.mivetro.video.playvideo.PlayerController;
import com.mivetro.video.playvideo.PlayerControllerListener;
import com.mivetro.video.postvideo.PostVideoController;
import com.mivetro.video.postvideo.PostVideoControllerListener;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Receives callbacks from the resource loader, the player, the post-video screen and activity
 * resume, so every stage of the ad flow re-enters through this one object.
 */
public class VideoViewController implements IArrayLoaderHelperListener, PlayerControllerListener, PostVideoControllerListener, ActivityResumeListener {
    private PlayerController playerController = new PlayerController();
    private PostVideoController postVideoController;
    /**
     * A single thread runs requests, delayed retries and click requests one after another, so at
     * most one of them is in progress at a time.
     */
    private ExecutorService service = Executors.newSingleThreadExecutor();
    /**
     * Player and post-video views are touched only through this main-looper handler.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Kept so anonymous Runnables can pass the controller as a listener, since inside them this
     * refers to the Runnable.
     */
    private VideoViewController instance = this;
    /**
     * The last ad response; later callbacks read its URLs and ids, and each loadAdResource
     * replaces it.
     */
    private JSONObject jsonAd;

    /**
     * File names currently reserved for the ad; null when nothing is held.
     */
    private ArrayList<String> reservedNames;
    private ArrayLoaderHelper loaderHelper;
    /**
     * Volatile because executor and main-thread code both write them; hasWaitedProcess marks a
     * queued task not yet started, showAfterCached a show waiting for readiness,
     * waitResumeForRequest a retry waiting for resume, tapAd a click request in flight, tapClose a
     * closed post-video screen.
     */
    private volatile boolean invokedCache, hasWaitedProcess, loading, ready, showing, showAfterCached, waitResumeForRequest, tapAd, tapClose;

    /**
     * Told via hide when the ad window is hidden; may be null.
     */
    public VideoViewControllerListener listener;

    /**
     * Starts a request only when nothing is ready, loading, showing or queued; every other case
     * just logs.
     */
    public void cache() {
        if (ready)
            Log.log("[VideoViewController][cache] Warning: Invoke cache, when video is ready.");
        else if (loading)
            Log.log("[VideoViewController][cache] Warning: Invoke cache twice, video now loading...");
        else if (showing)
            Log.log("[VideoViewController][cache] Warning: Invoke cache, during video showing.");
        else if (hasWaitedProcess)
            Log.log("[VideoViewController][cache] Warning: Has waiting process.");
        else {
            // Set before submitting so a second call made before the task starts is rejected; the
            // task clears it before requesting.
            hasWaitedProcess = true;
            service.submit(new Runnable() { @Override public void run() { hasWaitedProcess = false; requestAd(); } });
        }
    }

    /**
     * Records the wish to show, then either lets the current load finish, starts a request, or
     * plays a ready ad at once.
     */
    public void show() {
        if (showing)
            Log.log("[VideoViewController][show] Warning: Invoke cache, during video showing.");
        else {
            // Set even when a task is already queued, so that queued request plays as soon as
            // playerControllerPrepared finds everything ready.
            showAfterCached = true;
            // The load in progress will see showAfterCached and show when prepared.
            if (loading)
                return;
            else if (hasWaitedProcess)
                Log.log("[VideoViewController][show] Warning: Has waiting process.");
            else if (!ready) {
                hasWaitedProcess = true;
                service.submit(new Runnable() { @Override public void run() { hasWaitedProcess = false; requestAd(); } });
            } else
                showReadyVideo();
        }
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Runs on the executor thread and blocks on the HTTP call.
     */
    private void requestAd() {
        try {
            // A request is happening now, so a pending resume no longer needs to trigger one.
            waitResumeForRequest = false;
            if (loading) {
                Log.log("[VideoViewController][requestAd] Cancel, loading...");
                return;
            }
            // Guards against a second requestAd reaching this point while one is in progress.
            loading = true;
            // Each new ad reports its own didCacheVideo.
            invokedCache = false;
            MiveTro.getInvoker().shouldRequestVideo("");
            Log.log("[VideoViewController][requestAd] Request Video Ad");
            JSONObject json = new JSONObject();
            json.put("appId", Configuration.getInstance().getAppID());
            json.put("randomUID", Configuration.getInstance().getRandomUID());
            json.put("placementId", "");
            json.put("orientation", Configuration.getInstance().getCurrentOrientation());
            json.put("isMobileNetwork", Configuration.getInstance().isMobileNetwork());
            JSONObject jsonVideo = new JSONObject();
            // The body sent is {"getVideo": {appId, randomUID, placementId, orientation,
            // isMobileNetwork}}.
            jsonVideo.put("getVideo", json);
            ResponceEntity responce = HTTPRequest.sendRequest(jsonVideo.toString());
            // Only HTTP 200 with a data body proceeds; a null response or any other code schedules
            // a retry.
            if (responce != null && responce.code == 200 && responce.data != null) {
                loadAdResource(responce.data);
            } else {
                Log.log("[VideoViewController][requestAd] Error request video ad.");
                repeatRequestAfterError();
            }
        } catch(Exception e) {
            Profiling.sendEvent("Error", "VideoViewController", "requestAd", e.getMessage());
            Log.log("[VideoViewController][requestAd] Error! " + e.getMessage());
            repeatRequestAfterError();
        }
    }

    /**
     * Stores the ad, then reserves its files and downloads the post-video image and close button;
     * finishLoadingResources continues with the video.
     */
    private void loadAdResource(JSONObject jsonAd) {
        try {
            if (jsonAd == null) {
                Profiling.sendEvent("Info", "VideoViewController", "loadAdResource", "Error! Json Ad can't equals nil.");
                Log.log("[VideoViewController][loadAdResource] Error! Json Ad can't equals nil.");
                repeatRequestAfterError();
                return;
            }
            this.jsonAd = jsonAd;
            // A server error resets all state and reports failure without a retry.
            if (jsonAd.has("error")) {
                loading = false;
                ready = false;
                showing = false;
                showAfterCached = false;
                int errorCode = jsonAd.getInt("error");
                // The error number indexes AdError in declaration order, so 0 maps to its first
                // constant.
                AdError e = AdError.values()[errorCode];
                MiveTro.getInvoker().didFailToLoadVideo("", e);
                return;
            }
            // Files are reserved before any download starts.
            reserveAllResources(jsonAd);

            loaderHelper = new ArrayLoaderHelper();
            loaderHelper.setListener(this);
            // A missing imageURL throws here, and the catch schedules a retry.
            String postImageURL = jsonAd.getString("imageURL");
            loaderHelper.addNewForLoad(postImageURL, false);
            String closeURL = Configuration.getInstance().getCloseButtonURL();
            loaderHelper.addNewForLoad(closeURL, false);
            loaderHelper.startLoad();
        }  catch (Exception e) {
            Profiling.sendEvent("Error", "VideoViewController", "loadAdResource", e.getMessage());
            Log.log("[VideoViewController][loadAdResource] Error loading = " + e.getMessage());
            repeatRequestAfterError();
        }
    }

    /**
     * Called once the image and close button are loaded; the player then answers with
     * playerControllerPrepared or errorPlayingVideo.
     */
    private void loadVideoFile(JSONObject jsonAd) {
        try {
            String videoURL = jsonAd.getString("videoURL");
            if (videoURL == null) {
                repeatRequestAfterError();
                return;
            }
            // The same URL-to-name conversion is used for reservation and isDownloadedFile, so all
            // three refer to one file.
            String fileName = ResourceManager.convertURLToFileName(videoURL);
            playerController.setListener(this);
            playerController.prepareFromURL(videoURL, fileName);
        }  catch (Exception e) {
            Profiling.sendEvent("Error", "VideoViewController", "loadVideoFile", e.getMessage());
            Log.log("[VideoViewController][loadVideoFile] Error load video file = " + e.getMessage());
            repeatRequestAfterError();
        }
    }

    /**
     * True only when both videoURL and imageURL are present; null input gives false.
     */
    private boolean isValid(JSONObject jsonAd) {
        if (jsonAd == null)
            return false;

        try {
            if (!jsonAd.has("videoURL") || !jsonAd.has("imageURL"))
                return false;
            return true;
        } catch(Exception e) {
            Profiling.sendEvent("Error", "VideoViewController", "isValid", e.getMessage());
        }
        return false;
    }

    /**
     * Releases the previous ad's reservations, then collects names for the image, close button and
     * video; a missing image or video key is logged and skipped, so the list holds one to three
     * names.
     */
    private void reserveAllResources(JSONObject jsonAd) {
        if (reservedNames != null)
            unreserveAllResources();
        reservedNames = new ArrayList<>();
        try {
            String postImageURL = jsonAd.getString("imageURL");
            reservedNames.add(ResourceManager.convertURLToFileName(postImageURL));
        } catch(Exception e) {
            Profiling.sendEvent("Error", "VideoViewController", "reserveAllResources", e.getMessage());
            Log.log("[VideoViewController][reserveAllResources] Hasn't post image");
        }
        String closeURL = Configuration.getInstance().getCloseButtonURL();
        reservedNames.add(ResourceManager.convertURLToFileName(closeURL));
        try {
            String videoURL = jsonAd.getString("videoURL");
            reservedNames.add(ResourceManager.convertURLToFileName(videoURL));
        } catch(Exception e) {
            Profiling.sendEvent("Error", "VideoViewController", "reserveAllResources", "Hasn't video. Message = " + e.getMessage());
            Log.log("[VideoViewController][reserveAllResources] Hasn't video");
        }
        for (int i = 0; i < reservedNames.size(); i++) {
            String name = reservedNames.get(i);
            // Null or empty names are never reserved.
            if (name != null && !name.isEmpty())
                ReserveManager.getInstance().reserve(name);
        }
    }

    /**
     * Expects reservedNames to be non-null; each name is unreserved and unlinked, then the list is
     * dropped so reserveAllResources knows nothing is held.
     */
    private void unreserveAllResources() {
        for (int i = 0; i < reservedNames.size(); i++) {
            String name = reservedNames.get(i);
            if (name == null || name.isEmpty())
                continue;
            ReserveManager.getInstance().unReserve(name);
            ResourceManager.getInstance().removeLink(name);
        }
        reservedNames = null;
    }

    private void showWindow() {
        // With no running activity nothing is posted, so ready and showAfterCached stay as they
        // are.
        if (!ActivityFactory.getInstance().isRunning()) {
            Log.log("[VideoViewController][showWindow] App don't running");
            return;
        }
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                playerController.play();
                // The ad is consumed here: ready becomes false, so the next show requests a new
                // ad.
                showing = true;
                showAfterCached = false;
                ready = false;
            };
        });
    }

    private void hideWindow() {
        // Cleared on the caller's thread, while the views close later on the main thread.
        showing = false;
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    playerController.closeView();
                    // An exception from either close is caught and reported, so listener.hide
                    // below still runs.
                    postVideoController.closeView();
                } catch(Exception e) {
                    Profiling.sendEvent("Error", "VideoViewController", "hideWindow", e.getMessage());
                    e.printStackTrace();
                }
            };
        });

        if (listener != null) {
            // Runs before the posted close, so the listener hears of the hide before the views are
            // gone.
            listener.hide(this);
        }
    }

    private void showPostVideoView() {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // A new post-video screen is built from the current jsonAd each time the video
                // ends or is closed.
                postVideoController = new PostVideoController(jsonAd);
                postVideoController.setListener(instance);
                postVideoController.show();
                MiveTro.getInvoker().didDismissVideo("");
            };
        });
    }

    /**
     * True only when the loader exists, its files are loaded and the player is prepared; as a side
     * effect it clears loading.
     */
    private boolean isReadyAllResources() {
        if (loaderHelper == null || !loaderHelper.isLoaded() || !playerController.isPrepared())
            return false;

        loading = false;
        return true;
    }

    private void repeatRequestAfterError() {
        // A failure during playback drops the pending show; a failure while loading keeps it, so
        // the retried ad still shows when ready.
        if (showing)
            showAfterCached = false;

        loading = false;
        ready = false;
        showing = false;

        // Marked queued during the delay so cache or show cannot add a duplicate request.
        hasWaitedProcess = true;
        service.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // The sleep holds the single executor thread, so queued click requests wait
                    // out the delay too.
                    Thread.sleep(Constants.DelayRepeatRequest);
                    hasWaitedProcess = false;
                    // While the app is in the background the retry waits; resume() then starts a
                    // new delayed retry.
                    if (!ActivityFactory.getInstance().isRunning()) {
                        waitResumeForRequest = true;
                        ActivityFactory.getInstance().addResumeListener(instance);
                    } else
                        requestAd();

                } catch (Exception e) {
                    Profiling.sendEvent("Error", "VideoViewController", "repeatRequestAfterError", e.getMessage());
                    Log.log("[VideoViewController][repeatRequestAfterError] Exception: " + e.getMessage());
                }
            }
        });

    }

    private void showReadyVideo() {
        // Reset so click responses during this new showing are honoured.
        tapClose = false;
        showWindow();
    }

    @Override
    public void finishLoadingResources(ArrayList<DownloadFileInfo> downloadedFiles) {
        // The video is prepared whatever downloadedFiles contains.
        loadVideoFile(jsonAd);
    }

    @Override
    public void errorLoadingResourcesByHelper() {
        // A failed image or close-button download is retried like a failed request.
        repeatRequestAfterError();
    }

    /**
     * Stops playback and moves to the post-video screen, like finishedPlaying but without the
     * watched event.
     */
    @Override
    public void tapCloseView() {
        try {
            playerController.stop();
            showPostVideoView();
        } catch (Exception e) {
            Profiling.sendEvent("Error", "VideoViewController", "tapCloseView", e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void didShowView() {
        MiveTro.getInvoker().didDisplayVideo("");
    }

    @Override
    public void finishedPlaying() {
        MiveTro.getInvoker().didSuccessPlayVideo("");
        try {
            // Missing placementId or adId is sent as null.
            String placementId = jsonAd.has("placementId") ? jsonAd.getString("placementId") : null;
            String adId = jsonAd.has("adId") ? jsonAd.getString("adId") : null;
            EventSender.getInstance().sendWatchedAd(placementId, adId, AdType.Video);
        } catch(Exception e) {
            Profiling.sendEvent("Error", "VideoViewController", "finishedPlaying", e.getMessage());
            e.printStackTrace();
        }
        showPostVideoView();
    }

    @Override
    public void playerControllerPrepared() {
        // Sets ready only when the image, close button and video are all in place.
        if (isReadyAllResources())
            ready = true;

        // Reported only when the caller is caching without a pending show, and only once the video
        // file is fully on disk. If the download is still running, finishLoadingFile reports it
        // later. requestAd clears invokedCache, so this fires at most once per ad.
        if (!showAfterCached && !invokedCache && isDownloadedFile()) {
            invokedCache = true;
            MiveTro.getInvoker().didCacheVideo("");
        }
        // Checked again so a pending show plays as soon as everything is ready.
        if (isReadyAllResources() && showAfterCached)
            showWindow();
    }

    @Override
    public void finishLoadingFile() {
        // Needs ready, so a download that ends before preparation is reported by
        // playerControllerPrepared instead.
        if (ready && !showAfterCached && !invokedCache && isDownloadedFile()) {
            invokedCache = true;
            MiveTro.getInvoker().didCacheVideo("");
        }
    }

    /**
     * Asks ResourceManager whether the video's file is fully loaded; a missing videoURL gives
     * false.
     */
    private boolean isDownloadedFile() {
        try {
            String videoURL = jsonAd.getString("videoURL");
            String filename = ResourceManager.convertURLToFileName(videoURL);
            return ResourceManager.getInstance().isLoaded(filename);
        }  catch(Exception e) {
            Profiling.sendEvent("Error", "VideoViewController", "reserveAllResources", "Hasn't video. Message = " + e.getMessage());
            Log.log("[VideoViewController][reserveAllResources] Hasn't video");
            return false;
        }
    }

    @Override
    public void errorPlayingVideo(int error) {
        // During playback an error moves on to the post-video screen; otherwise preparation failed
        // and the ad is requested again.
        if (showing)
            showPostVideoView();
        else {// If error when preparing
            repeatRequestAfterError();
        }
    }

    @Override
    public void tapClosePostVideo() {
        // Set before hiding so a click response arriving later is ignored by click().
        tapClose = true;
        hideWindow();
    }

    @Override
    public void tapTarget() {
        // Only one click request is in flight at a time; tapAd is cleared on every outcome.
        if (tapAd)//Tap twice before answer from server
            Log.log("Already sent clickAd to the server, wait response.");
        else {
            tapAd = true;
            service.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject json = new JSONObject();
                        json.put("appId", Configuration.getInstance().getAppID());
                        json.put("randomUID", Configuration.getInstance().getRandomUID());
                        json.put("appUserId", Configuration.getInstance().getAppUserId());
                        json.put("placementId", "");
                        // The ad type is sent as AdType.Video's ordinal.
                        json.put("adType", AdType.Video.ordinal());
                        if (jsonAd.has("adId")) {
                            String adId = jsonAd.getString("adId");
                            json.put("adId", adId);
                        }
                        JSONObject jsonClick = new JSONObject();
                        jsonClick.put("clickAd", json);
                        ResponceEntity responce = HTTPRequest.sendRequest(jsonClick.toString());
                        // Only HTTP 200 opens the target; the response body is not read.
                        if (responce != null && responce.code == 200) {
                            click();
                            tapAd = false;
                        } else {
                            Log.log("[VideoViewController][tapTarget] Error request click ad.");
                            tapAd = false;
                        }
                    } catch (Exception e) {
                        tapAd = false;
                        Profiling.sendEvent("Error", "VideoViewController", "tapTarget", e.getMessage());
                    }
                }
            });
        }
    }

    /**
     * Runs on the executor thread; reports the click and opens targetURL with ACTION_VIEW from the
     * current activity, unless the post-video screen is closed or the app is not running.
     */
    private void click() {
        if (tapClose) {
            Log.log("[VideoViewController][click] Receive responce from server on clickAd request, but video already closed.");
            return;
        }
        else if (!ActivityFactory.getInstance().isRunning()) {
            Log.log("[VideoViewController][click] App don't running");
            return;
        }
        MiveTro.getInvoker().didClickVideo("");
        try {
            String targetURL = jsonAd.getString("targetURL");
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(targetURL));
            ActivityFactory.getInstance().getCurrentActivity().startActivity(browserIntent);
        } catch (Exception e) {
            Profiling.sendEvent("Error", "VideoViewController", "tapTarget", e.getMessage());
            Log.log("[VideoViewController][tapTarget] Error open target URL: " + e.getMessage());
        }
    }

    @Override
    public void didHidePostVideo() {
        // Reservations are held from loadAdResource until the post-video screen is gone.
        unreserveAllResources();
        MiveTro.getInvoker().didCloseVideo("");
    }

    @Override
    public void resume() {
        // The listener is removed on its first resume; a waiting retry then goes through the full
        // delay again.
        ActivityFactory.getInstance().removeResumeListener(instance);
        if (waitResumeForRequest) {
            waitResumeForRequest = false;
            repeatRequestAfterError();
        }
    }
}
