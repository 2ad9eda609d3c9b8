/*
 * Tracks the foreground activity and launches activities with a one-time creation callback.
 * createActivity posts to the main thread, tags the Intent with a fresh link id and stores the
 * listener under that id. When the system creates that activity, onActivityCreated reads the id
 * back, calls the listener and drops it. Resume listeners run from onActivityResumed. initialize
 * must run first, because it registers the lifecycle callbacks and saves the context that
 * createActivity builds and starts its Intent from.
 */
package com.mivetro.utilities;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.mivetro.profiling.Profiling;

import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Этот класс нужен для создание Activity с возможностью обратного вызова
 */
public class ActivityFactory implements Application.ActivityLifecycleCallbacks {
    private static ActivityFactory instance;

    /**
     * Intent extra key that carries the link id from createActivity to onActivityCreated.
     */
    private static String LinkIdFactory = "linkIdFactory";

    private Context context;

    private Activity currentActivity;
    /**
     * Next link id to hand out. Starting at 1 keeps 0 free as the "no id" default read in
     * onActivityCreated.
     */
    private int linkId = 1;
    private Hashtable<Integer, ActivityFactoryListener> listeners = new Hashtable<>();
    private ConcurrentLinkedQueue<ActivityResumeListener> resumeListeners = new ConcurrentLinkedQueue<>();

    private Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Set true by the create, start and resume callbacks and false by pause, so it is briefly
     * false while one activity hands over to the next.
     */
    private boolean running = true;

    public static ActivityFactory getInstance() {
        if (instance == null)
            instance = new ActivityFactory();
        return instance;
    }

    /**
     * The cast runs first, so a non-Activity context throws before context is stored or callbacks
     * are registered. The error goes to Profiling and the factory stays uninitialized.
     */
    public void initialize(Context context) {
        try {
            currentActivity = (Activity)context;
            this.context = context;
            ((Activity) context).getApplication().registerActivityLifecycleCallbacks(this);
        } catch (Exception exeption) {
            Profiling.sendEvent("Error", "ActivityFactory", "initialize", exeption.getMessage());
            exeption.printStackTrace();
        }
    }

    public void addResumeListener(ActivityResumeListener listener) {
        if (listener != null && !resumeListeners.contains(listener))
            resumeListeners.add(listener);
    }

    public void removeResumeListener(ActivityResumeListener listener) {
        if (listener != null && resumeListeners.contains(listener))
            resumeListeners.remove(listener);
    }

    public void destroy() {
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void createActivity(final Class classForCreate, final Hashtable<String, String> extra, final ActivityFactoryListener listener) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Intent intent = new Intent(context, classForCreate);

                    int linkId = NextLinkId();
                    intent.putExtra(LinkIdFactory, linkId);
                    // The listener is stored before startActivity so it is already present when
                    // the new activity's onActivityCreated arrives.
                    listeners.put(linkId, listener);
                    if (extra != null)
                        for (Map.Entry<String, String> entry : extra.entrySet())
                            intent.putExtra(entry.getKey(), entry.getValue());
                    context.startActivity(intent);
                } catch (Exception exeption) {
                    Profiling.sendEvent("Error", "ActivityFactory", "createActivity", exeption.getMessage());
                    exeption.printStackTrace();
                }
            }
        });
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Returns the current id, then increments it. At Integer.MAX_VALUE the counter restarts: it
     * resets to 1, returns 1 and leaves 2, so MAX_VALUE itself is never handed out.
     */
    private int NextLinkId() {
        if (linkId == Integer.MAX_VALUE)
            linkId = 1;
        return linkId++;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        running = true;
        currentActivity = activity;
        try {
            Intent intent = activity.getIntent();
            // Activities not launched through createActivity lack the extra and read 0, which the
            // value > 0 test skips.
            int value = intent.getIntExtra(LinkIdFactory, 0);
            if (value > 0 && listeners.containsKey(value)) {
                ActivityFactoryListener listener = listeners.get(value);
                listener.created(activity);
                listeners.remove(value);
            }
        } catch (Exception exeption) {
            Profiling.sendEvent("Error", "ActivityFactory", "onActivityCreated", exeption.getMessage());
            exeption.printStackTrace();
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        running = true;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
        running = true;

        try {
            // Listeners run in registration order. An exception from one ends the loop, so later
            // listeners miss that resume.
            for (ActivityResumeListener listener : resumeListeners) {
                listener.resume();
            }
        } catch (Exception exeption) {
            Profiling.sendEvent("Error", "ActivityFactory", "onActivityResumed", exeption.getMessage());
            exeption.printStackTrace();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        running = false;
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
