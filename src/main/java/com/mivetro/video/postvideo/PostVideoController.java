/*
 * Drives the post-video screen for one ad JSON object and relays its events upward. show()
 * resolves the ad's imageURL to a local file path and asks ActivityFactory to start a
 * PostVideoActivity with it. The factory's created callback hands back the activity, which is
 * stored and given this controller as its listener. Taps are forwarded to a
 * PostVideoControllerListener, and closeView finishes the stored activity and reports
 * didHidePostVideo.
 */
package com.mivetro.video.postvideo;

import android.app.Activity;

import com.mivetro.constants.Constants;
import com.mivetro.profiling.Profiling;
import com.mivetro.utilities.ActivityFactory;
import com.mivetro.utilities.ActivityFactoryListener;
import com.mivetro.utilities.Log;
import com.mivetro.utilities.resources.ResourceManager;

import java.util.Hashtable;

import org.json.JSONObject;

public class PostVideoController implements ActivityFactoryListener, PostVideoActivityListener
{
    private PostVideoControllerListener listener;
    private JSONObject jsonAd;
    private PostVideoActivity activity;

    public PostVideoController(JSONObject jsonAd){
        this.jsonAd = jsonAd;
    }

    public void setListener(PostVideoControllerListener listener) {
        this.listener = listener;
    }

    public void show(){
        createActivity();
    }

    private void createActivity()
    {
        try {
            // getString throws if imageURL is absent, which lands in the catch, so no activity is
            // requested.
            String fileURL = jsonAd.getString("imageURL");
            Hashtable<String, String> extra = new Hashtable<>();
            extra.put(Constants.FileName, ResourceManager.getInstance().pathToFileFromURL(fileURL));
            ActivityFactory.getInstance().createActivity(PostVideoActivity.class, extra, this);
        }catch (Exception e){
            Profiling.sendEvent("Error", "PostVideoController", "createActivity", e.getMessage());
            Log.log("[PostVideoController][createActivity] Error create activity.");
        }
    }

    @Override
    public void created(Activity activity) {
        // The cast relies on receiving the PostVideoActivity requested in createActivity; until
        // this runs, taps cannot reach the controller.
        this.activity = (PostVideoActivity)activity;
        this.activity.setListener(this);
    }

    @Override
    public void tapCloseView() {
        if (listener != null){
            listener.tapClosePostVideo();
        }
    }

    @Override
    public void tapTargetView() {
        if (listener != null){
            listener.tapTarget();
        }
    }

    public void closeView() {
        if (activity != null){
            activity.finish();
            activity = null;
        }
        // didHidePostVideo is sent even when no activity was stored or it was already closed.
        if (listener != null){
            listener.didHidePostVideo();
        }
    }
}
