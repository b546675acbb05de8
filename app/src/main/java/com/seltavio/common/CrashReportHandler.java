package com.seltavio.common;

import android.content.Context;

/**
 * Logs and reports an uncaught exception through TrackerLog, then hands it on to the handler that
 * was installed before this one.
 */
public class CrashReportHandler implements Thread.UncaughtExceptionHandler {

    private final Context context;
    private final Thread.UncaughtExceptionHandler previous;

    public CrashReportHandler(Context context) {
        this.context = context;
        this.previous = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        TrackerLog.getInstance(context).logException(ex, true);
        TrackerLog.reportException(context, ex, true);
        if (previous != null) {
            previous.uncaughtException(thread, ex);
        }
    }
}
