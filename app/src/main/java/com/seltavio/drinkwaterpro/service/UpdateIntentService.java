/*
 * Runs VersionMigrator.migrate on the IntentService worker thread for each intent received,
 * ignoring the intent's contents.
 */
package com.seltavio.drinkwaterpro.service;

import android.app.IntentService;
import android.content.Intent;

import com.seltavio.drinkwaterpro.update.VersionMigrator;

public class UpdateIntentService extends IntentService {

    public UpdateIntentService(String name) {
        super(name);
    }

    /**
     * The system creates services through a no-argument constructor, which supplies the worker
     * thread name.
     */
    public UpdateIntentService() {
        super("UpdateIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        new VersionMigrator(this).migrate();
    }
}
