/*
 * Drives one interstitial ad through request, resource download, display and click handling.
 * cache() and show() queue requestAd on a single-thread executor; a good reply goes to
 * loadAdResource, which reserves and downloads the ad image and close button, and
 * finishLoadingResources then marks the ad ready and shows it if show() was called meanwhile.
 * Transport and download failures go to repeatRequestAfterError, which waits and retries,
 * deferring to resume() while the app is not running. The volatile flags are shared between caller
 * threads, the executor and callbacks, and decide which calls go ahead. The activity created
 * through ActivityFactory reports back here through created, tapClose and tapTarget.
 */
package com.mivetro.interstitial;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.mivetro.AdError;
import com.mivetro.MiveTro;
import com.mivetro.constants.AdType;
import com.mivetro.constants.Constants;
import com.mivetro.profiling.Profiling;
import com.mivetro.utilities.ActivityFactory;
import com.mivetro.utilities.ActivityFactoryListener;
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

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class InterstitialController implements IArrayLoaderHelperListener, ActivityFactoryListener,
    InterstitialActivityListener, ActivityResumeListener{

    /**
     * File names derived from the ad image and close button URLs, reserved while the ad is held;
     * null when nothing is reserved.
     */
    private ArrayList<String> reservedNames = null;

    private InterstitialControllerListener listener;
    private InterstitialActivity interstitialActivity;
    private JSONObject jsonAd;

    /**
     * True from a finished download until display starts or the ad is closed.
     */
    private volatile boolean ready;
    private volatile boolean loading;
    /**
     * True from showReadyInterstitial until tapClose; blocks cache() and show() meanwhile.
     */
    private volatile boolean showing;
    /**
     * Set by tapClose so a click reply that arrives late does not open the target URL; reset on
     * each new display.
     */
    private volatile boolean tapClose;
    /**
     * Guards against sending a second clickAd request while one is in flight.
     */
    private volatile boolean tapAd;
    /**
     * Lets anonymous Runnables register this controller, since this inside them is the Runnable.
     */
    private InterstitialController instance = this;
    /**
     * One worker thread runs requests, delayed retries and click requests in order, so a retry
     * that is sleeping also delays a queued click request.
     */
    private ExecutorService service = Executors.newSingleThreadExecutor();

    private ArrayLoaderHelper loaderHelper;
    /**
     * Set by show() and checked when downloads finish, so an ad requested by show() is displayed
     * as soon as it is cached.
     */
    private volatile boolean showAfterCached;
    /**
     * True while a request or retry task is queued or sleeping, so cache() and show() do not queue
     * a duplicate.
     */
    private volatile boolean hasWaitedProcess;
    /**
     * Set when a retry found the app not running; resume() then restarts the retry.
     */
    private volatile boolean waitResumeForRequest;

    public void setListener(InterstitialControllerListener listener) {
        this.listener = listener;
    }

    public boolean isReady(){
        return ready;
    }

    /**
     * Returns without effect if an ad is ready, loading, showing or already queued; otherwise
     * queues a request on the executor.
     */
    public void cache(){
        if(ready){
            Log.log("[InterstatialViewController][cache] Warning: Invoke cache, when interstitial is ready.");
            return;
        }

        if(loading){
            Log.log("[InterstatialViewController][cache] Warning: Invoke cache twice, interstitial now loading...");
            return;
        }

        if(showing){
            Log.log("[InterstatialViewController][cache] Warning: Invoke cache, during interstitial showing.");
            return;
        }

        if(hasWaitedProcess){
            Log.log("[InterstatialViewController][cache] Warning: Has waiting process.");
            return;
        }
        try{
            // Set before submit so a second call made before the task starts is rejected.
            hasWaitedProcess = true;
            service.submit(new Runnable() {
                @Override
                public void run() {
                    // Cleared on the worker thread just before requestAd, which has its own
                    // loading check.
                    hasWaitedProcess = false;
                    requestAd();
                }
            });
        } catch(Exception e){
            Profiling.sendEvent("Error",
                    "InterstitialController", "cache", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Displays a cached ad at once, otherwise requests one and lets finishLoadingResources display
     * it.
     */
    public void show(){
        if(showing){
            Log.log("[InterstatialViewController][show] Warning: Invoke show, during interstitial showing.");
            return;
        }
        // Set before the loading and queued checks, so a show() during a pending request or
        // download still displays the ad once it is cached.
        showAfterCached = true;
        if (loading){
            return;
        }

        if(hasWaitedProcess){
            Log.log("[InterstatialViewController][show] Warning: Has waiting process.");
            return;
        }

        if(!ready) {
            try{
                hasWaitedProcess = true;
                service.submit(new Runnable() {
                    @Override
                    public void run() {
                        hasWaitedProcess = false;
                        requestAd();
                    }
                });
            } catch(Exception e){
                Profiling.sendEvent("Error",
                        "InterstitialController", "show", e.getMessage());
                e.printStackTrace();
            }

        }
        else {
             showReadyInterstitial();
        }
    }

    /**
     * Returns without changing any flag if the app is not running, so the ad stays ready and a
     * later show() can retry.
     */
    private void showReadyInterstitial(){
        try {
            if(!ActivityFactory.getInstance().isRunning()) {
                Log.log("[InterstitialController][showReadyInterstitial] App don't running");
                return;
            }
            // Flags change before the activity exists, so cache() and show() are rejected while it
            // is being created.
            showing = true;
            showAfterCached = false;
            ready = false;
            tapClose = false;

            String imageInterstitial = jsonAd.getString("imageURL");
            Hashtable<String, String> extra = new Hashtable<>();
            // The activity receives the local path of the downloaded image, derived from its URL.
            extra.put(Constants.FileName, ResourceManager.getInstance().pathToFileFromURL(imageInterstitial));

            MiveTro.getInvoker().shouldDisplayInterstitial("");
            // The created callback later connects the new activity to this controller.
            ActivityFactory.getInstance().createActivity(InterstitialActivity.class, extra, this);

        } catch(Exception e) {
            Profiling.sendEvent("Error",
                    "InterstitialController", "showReadyInterstitial", e.getMessage());
            Log.log("[InterstatialViewController][showReadyInterstitial] Error show Interstitial.");
        }
    }


    /**
     * Runs on the worker thread and sends {"getInterstitial": {appId, randomUID, placementId,
     * orientation}}; a null reply, a non-200 code or empty data leads to a delayed retry.
     */
    private void requestAd(){

        try{
            // A request is now running, so a pending wait for resume is dropped.
            waitResumeForRequest = false;
            if(loading){
                Log.log("[InterstatialViewController][requestAd] Cancel, loading...");
                return;
            }
            // Cleared by finishLoadingResources, by an error reply or by repeatRequestAfterError.
            loading = true;

            MiveTro.getInvoker().shouldRequestInterstitial("");

            JSONObject json = new JSONObject();
            json.put("appId", Configuration.getInstance().getAppID());
            json.put("randomUID", Configuration.getInstance().getRandomUID());
            json.put("placementId", "");
            json.put("orientation", Configuration.getInstance().getCurrentOrientation());

            JSONObject jsonInterstitial = new JSONObject();
            jsonInterstitial.put("getInterstitial", json);

            ResponceEntity responce = HTTPRequest.sendRequest(jsonInterstitial.toString());
            if(responce != null && responce.code == 200){
                if (responce.data != null) {
                    loadAdResource(responce.data);
                } else{
                    Log.log("[InterstatialViewController][requestAd] Error request interstitial ad.");
                    repeatRequestAfterError();
                }
            } else {
                Log.log("[InterstatialViewController][requestAd] Error request interstitial ad.");
                repeatRequestAfterError();
            }

        } catch(Exception e){
            Profiling.sendEvent("Error",
                    "InterstitialController", "requestAd", e.getMessage());
            Log.log("[InterstatialViewController][requestAd] Error = " + e.getMessage());
            repeatRequestAfterError();
        }
    }

    /**
     * Handles the server reply: an "error" key reports failure to the invoker without retrying,
     * otherwise the ad's files are reserved and downloaded.
     */
    private void loadAdResource(JSONObject data){
        try{
            if (data == null){
                Profiling.sendEvent("Error",
                        "InterstitialController", "loadAdResource", "Error! Json Ad can't equals nil");
                Log.log("[InterstatialViewController][loadAdResource] Error! Json Ad can't equals nil.");
                repeatRequestAfterError();
                return;
            }

            // Stored even for an error reply; later display and click code reads targetURL,
            // imageURL and adId from it.
            jsonAd = data;

            boolean errorResponce = data.has("error");
            if(errorResponce){
                loading = false;
                ready = false;
                showing = false;
                showAfterCached = false;

                int errorCode = data.getInt("error");
                // The error number is used as an index into AdError; a number outside its range
                // throws and ends in the catch, which retries.
                AdError error = AdError.values()[errorCode];

                MiveTro.getInvoker().didFailToLoadInterstitial("", error);
            } else {
                // Reserved before downloading starts, so the files are held while the ad is cached
                // and shown.
                reserveAllResources(data);
                loaderHelper = new ArrayLoaderHelper();
                loaderHelper.setListener(this);

                String imageUrl = data.getString("imageURL");
                loaderHelper.addNewForLoad(imageUrl, false);

                String closeButtonURL = Configuration.getInstance().getCloseButtonURL();
                // The close button comes from configuration and is downloaded with each ad; both
                // files must load before finishLoadingResources fires.
                loaderHelper.addNewForLoad(closeButtonURL, false);
                loaderHelper.startLoad();
            }

        } catch(Exception e){
            Profiling.sendEvent("Error",
                    "InterstitialController", "loadAdResource", e.getMessage());
            Log.log("[InterstatialViewController][loadAdResource] Error = " + e.getMessage());
            repeatRequestAfterError();
        }
    }

    /**
     * Resets the load state but leaves showAfterCached alone, so a pending show() still applies
     * when a retry succeeds.
     */
    private void repeatRequestAfterError(){
        loading = false;
        ready = false;
        showing = false;

        try{
            // Stays true through the sleep, so cache() and show() do not queue another request
            // during the delay.
            hasWaitedProcess = true;
            service.submit(new Runnable() {
                @Override
                public void run() {
                    try{
                        // Sleeps on the single worker thread, holding back every task queued
                        // behind it.
                        Thread.sleep(Constants.DelayRepeatRequest);
                        hasWaitedProcess = false;
                        if (!ActivityFactory.getInstance().isRunning()){
                            waitResumeForRequest = true;
                            // resume() will call this method again, giving a fresh delay before
                            // the request.
                            ActivityFactory.getInstance().addResumeListener(instance);
                        } else {
                            requestAd();
                        }
                    }
                    catch(Exception e){
                        e.printStackTrace();
                    }
                }
            });
        } catch(Exception e){
            Profiling.sendEvent("Error",
                    "InterstitialController", "repeatRequestAfterError", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Releases any earlier set first, then reserves the image file name (only when its URL is
     * non-empty) and the close button file name.
     */
    private void reserveAllResources(JSONObject json) {
        try{
            if (reservedNames != null){
                unreserveAllResources();
            }

            reservedNames = new ArrayList<String>();
            String imageUrl = json.getString("imageURL");
            if(imageUrl != null && !imageUrl.isEmpty()){
                reservedNames.add(ResourceManager.convertURLToFileName(imageUrl));
            }

            String closeURL = Configuration.getInstance().getCloseButtonURL();
            reservedNames.add(ResourceManager.convertURLToFileName(closeURL));

            for (int i=0;i<reservedNames.size(); i++) {
                ReserveManager.getInstance().reserve(reservedNames.get(i));
            }
        } catch(Exception e){
            Profiling.sendEvent("Error",
                    "InterstitialController", "reserveAllResources", e.getMessage());
            Log.log("[InterstatialViewController][reserveAllResources] Error = " + e.getMessage());
        }
    }

    /**
     * Releases each reservation and removes its ResourceManager link; safe to call when nothing is
     * reserved.
     */
    private void unreserveAllResources() {

        if (reservedNames != null) {
            for (int i = 0; i < reservedNames.size(); i++) {
                ReserveManager.getInstance().unReserve(reservedNames.get(i));
                ResourceManager.getInstance().removeLink(reservedNames.get(i));
            }
            reservedNames = null;
        }
    }

    /**
     * Called by the loader helper once both files have loaded; it displays the ad at once if
     * show() asked for it.
     */
    @Override
    public void finishLoadingResources(ArrayList<DownloadFileInfo> infos) {
        ready = true;
        loading = false;

        MiveTro.getInvoker().didCacheInterstitial("");

        if (showAfterCached)
            showReadyInterstitial();
    }

    @Override
    public void errorLoadingResourcesByHelper() {
        repeatRequestAfterError();
    }

    /**
     * Only InterstitialActivity instances are handled; placementId and adId are sent as null when
     * the ad lacks them.
     */
    @Override
    public void created(Activity activity) {
        if (activity instanceof InterstitialActivity){
            interstitialActivity = (InterstitialActivity)activity;
            interstitialActivity.setListener(this);
            MiveTro.getInvoker().didDisplayInterstitial("");

            try{
                String placementId = null;
                if(jsonAd.has("placementId"))
                    placementId = jsonAd.getString("placementId");

                String adId = null;
                if(jsonAd.has("adId"))
                    adId = jsonAd.getString("adId");
                EventSender.getInstance().sendWatchedAd(placementId, adId, AdType.Interstitial);
            }
            catch(Exception e){
                Profiling.sendEvent("Error",
                        "InterstitialController", "created", e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Closes the activity, clears all state and releases the files, so a new cache() or show() is
     * needed for the next ad.
     */
    @Override
    public void tapClose() {
        tapClose = true;
        if (interstitialActivity != null) {
            interstitialActivity.finish();
            interstitialActivity = null;
        }
        showing = false;
        loading = false;
        ready = false;

        if (listener != null)
            listener.hide(this);

        unreserveAllResources();

        MiveTro.getInvoker().didCloseInterstitial("");
    }

    /**
     * Sends {"clickAd": {...}} with the interstitial type's ordinal as adType; tapAd is cleared on
     * every outcome so a later tap can send again.
     */
    @Override
    public void tapTarget() {
        if(tapAd){
            Log.log("Already sent clickAd to the server, wait response.");
            return;
        }
        tapAd = true;

        service.submit(new Runnable() {
            @Override
            public void run() {
                try{
                    JSONObject json = new JSONObject();
                    json.put("appId", Configuration.getInstance().getAppID());
                    json.put("randomUID", Configuration.getInstance().getRandomUID());
                    json.put("appUserId", Configuration.getInstance().getAppUserId());
                    json.put("placementId", "");
                    json.put("adType", AdType.Interstitial.ordinal());
                    if(jsonAd.has("adId"))
                        json.put("adId", jsonAd.getString("adId"));


                    JSONObject jsonClick = new JSONObject();
                    jsonClick.put("clickAd", json);


                    ResponceEntity responce = HTTPRequest.sendRequest(jsonClick.toString());
                    if(responce != null && responce.code == 200){
                        click();
                        tapAd = false;
                    }
                    else {
                        Log.log("[InterstatialController][tapTarget] Error request click ad.");
                        tapAd = false;
                    }

                } catch(Exception e){
                    tapAd = false;
                    Profiling.sendEvent("Error",
                            "InterstatialController", "tapTarget", e.getMessage());
                }
            }
        });
    }

    /**
     * Runs on the worker thread after a 200 reply and opens the target URL from the current
     * activity, unless the ad was closed or the app is not running.
     */
    private void click(){
        if (tapClose) {
            Log.log("[InterstatialController][click] Receive responce from server on clickAd request, but interstitial already closed.");
            return;
        }

        if(!ActivityFactory.getInstance().isRunning()) {
            Log.log("[InterstitialController][click] App don't running");
            return;
        }

        MiveTro.getInvoker().didClickInterstitial("");

        try {
            String targetURL = jsonAd.getString("targetURL");
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(targetURL));
            ActivityFactory.getInstance().getCurrentActivity().startActivity(browserIntent);
        } catch(Exception e){
            Profiling.sendEvent("Error",
                    "InterstitialController", "click", e.getMessage());
            Log.log("[VideoViewController][tapTarget] Error open target URL: " + e.getMessage());
        }
    }

    /**
     * Unregisters first so it fires once per wait, then restarts the delayed retry if one was
     * deferred.
     */
    @Override
    public void resume() {
        ActivityFactory.getInstance().removeResumeListener(instance);
        if(waitResumeForRequest){
            waitResumeForRequest = false;
            repeatRequestAfterError();
        }
    }
}
