/*
 * Keeps the install referrer from a broadcast intent's "referrer" extra in a private preferences
 * file and reads it back later. onReceive writes and getReferrer reads the same file name and key,
 * so the two must stay in step.
 */
package com.mivetro.profiling;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Stores the install referrer for later use.
 */
@SuppressWarnings("unused")
public class ReferrerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        String referrer = intent.getStringExtra("referrer");

        Log.d("mivetro", "[ReferrerReceiver][onReceive] Refferer = " + referrer);

        SharedPreferences sharedPrefs = context.getSharedPreferences("mivetro-referrer",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString("mivetro-referrer", referrer);
        editor.commit();
    }

    /**
     * Returns null until onReceive has stored a referrer.
     */
    public static String getReferrer(Context c) {
        SharedPreferences sharedPrefs = c.getSharedPreferences("mivetro-referrer",
                Context.MODE_PRIVATE);
        String referrer;
        if (sharedPrefs != null)
            referrer = sharedPrefs.getString("mivetro-referrer", null);
        else
            referrer = null;

        return referrer;
    }
}
