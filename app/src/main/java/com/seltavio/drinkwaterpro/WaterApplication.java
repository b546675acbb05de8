/*
 * Starts app-wide services each time the process starts. In order, it sets up crash reporting
 * through Fabric and a default CrashReportHandler, initialises App, and starts
 * AutoCheckUpdateConfigService once its check time has passed. It then starts UpdateIntentService
 * when the version stored from the last run differs from the installed one. attachBaseContext
 * installs MultiDex before onCreate runs.
 */
package com.seltavio.drinkwaterpro;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.support.multidex.MultiDex;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.ndk.CrashlyticsNdk;
import com.seltavio.common.App;
import com.seltavio.common.AppUtils;
import com.seltavio.common.CrashReportHandler;
import com.seltavio.drinkwaterpro.recommend.AutoCheckUpdateConfigService;
import com.seltavio.drinkwaterpro.recommend.RecommendConfig;
import com.seltavio.drinkwaterpro.service.UpdateIntentService;
import com.seltavio.drinkwaterpro.util.Preferences;

import io.fabric.sdk.android.Fabric;

public class WaterApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics(), new CrashlyticsNdk());
        App.init(getApplicationContext());
        // The instanceof check keeps an already installed CrashReportHandler rather than replacing
        // it with a second one.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashReportHandler))
            Thread.setDefaultUncaughtExceptionHandler(new CrashReportHandler(getApplicationContext()));
        scheduleUpdateCheck();
        // An upgrade: the version the last run stored differs from the installed one.
        Preferences preferences = Preferences.getInstance(this);
        if (!preferences.isFirstBoot() && preferences.getCurrentVersion() != AppUtils.getVersionCode(this))
            startService(new Intent(this, UpdateIntentService.class));
    }

    private void scheduleUpdateCheck() {
        // The check runs only when the current time is later than the time RecommendConfig holds;
        // a stored time in the future skips it for this launch.
        if(System.currentTimeMillis() > RecommendConfig.getNextUpdateCheckTime(this))
            startService(new Intent(this, AutoCheckUpdateConfigService.class));
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install has to run here, before onCreate, so that classes in secondary dex
        // files can be loaded.
        MultiDex.install(this);
    }
}
