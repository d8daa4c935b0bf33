/*
 * Keeps the app's small persistent settings in one private SharedPreferences file named by
 * MY_SHARED_INFO, and checks network state. Every method opens that same file from the given
 * Context, so the key constants below are what ties a writer to its reader: a value saved by
 * saveSharedInfo, saveMenuLink or saveMyBannerLink comes back only through the same key. Missing
 * keys fall back to the default each getter passes. getUserId also writes on its first call,
 * seeding both the user id and the rate time.
 */
package com.fendano.sudannewspapers;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class MyHelper {
    public static final String MY_SHARED_INFO = "mySharedInfo";
    public static final String BANNER_PREF = "banner";
    public static final String INTERSTITIAL_PREF = "interstitial";
    public static final String APP_LINK_PREF = "applink";
    public static final String DEV_LINK_PREF = "devlink";
    public static final String APP_USER_ID = "userid";
    public static final String APP_RATE_TIME = "rateTime";
    public static final String AD_COUNT_PREF = "addcount";
    public static final String MENU_LINK_TEXT = "menulinktext";
    public static final String MENU_LINK_URL = "menulinkurl";
    public static final String MY_BANNER_ON = "mybanner";
    public static final String MY_BANNER_LINK_TEXT = "mybannerlinktext";
    public static final String MY_BANNER_LINK_URL = "mybannerlinkurl";

    /**
     * Stores under the literal key "lastTime" rather than a constant. apply() updates the
     * in-memory copy at once and writes to disk in the background, so getLastTime sees the value
     * immediately.
     */
    public static void saveLastTime(Context context, long lastTime) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(MY_SHARED_INFO, Context.MODE_PRIVATE);
        sharedPreferences.edit().putLong("lastTime", lastTime).apply();
    }

    /**
     * Returns 0 until saveLastTime has stored a value.
     */
    public static long getLastTime(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(MY_SHARED_INFO, Context.MODE_PRIVATE);
        return sharedPreferences.getLong("lastTime", 0);
    }

    /**
     * Each of the four values goes through its own edit and apply, so each is written separately.
     * Storing null for one removes that key, and its getter then returns its default.
     */
    public static void saveSharedInfo(Context context, String banner, String inter, String appLink, String devLink) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(MY_SHARED_INFO, Context.MODE_PRIVATE);
        sharedPreferences.edit().putString(BANNER_PREF, banner).apply();
        sharedPreferences.edit().putString(INTERSTITIAL_PREF, inter).apply();
        sharedPreferences.edit().putString(APP_LINK_PREF, appLink).apply();
        sharedPreferences.edit().putString(DEV_LINK_PREF, devLink).apply();
    }

    public static String getBannerId(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(MY_SHARED_INFO, Context.MODE_PRIVATE);
        // The empty string is the fallback until saveSharedInfo has stored an id;
        // getInterstitialId behaves the same way.
        return sharedPreferences.getString(BANNER_PREF, "");
    }

    public static String getInterstitialId(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(MY_SHARED_INFO, Context.MODE_PRIVATE);
        return sharedPreferences.getString(INTERSTITIAL_PREF, "");
    }

    public static String getAppLink(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(MY_SHARED_INFO, Context.MODE_PRIVATE);
        // Falls back to a fixed site link until saveSharedInfo stores one; getDeveloperLink uses
        // the same fallback.
        return sharedPreferences.getString(APP_LINK_PREF, "http://www.newsapp.example");
    }

    public static String getDeveloperLink(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(MY_SHARED_INFO, Context.MODE_PRIVATE);
        return sharedPreferences.getString(DEV_LINK_PREF, "http://www.newsapp.example");
    }

    /**
     * Returns an id for this install, measured in seconds since the epoch and created lazily on
     * the first call that finds 0 stored.
     */
    public static long getUserId(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(MY_SHARED_INFO, Context.MODE_PRIVATE);
        long userId = sharedPreferences.getLong(APP_USER_ID, 0);

        // First call: derive the id from the current time and start the rate timer with it
        if (userId == 0) {
            // Integer division drops the milliseconds: 1,600,000,123,456 ms gives 1,600,000,123,
            // which is nonzero, so every later call takes the stored value unchanged.
            userId = System.currentTimeMillis() / 1000L;
            sharedPreferences.edit().putLong(APP_USER_ID, userId).apply();
            sharedPreferences.edit().putLong(APP_RATE_TIME, userId).apply();
        }

        return userId;
    }

    /**
     * A fresh install reads 0; updateAdCount overwrites this value with its argument rather than
     * adding to it.
     */
    public static int getAdCount(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(MY_SHARED_INFO, Context.MODE_PRIVATE);
        return sharedPreferences.getInt(AD_COUNT_PREF, 0);
    }

    public static void updateAdCount(Context context, int count) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(MY_SHARED_INFO, Context.MODE_PRIVATE);
        sharedPreferences.edit().putInt(AD_COUNT_PREF, count).apply();
    }

    public static void saveMenuLink(Context context, String text, String url) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(MY_SHARED_INFO, Context.MODE_PRIVATE);
        sharedPreferences.edit().putString(MENU_LINK_TEXT, text).apply();
        sharedPreferences.edit().putString(MENU_LINK_URL, url).apply();
    }

    public static void saveMyBannerLink(Context context, int on, String text, String url) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(MY_SHARED_INFO, Context.MODE_PRIVATE);
        sharedPreferences.edit().putInt(MY_BANNER_ON, on).apply();
        sharedPreferences.edit().putString(MY_BANNER_LINK_TEXT, text).apply();
        sharedPreferences.edit().putString(MY_BANNER_LINK_URL, url).apply();
    }

    /**
     * Replaces the time that getUserId first seeds; getRateTime reads it back and gives 0 only if
     * neither has run.
     */
    public static void updateRateTime(Context context, long time) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(MY_SHARED_INFO, Context.MODE_PRIVATE);
        sharedPreferences.edit().putLong(APP_RATE_TIME, time).apply();
    }

    public static long getRateTime(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(MY_SHARED_INFO, Context.MODE_PRIVATE);
        return sharedPreferences.getLong(APP_RATE_TIME, 0);
    }

    /**
     * Returns false when there is no active network at all (getActiveNetworkInfo gives null);
     * otherwise it reports whether that network is connected.
     */
    public static boolean isConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }
}
