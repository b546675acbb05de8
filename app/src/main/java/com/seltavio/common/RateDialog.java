/*
 * Shows a review prompt and logs the user's choice as an analytics event. The positive button
 * opens the store page for this package and writes ACCESS_COUNT = 11 into the package-named shared
 * preferences. The negative button only logs. DialogHelper holds the shown dialog so that callers
 * can dismiss or restore it later through this object.
 */
package com.seltavio.common;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;

import com.seltavio.analytics.GoogleAnalyticsHelper;
import com.seltavio.drinkwaterpro.R;

public class RateDialog {

    private Context context;
    private DialogHelper dialog;

    public RateDialog(Context context){
        this.context = context;
        dialog = new DialogHelper();
    }

    public void showRateDialog(){
        // This event fires on every show, before the user picks anything.
        GoogleAnalyticsHelper.sendEvent(context, "AppRate", "Like", "");

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setMessage(R.string.rate_review_message);
        builder.setNegativeButton(R.string.reject, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                GoogleAnalyticsHelper.sendEvent(context, "AppRate", "Like", "NoReview");
            }
        });

        builder.setPositiveButton(R.string.give_5star, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                GoogleAnalyticsHelper.sendEvent(context, "AppRate", "Like", "LeaveReview");
                AppUtils.openStorePage(context, context.getPackageName());
                markRated();
            }
        });

        // Showing through DialogHelper is what lets dismissRateDialog and restoreRateDialog act on
        // this dialog afterwards.
        dialog.show(builder.create());
    }

    private void markRated() {
        SharedPreferences pref = context.getSharedPreferences(
                context.getPackageName(), Context.MODE_PRIVATE);
        // Overwrites any existing count with 11. apply writes asynchronously, so the store page
        // may open before the value reaches disk.
        pref.edit().putInt("ACCESS_COUNT", 11).apply();

    }

    public void dismissRateDialog(){
        dialog.dismiss();
    }

    public void restoreRateDialog(){
        dialog.restore();
    }
}
