/*
 * log writes info lines only while enableLogs is set, and warning always writes, whatever the
 * flag.
 */
package com.mivetro.profiling.utilities;

import android.util.Log;

public class LogProfiling {
    public static boolean enableLogs = false;

    public static void log(String text) {
        if (enableLogs) {
            Log.i("acmesdkProfiling", text);
        }
    }

    public static void warning(String text) {
        Log.w("acmesdk", text);
    }
}
