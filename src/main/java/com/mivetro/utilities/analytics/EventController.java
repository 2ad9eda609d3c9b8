/*
 * Keeps analytics events in a file and sends them to the server one at a time, oldest first, on a
 * single background thread. sendEvent appends to the FileSaver. trySendEvent then queues one send,
 * but only if none is running, the server has been reported connected and the file holds an unsent
 * line. A code 200 marks that line sent and queues the next send. Any other result queues a sleep
 * on the same executor, so the next send waits out the backoff. initialize must run before
 * sendEvent or serverConnected, since both use the saver and executor it creates.
 */
package com.mivetro.utilities.analytics;

import android.content.Context;

import com.mivetro.utilities.Log;
import com.mivetro.utilities.net.HTTPRequest;
import com.mivetro.utilities.net.ResponceEntity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class EventController {

    private FileSaver saver;
    private ExecutorService service;
    /**
     * True from the moment a send is queued until its response arrives, so at most one send is
     * queued or in flight at a time.
     */
    private volatile boolean hasThread;
    private boolean isServerConnected;
    /**
     * Retry delay in ms. It doubles after each failed send and is capped at
     * MAX_DELAY_RESEND_EVENT: 1000, 2000, 4000 ... 64000, then 100000. A 200 resets it.
     */
    private volatile int delaySendOffline = DELAY_RESEND_EVENT;

    private static final int DELAY_RESEND_EVENT = 1000;
    private static final int MAX_DELAY_RESEND_EVENT = 100000;


    public void initialize(Context context)
    {
        saver = createSaver(context);
        service = Executors.newSingleThreadExecutor();
        // Starts draining events kept from an earlier run, but nothing goes out until
        // serverConnected has set the flag.
        trySendEvent();
    }

    public void sendEvent(final String json)
    {
        if ( json != null )
        {
            try {
                saver.save(json);
                trySendEvent();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The file the events are kept in.
     */
    protected FileSaver createSaver(Context context)
    {
        return new FileSaver(context);
    }

    /**
     * Sends one saved event; only code 200 removes it from the file.
     */
    protected ResponceEntity send(String event)
    {
        return HTTPRequest.sendRequest(event);
    }

    public void serverConnected()
    {
        isServerConnected = true;
        trySendEvent();
    }



    /**
     * Synchronized so that checking and setting hasThread cannot interleave between callers on the
     * app thread and the executor thread.
     */
    private synchronized void trySendEvent()
    {
        if (!hasThread && isServerConnected && saver != null && saver.hasSavedEvents()) {
            hasThread = true;
            service.submit(new Runnable() {
                @Override
                public void run() {
                    String event = saver.getFirstEvent();
                    if (event == null) {
                        Log.log("[EventController][trySendEvent] getFirstEvent equals null");
                        hasThread = false;
                        return;
                    }
                    ResponceEntity result = send(event);
                    // Cleared before the retry or next send is queued, so the trySendEvent call
                    // that follows can pass its check.
                    hasThread = false;
                    if (result == null || result.code != 200) {
                        sleepResendThread();
                    } else {
                        delaySendOffline = DELAY_RESEND_EVENT;
                        saver.removeFirstLine();
                        trySendEvent();
                    }
                }
            });
        }
    }



    private void sleepResendThread()
    {
        service.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.log("[sleepResendThread] delay send = " + delaySendOffline);
                    // Sleeping on the single executor thread holds back every task queued behind
                    // it. The current delay is used before it is doubled, so the first retry waits
                    // 1000 ms.
                    Thread.sleep(delaySendOffline);
                    delaySendOffline = delaySendOffline * 2;
                    if ( delaySendOffline > MAX_DELAY_RESEND_EVENT ) delaySendOffline = MAX_DELAY_RESEND_EVENT;
                    trySendEvent();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

}
