package com.mivetro.profiling;

import android.content.Context;

import com.mivetro.profiling.net.ProfilingOrderId;
import com.mivetro.profiling.utilities.LogProfiling;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Static entry point. Each instance does its work on its own single-thread executor, so queued
 * tasks run one at a time in the order they were submitted.
 */
public final class Profiling {

    private Context context;
    private DeviceInfoHelper deviceInfoHelper;
    private EventController eventController;
    private EventSender eventSender;
    private SessionManager sessionManager;
    private ExecutorService service;

    private static Profiling instance = null;
    private static boolean sendProfilingEnabled;

    public static void appOpen(Context context) {
        if (context == null) {
            return;
        }

        // Does nothing while sending is disabled, so setSendProfilingEnabled(true) has to be
        // called before appOpen.
        if (sendProfilingEnabled) {
            if (instance != null) {
                // The old session manager is stopped before it is replaced, so its scheduler and
                // lifecycle callbacks do not keep running alongside the new ones. Its executor
                // ends once the tasks already queued on it have run.
                instance.sessionManager.stop();
                instance.service.shutdown();
            }
            instance = new Profiling(context, "adsmobile-profiling");
            instance.internalAppOpen();
        }
    }

    /**
     * Set the game user id.
     *
     * @param gameUserId - User Id
     */
    public static void setGameUserId(final String gameUserId) {
        if (sendProfilingEnabled) {
            if (instance == null) {
                LogProfiling.warning("[Profiling][setGameUserId] Error: you need to call the method \"appOpen\"");
                return;
            }
            // This goes on the same executor as the appOpen tasks, so it runs after initialization
            // has finished. The task keeps to the instance whose executor runs it.
            final Profiling profiling = instance;
            profiling.service.submit(new Runnable() {
                @Override
                public void run() {
                    // Settings are re-sent only when the helper reports that the id changed.
                    boolean needUpdate = profiling.deviceInfoHelper.setGameUserId(gameUserId);
                    if (needUpdate) {
                        profiling.sendUpdateSettings();
                    }
                }
            });
        }
    }

    /**
     * Event submission to the server.
     *
     * @param eventName Event name.
     */
    public static void sendEvent(String eventName) {
        sendEvent(eventName, null);
    }

    /**
     * Event submission to the server.
     *
     * @param eventName    Event name.
     * @param customParams Optional field, can be null.
     */
    public static void sendEvent(final String eventName, final CustomParams customParams) {
        if (sendProfilingEnabled) {
            if (instance == null) {
                LogProfiling.warning("[Profiling][sendEvent] Error: before sending an event, you need to call the method \"appOpen\"");
                return;
            }

            final Profiling profiling = instance;
            profiling.service.submit(new Runnable() {
                @Override
                public void run() {
                    profiling.eventSender.sendEvent(eventName, customParams);
                }
            });
        }
    }

    /**
     * Should send a profilings data: events, device info and so on?
     *
     * @return - True when it sends profiling data
     */
    public static boolean isSendProfilingEnabled() {
        return sendProfilingEnabled;
    }

    /**
     * Enables or disables sending of profiling data.
     *
     * @param sendProfilingEnabled - sendProfilingEnabled flag
     */
    public static void setSendProfilingEnabled(boolean sendProfilingEnabled) {
        // The flag is static and outlives instance replacement. Each call checks it on the
        // caller's thread.
        Profiling.sendProfilingEnabled = sendProfilingEnabled;
    }

    /**
     * Event submission to the server.
     *
     * @param className  - class name
     * @param methodName - method name
     * @param message    - event message
     */
    public static void sendEvent(String eventName, String className, String methodName, String message) {
        if (sendProfilingEnabled) {
            CustomParams cp = new CustomParams();
            cp.putString("ClassName", className);
            cp.putString("MethodName", methodName);
            cp.putString("Message", message);
            sendEvent(eventName, cp);
        }
    }

    public static void sendInvokeDelegate(String methodName) {
        if (sendProfilingEnabled) {
            CustomParams cp = new CustomParams();
            cp.putString("MethodName", methodName);
            // PlacementId is always "default" for these events.
            cp.putString("PlacementId", "default");
            sendEvent("InvokeDelegate", cp);
        }
    }

    /**
     * Call only after appOpen has created an instance. The field is read without a null check.
     */
    public static DeviceInfoHelper getDeviceInfo() {
        return instance.deviceInfoHelper;
    }

    public static void setLogEnable(boolean value) {
        LogProfiling.enableLogs = value;
    }

    private Profiling(Context context, String appId) {
        this.context = context;
        service = Executors.newSingleThreadExecutor();
        eventController = new EventController();
        deviceInfoHelper = new DeviceInfoHelper(context, appId, null);
        eventSender = new EventSender(deviceInfoHelper, eventController);
        sessionManager = new SessionManager();
    }

    private void internalAppOpen() {
        // Initialization is queued before sendInitialize's task. The single thread guarantees
        // sendAppOpen sees initialized state.
        service.submit(new Runnable() {
            @Override
            public void run() {
                eventController.initialize(context);
                ProfilingOrderId.initialize(context);
                deviceInfoHelper.initialize();
                sessionManager.appOpen(context, deviceInfoHelper.clientPackageName());
            }
        });
        sendInitialize();
    }

    private void sendInitialize() {
        service.submit(new Runnable() {
            @Override
            public void run() {
                eventSender.sendAppOpen();
            }
        });
    }

    private void sendUpdateSettings() {
        if (sendProfilingEnabled) {
            try {
                // Each call creates a new Timer and waits 2000 ms. The send is then queued on the
                // executor so it stays ordered with other work, and the Timer's thread ends.
                final Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        timer.cancel();
                        service.submit(new Runnable() {
                            @Override
                            public void run() {
                                eventSender.sendUpdateSettings();
                            }
                        });
                    }
                }, 2000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }
}
