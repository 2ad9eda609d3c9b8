/*
 * Tracks foreground sessions of the app and reports each finished one as a "SessionFinished" event
 * through Profiling.sendEvent. appOpen must run first: it stores the context and package name,
 * starts the utility Timer and a single-thread scheduler, and saves the session's start and
 * last-running times in the "startTimesProfiling" preferences. A self-rescheduling poll samples
 * whether the app is running and passes that to validate. Validate updates the stored times and
 * ends the session after more than 30 timer units without a running sample. Activity lifecycle
 * callbacks set the running flag through resume and pause. After the idle timeout, polling and the
 * timer are torn down until resume rebuilds them, and stop tears them down for good.
 */
package com.mivetro.profiling;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;

import com.mivetro.profiling.utilities.LogProfiling;
import com.mivetro.profiling.utilities.Timer;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class SessionManager implements Application.ActivityLifecycleCallbacks {

    private Context context;
    private String packageName;
    /**
     * Set by the first lifecycle callback. From then on, isRuningFromOS returns isRunning instead
     * of querying the system.
     */
    private boolean isReceivedStatusFromApp;
    private boolean isRunning;
    /**
     * True once a poll has seen the app running, so an idle session is reported only once.
     */
    private boolean wasRunning;
    /**
     * Set only when initialize finishes without an exception. Until then, resume does not rebuild
     * the scheduler or timer.
     */
    private boolean initialized;
    /**
     * Seconds between polls after the first one.
     */
    private int delay = 2;
    /**
     * Timer reading at the last poll that saw the app running. It is also saved to preferences, so
     * a session cut short can be reported on the next start.
     */
    private long lastRunningTime;
    private long timeStart;
    private Runnable runnable = null;

    private PowerManager powerManager;
    private KeyguardManager keyguardManager;
    private ActivityManager activityManager;
    private Timer timer;
    private ScheduledExecutorService scheduler;
    /**
     * False after a session is reported, so the next running poll records a fresh start.
     */
    private boolean saveStartTime;
    SharedPreferences sharedPref;
    private SharedPreferences.Editor editor;

    public SessionManager() {

    }

    private PowerManager getPowerManager() {
        if (powerManager == null) {
            powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        }
        return powerManager;
    }

    private KeyguardManager getKeyguardManager() {
        if (keyguardManager == null) {
            keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        }
        return keyguardManager;
    }

    private ActivityManager getActivityManager() {
        if (activityManager == null) {
            activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        }
        return activityManager;
    }

    /**
     * Must come before any other use, because initialize and the system-service getters rely on
     * context.
     */
    public void appOpen(Context context, String packageName) {
        this.context = context;
        this.packageName = packageName;
        initialize();
    }

    private void initialize() {
        try {
            isRunning = true;
            // Ignored when the context is not an Activity
            try {
                ((Activity) context).getApplication().registerActivityLifecycleCallbacks(this);
            } catch (Exception ignore) {
            }
            timer = new Timer();
            timer.start();
            scheduler = Executors.newSingleThreadScheduledExecutor();
            sharedPref = context.getSharedPreferences("startTimesProfiling", Context.MODE_PRIVATE);
            editor = sharedPref.edit();
            // Reports any complete session left in preferences by an earlier run, before the
            // stored times are overwritten below.
            sendEvent();
            // The timer has just started, so startTime and lastRunningTime hold the same reading.
            // sendEvent needs start < last, so the new session is reported only after a later poll
            // has moved lastRunningTime forward.
            lastRunningTime = time();
            timeStart = lastRunningTime;
            editor.putLong("startTime", timeStart);
            editor.putLong("startSystemTime", systemTime());
            saveStartTime = true;
            editor.putLong("lastRunningTime", lastRunningTime);
            editor.commit();

            runnable = new Runnable() {
                @Override
                public void run() {
                    boolean running = isRunning();
                    // Under the lock resume takes, so a resume can't restart polling between
                    // validate's shutdown and this check.
                    synchronized (SessionManager.this) {
                        validate(running);
                        if (scheduler != null) {
                            scheduler.schedule(runnable, delay, TimeUnit.SECONDS);
                        }
                    }
                }
            };

            // The first poll comes after 200 ms. Each poll then reschedules itself after delay
            // seconds.
            scheduler.schedule(runnable, 200, TimeUnit.MILLISECONDS);
            initialized = true;
        } catch (Exception e) {
            LogProfiling.log("[SessionManager][initialize] Error in initialization");
        }
    }

    /**
     * Once scheduler and runnable are cleared, a poll that reads scheduler afterwards sees null
     * and does not reschedule.
     */
    public void stop() {
        try {
            if (context != null) {
                // Ignored when the context is not an Activity
                try {
                    ((Activity) context).getApplication().unregisterActivityLifecycleCallbacks(this);
                } catch (Exception ignore) {
                }
            }
            if (scheduler != null) {
                scheduler.shutdown();
            }
            if (timer != null) {
                timer.destroy();
                timer = null;
            }
            scheduler = null;
            runnable = null;
        } catch (Exception e) {
            LogProfiling.log("[SessionManager][stop] Error in stop");
        }
    }


    // called when an activity comes to the foreground again
    private synchronized void resume() {
        try {
            isReceivedStatusFromApp = true;
            if (initialized) {
                isRunning = true;
                if (scheduler == null) {
                    scheduler = Executors.newSingleThreadScheduledExecutor();
                    scheduler.schedule(runnable, 1000, TimeUnit.MILLISECONDS);
                }
                if (timer == null) {
                    timer = new Timer();
                    timer.start();
                }
            }

        } catch (Exception e) {
            LogProfiling.log("[SessionManager][stop] Error in resume");
        }
    }

    /**
     * Only sets flags, which the next poll reads.
     */
    private void pause() {
        isReceivedStatusFromApp = true;
        isRunning = false;
    }

    /**
     * Runs once per poll, under the instance lock, with the running state sampled just before.
     */
    private void validate(boolean running) {
        try {
            // check if it should send data or not
            if (wasRunning && lastRunningTime < time() - 30) {
                wasRunning = false;
                sendEvent();
            }
            if (running) {
                delay = 2;

                // Opens a new stored session after the previous one was reported.
                if (!saveStartTime) {
                    editor.putLong("startTime", time());
                    editor.putLong("startSystemTime", systemTime());
                    saveStartTime = true;
                }
                wasRunning = true;
                lastRunningTime = time();
                editor.putLong("lastRunningTime", lastRunningTime);
                editor.commit();
            } else if (lastRunningTime < time() - 30) {
                scheduler.shutdown();
                scheduler = null;
                timer.destroy();
                timer = null;
            }
        } catch (Exception e) {
            LogProfiling.log("[SessionManager][validate] Error when validate");
        }
    }

    /**
     * Sends Start as wall-clock seconds and Duration as timer units, then resets all three stored
     * values to -1. Example: start 10 and last 70 give Duration 60.
     */
    private void sendEvent() {
        try {
            long tempStartTime = sharedPref.getLong("startTime", -1);
            long tempSystemStartTime = sharedPref.getLong("startSystemTime", -1);
            long tempLastRunningTime = sharedPref.getLong("lastRunningTime", -1);

            // -1 marks a cleared or never-written value. A session whose last running time never
            // moved past its start is not reported.
            if (tempStartTime >= 0 && tempLastRunningTime >= 0 && tempStartTime < tempLastRunningTime) {
                CustomParams cp = new CustomParams();
                cp.putLong("Start", tempSystemStartTime);
                cp.putLong("Duration", tempLastRunningTime - tempStartTime);
                Profiling.sendEvent("SessionFinished", cp);

                editor.putLong("startTime", -1);
                editor.putLong("startSystemTime", -1);
                editor.putLong("lastRunningTime", -1);
                saveStartTime = false;
                editor.commit();
            }
        } catch (Exception e) {
            LogProfiling.log("[SessionManager][sendEvent] Error when send event");
        }
    }

    /**
     * The app counts as running only when the flag and the state from isRuningFromOS are both
     * true.
     */
    private boolean isRunning() {
        return isRunning && isRuningFromOS();
    }

    // without lifecycle callbacks, checks screen, keyguard and foreground process state
    private boolean isRuningFromOS() {
        if (isReceivedStatusFromApp) {
            return isRunning;
        }

        boolean result = false;
        try {
            if (context != null) {
                if (getPowerManager().isScreenOn()) {
                    boolean isKeyGuardLock;
                    // isKeyguardLocked is available from Jelly Bean on. Older versions use
                    // inKeyguardRestrictedInputMode.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        isKeyGuardLock = getKeyguardManager().isKeyguardLocked();
                    } else {
                        isKeyGuardLock = getKeyguardManager().inKeyguardRestrictedInputMode();
                    }
                    if (!isKeyGuardLock) {
                        List<ActivityManager.RunningAppProcessInfo> procInfos = getActivityManager().getRunningAppProcesses();
                        if (procInfos != null) {
                            for (ActivityManager.RunningAppProcessInfo processInfo : procInfos) {
                                // Only a foreground process whose name equals the package name
                                // given to appOpen counts.
                                if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
                                        processInfo.processName.equals(packageName)) {
                                    result = true;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            LogProfiling.log("[SessionManager][isRunning] Error when check isRunning");
            // If a system query throws, the last known flag is used instead.
            result = isRunning;
        }

        return result;
    }

    /**
     * Returns 0 while no timer exists, for example after validate or stop has dropped it.
     */
    private long time() {
        if (timer == null) {
            LogProfiling.log("[SessionManager][time] Timer equals null");
            return 0;
        } else {
            return timer.getTime();
        }
    }

    /**
     * Wall-clock seconds since the epoch, saved as the session's Start.
     */
    private long systemTime() {
        return System.currentTimeMillis() / 1000L;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        // A resume of any activity of the application marks the app as running.
        resume();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        pause();
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }
}
