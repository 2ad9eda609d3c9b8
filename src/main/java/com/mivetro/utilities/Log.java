package com.mivetro.utilities;

/**
 * Обертка на системный Log
 */
public class Log {

    private static final String TAG = "mivetro";
    /**
     * Info messages stay off until this flag is set to true.
     */
    public static boolean enableLogs = false;

    // Этот метод будет писать информативные сообщения в лог
    public static void log(String mes) {
        if (enableLogs)
            android.util.Log.i(TAG, mes);
    }

    // Этот метод будет писать предупреждения в лог
    public static void warning(String mes) {
        // Warnings are always written, regardless of enableLogs.
        android.util.Log.w(TAG, mes);
    }
}
