/*
 * Persists SDK settings and identifiers in a private SharedPreferences file and answers device
 * queries for orientation and mobile connectivity. initialize must run before any other method,
 * since the preferences and context stay null until then. Getters return null for unset keys, with
 * two exceptions: the server URL falls back to Constants.HostUrl, and the random UID is generated
 * and saved on first read. Setters write with apply.
 */
package com.mivetro.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.mivetro.constants.Constants;
import com.mivetro.profiling.Profiling;

import java.util.UUID;

/**
 * Класс для хранения настроек
 */
public class Configuration {

    private static Configuration instance;

    /**
     * Preferences file name; the string fields below are key names inside it.
     */
    private static String configPrefs = "configuration";
    private static String RandomUID = "randomUID";
    private static String AppIdKey = "appId";
    private static String CloseButtonKey = "closeButton";
    private static String ServerURL = "serverURL";
    private static String AppUserId = "appuserId";

    private SharedPreferences sharedPrefs;

    private Context context;

    public static Configuration getInstance() {
        if (instance == null)
            instance = new Configuration();
        return instance;
    }

    public void initialize(Context context) {
        this.context = context;

        sharedPrefs = context.getSharedPreferences(configPrefs, Context.MODE_PRIVATE);
    }

    public String getRandomUID() {
        String random = sharedPrefs.getString(RandomUID, null);
        // apply writes to disk asynchronously but updates the in-memory preferences at once. A
        // later read in the same process therefore returns this UID instead of generating a new
        // one.
        if (random == null) {
            random = generateNewUID();
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString(RandomUID, random);
            editor.apply();
        }
        return random;
    }

    public String getAppID() {
        return sharedPrefs.getString(AppIdKey, null);
    }

    public void setAppId(String appId) {
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString(AppIdKey, appId);
        editor.apply();
    }

    public String getCloseButtonURL() {
        return sharedPrefs.getString(CloseButtonKey, null);
    }

    public void setCloseButtonURL(String url) {
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString(CloseButtonKey, url);
        editor.apply();
    }

    public String getServerURL() {
        String serverUrl = sharedPrefs.getString(ServerURL, null);
        // The fallback is not saved, so changing Constants.HostUrl affects every install that
        // never called setServerURL.
        if (serverUrl == null)
            serverUrl = Constants.HostUrl;
        return serverUrl;
    }

    public void setServerURL(String url) {
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString(ServerURL, url);
        editor.apply();
    }

    public void setAppUserId(String userId) {
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString(AppUserId, userId);
        editor.apply();

        // Also hands the id to Profiling, so both hold the same user id.
        Profiling.setGameUserId(userId);
    }

    public String getAppUserId() {
        return sharedPrefs.getString(AppUserId, null);
    }

    public int getCurrentOrientation() {
        // Returns the int orientation constant of the current resources, such as
        // ORIENTATION_PORTRAIT or ORIENTATION_LANDSCAPE.
        return context.getResources().getConfiguration().orientation;
    }

    public boolean isMobileNetwork() {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
            // True only for a connected or connecting network of mobile type. Wi-Fi, no network,
            // or any exception (such as running without the network-state permission) gives false.
            if (isConnected && activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)
                return true;
        } catch (Exception ignored) {}
        return false;
    }

    private String generateNewUID() {
        String util = UUID.randomUUID().toString();
        // Integer division drops the milliseconds, giving whole seconds since the epoch, so the
        // result has the form "<seconds>-<uuid>".
        String time = Long.valueOf(System.currentTimeMillis()/1000).toString();

        return time + "-" + util;
    }
}
