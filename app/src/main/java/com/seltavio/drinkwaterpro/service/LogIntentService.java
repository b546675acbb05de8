/*
 * Handles log requests on the IntentService worker thread. The write action appends the
 * log_content extra to the TrackerLog file, and the no_reminder send action builds a debug report
 * and passes it to TrackerLog.reportText. A null intent, a null action or any other action does
 * nothing.
 */
package com.seltavio.drinkwaterpro.service;

import android.app.IntentService;
import android.content.Intent;

import com.seltavio.common.TrackerLog;
import com.seltavio.drinkwaterpro.developer.DebugReport;

public class LogIntentService extends IntentService {

    public LogIntentService() {
        super("LogService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        if ("com.seltavio.drinkwaterpro.log.write".equals(action)) {
            String log = intent.getStringExtra("log_content");
            TrackerLog.getInstance(this).appendToFile(log);
        } else if ("com.seltavio.drinkwaterpro.log.send.no_reminder".equals(action)) {
            String info = DebugReport.buildDebugReport(this);
            TrackerLog.reportText(this, info);
        }
    }
}
