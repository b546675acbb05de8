/*
 * Builds intents from string resources and the app's own package name and version, and starts each
 * through a chooser from the held activity.
 */
package com.seltavio.common;

import android.app.Activity;
import android.content.Intent;

import com.seltavio.drinkwaterpro.R;

/**
 * Share, feedback and translation help, each handed to another app through an intent.
 */
public class ShareHelper {

    private final Activity activity;

    public ShareHelper(Activity activity) {
        this.activity = activity;
    }

    public void share() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.share_sub));
        intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.app_name)
                + " https://play.google.com/store/apps/details?id=" + activity.getPackageName());
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.sharetitle)));
    }

    /**
     * An email to the feedback address with the device, the version and the logs attached.
     */
    public void sendFeedback() {
        // The multiple-send action is the one that carries a list of attachment streams;
        // attachLogs runs before startActivity so its additions are on the intent when it is
        // handed over.
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        // The mail MIME type narrows the chooser to apps that send email.
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{activity.getString(R.string.mailAddress)});
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.feedback_title)
                + " " + activity.getString(R.string.app_name) + " v" + AppUtils.getVersionName(activity));
        // The two leading newlines leave room for the user's text above the device line; an
        // unknown version leaves the subject ending in " v".
        intent.putExtra(Intent.EXTRA_TEXT, "\n\nModel:" + android.os.Build.MODEL
                + ", OS:v" + android.os.Build.VERSION.RELEASE);
        SyncManager.attachLogs(intent, activity);
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.feedback_title)));
    }

    /**
     * An email to the same address offering help with the translation.
     */
    public void openTranslationPage() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{activity.getString(R.string.mailAddress)});
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.page02localization)
                + " " + activity.getString(R.string.app_name));
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.page02localization)));
    }
}
