/*
 * Answers package questions through PackageManager and opens store pages with view intents.
 * Lookups turn a missing package into a default ("", 0 or false); the store helpers build a URL
 * from a package name and hand it to openMarket, which starts the activity.
 */
package com.seltavio.common;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

/**
 * Package, version and store helpers.
 */
public class AppUtils {

    /**
     * The package of the home app that handles HOME now, or "" when none resolves.
     */
    public static String getCurrentLauncher(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        // MATCH_DEFAULT_ONLY keeps to activities that can take an implicit intent; with several
        // home apps and no default set, the result can be the system's chooser rather than a
        // launcher, so the package returned is then not a home app.
        ResolveInfo info = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (info == null || info.activityInfo == null) {
            return "";
        }
        return info.activityInfo.packageName;
    }

    /**
     * Reads this app's own package; a NameNotFoundException is printed and turned into null, which
     * the two version getters map to 0 or "".
     */
    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? "" : info.versionName;
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        return isPackageInstalled(context, packageName);
    }

    public static boolean isGmailInstalled(Context context) {
        return isPackageInstalled(context, "com.google.android.gm");
    }

    /**
     * Opens a market URL as given, e.g. from the update config.
     */
    public static void openMarket(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // The context may be an application context, and starting an activity from outside an
        // Activity without this flag throws.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Opens the store page of a package in the market app, or on the web when no market app
     * handles it.
     */
    public static void openStorePage(Context context, String packageName) {
        try {
            openMarket(context, "market://details?id=" + packageName);
        } catch (ActivityNotFoundException e) {
            openMarket(context, "https://play.google.com/store/apps/details?id=" + packageName);
        }
    }

    public static void openMarketPage(Context context, String packageName) {
        openStorePage(context, packageName);
    }
}
