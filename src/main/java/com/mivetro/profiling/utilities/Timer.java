/*
 * Counts elapsed time in 500 ms steps on a background scheduler. getTime reports whole seconds, so
 * 2500 ms counted gives 2.
 */
package com.mivetro.profiling.utilities;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class Timer {
    private volatile long time;
    private ScheduledExecutorService scheduler;

    public void start() {
        time = 0;
        scheduler = Executors.newSingleThreadScheduledExecutor();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // time is volatile so that getTime sees each step, and only the scheduler's single
                // thread adds to it.
                time += 500;
            }
        };
        scheduler.scheduleWithFixedDelay(runnable, 500, 500,
                TimeUnit.MILLISECONDS);
    }

    public void destroy() {
        if (scheduler != null) {
            scheduler.shutdown();
            scheduler = null;
        }
    }

    public int getTime() {
        return (int) (time / 1000);
    }
}
