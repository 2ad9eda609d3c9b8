/*
 * Keeps a persistent order counter in SharedPreferences. initialize loads the stored value,
 * nextOrder increments it and queues a write on a single-thread executor, and currentOrder reads
 * it without changing it. initialize must run before nextOrder, because save uses the editor and
 * executor that load creates.
 */
package com.mivetro.profiling.net;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class ProfilingOrderId {
    /**
     * Used both as the preferences file name and as the key inside that file.
     */
    private static String ORDER_KEY = "profilingOrderId";
    private static ProfilingOrderId instance;
    private Context context;
    private SharedPreferences sharedPrefs;
    private SharedPreferences.Editor editor;
    private ExecutorService service;
    private int orderId;
    // pending tasks that save the order id
    ArrayList<Future<?>> saveTasks = new ArrayList<>();

    public static ProfilingOrderId getInstance() {
        if (instance == null) {
            instance = new ProfilingOrderId();
        }
        return instance;
    }

    public static int currentOrder() {
        return getInstance().getCurrentOrder();
    }

    public static int nextOrder() {
        return getInstance().getNextOrder();
    }

    public static void initialize(Context context) {
        getInstance().context = context;
        getInstance().load();
    }

    private int getCurrentOrder() {
        return orderId;
    }

    /**
     * Wraps from Integer.MAX_VALUE to 0 instead of overflowing. With nothing stored the counter
     * starts at 0, so the first call returns 1.
     */
    private int getNextOrder() {
        if (orderId == Integer.MAX_VALUE) {
            orderId = 0;
        } else {
            orderId++;
        }

        save();

        return orderId;
    }

    private void load() {
        sharedPrefs = context.getSharedPreferences(ORDER_KEY, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            editor = sharedPrefs.edit();
            orderId = sharedPrefs.getInt(ORDER_KEY, 0);
        } else {
            orderId = 0;
        }

        // One thread runs the save tasks one at a time in submission order.
        service = Executors.newSingleThreadExecutor();
    }

    /**
     * Always queues a save, since a running one may have read the id already. Finished tasks are
     * removed from the end of the list, up to the newest one still running.
     */
    private void save() {
        for (int i = saveTasks.size() - 1; i >= 0; i--) {
            Future<?> item = saveTasks.get(i);
            if (!item.isDone()) {
                break;
            }
            saveTasks.remove(i);
        }

        Future<?> task = service.submit(new Runnable() {
            @Override
            public void run() {
                // Reads orderId when the task runs, not when it was queued, so a delayed task
                // writes the newest value.
                editor.putInt(ORDER_KEY, orderId);
                editor.apply();
            }
        });

        saveTasks.add(task);
    }
}
