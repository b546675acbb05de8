package com.seltavio.drinkwaterpro.recommend;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The recommend/update config last fetched by AutoCheckUpdateConfigService, kept in the private
 * "RecommendConfig" preferences under the config's own JSON keys, plus the time of the last check.
 */
public class RecommendConfig {

    private static final long HOUR_MILLIS = 60 * 60 * 1000L;

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("RecommendConfig", Context.MODE_PRIVATE);
    }

    private static void putString(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).apply();
    }

    private static void putInt(Context context, String key, int value) {
        getPreferences(context).edit().putInt(key, value).apply();
    }

    public static int getVersion(Context context) {
        return getPreferences(context).getInt("version", 0);
    }

    public static void setVersion(Context context, int version) {
        putInt(context, "version", version);
    }

    /**
     * The "show" value of the config: 0 sends rating straight to the store page.
     */
    public static int getRecommendType(Context context) {
        return getPreferences(context).getInt("show", 0);
    }

    public static void setShow(Context context, int show) {
        putInt(context, "show", show);
    }

    /**
     * Hours between two config checks.
     */
    public static void setUpdateInterval(Context context, int hours) {
        putInt(context, "update_interval", hours);
    }

    public static void recordCheckTime(Context context) {
        getPreferences(context).edit().putLong("check_time", System.currentTimeMillis()).apply();
    }

    /**
     * The last check time plus the update interval (5 hours until a config sets it); 5 hours after
     * the epoch when no check was made yet.
     */
    public static long getNextUpdateCheckTime(Context context) {
        SharedPreferences prefs = getPreferences(context);
        return prefs.getLong("check_time", 0) + prefs.getInt("update_interval", 5) * HOUR_MILLIS;
    }

    public static void setMoreApp(Context context, String value) {
        putString(context, "moreapp", value);
    }

    public static String getImageAd(Context context) {
        return getPreferences(context).getString("imgad", "");
    }

    public static void setImageAd(Context context, String value) {
        putString(context, "imgad", value);
    }

    public static void setTextAd(Context context, String value) {
        putString(context, "textad", value);
    }

    public static String getExitAd(Context context) {
        return getPreferences(context).getString("exitad", "");
    }

    public static void setExitAd(Context context, String value) {
        putString(context, "exitad", value);
    }

    /**
     * The "update" object of the config as JSON text, read by UpdateManager; "" when none.
     */
    public static String getUpdateConfig(Context context) {
        return getPreferences(context).getString("update", "");
    }

    public static void setUpdateInfo(Context context, String value) {
        putString(context, "update", value);
    }

    public static void setExtendsData(Context context, String value) {
        putString(context, "extends_data", value);
    }
}
