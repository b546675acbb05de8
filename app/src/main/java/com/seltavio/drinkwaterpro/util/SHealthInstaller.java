/*
 * Opens the S Health settings screen from an activity when S Health is installed; otherwise it
 * shows a dialog whose OK button opens the S Health store page. The store page is opened through
 * the Samsung store scheme when that store app is enabled, else through a market URI, and
 * AppUtils.openMarketPage is the fallback when starting either fails.
 */
package com.seltavio.drinkwaterpro.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.seltavio.common.AppUtils;
import com.seltavio.drinkwaterpro.R;
import com.seltavio.drinkwaterpro.settings.SHealthSettingActivity;

public class SHealthInstaller {
    /**
     * Used as the context for the package check, the dialog and every started activity.
     */
    private Activity activity;

    public SHealthInstaller(Activity activity) {
        this.activity = activity;
    }

    /**
     * Returns true only when S Health is installed and its settings screen was started; otherwise
     * the dialog is shown and false is returned at once, before the user chooses.
     */
    public boolean openSHealthSettings() {
        if(!isSHealthInstalled()) {
            showInstallDialog();
            return false;
        }
        else {
            Intent intent = new Intent(activity, SHealthSettingActivity.class);
            activity.startActivity(intent);

            return true;
        }
    }

    private void showInstallDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(activity.getString(R.string.shealth_not_install));
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                openSHealthInstallPage();
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {
            }
        });
        // A failure to show the dialog is printed and ignored.
        try {
            builder.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openSHealthInstallPage() {
        try{
            // Any exception from building or starting the intent, such as no app handling the URI,
            // falls through to AppUtils.openMarketPage.
            String url = (isSamsungAppsEnabled()) ? "samsungapps://ProductDetail/com.sec.android.app.shealth" : "market://details?id=com.sec.android.app.shealth";
            Intent actS = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            activity.startActivity(actS);
        }catch(Exception e){
            AppUtils.openMarketPage(activity, "com.sec.android.app.shealth");
        }
    }

    private boolean isSamsungAppsEnabled() {
        try {
            // getPackageInfo throws when the store app is not installed; that is caught and
            // reported as not enabled.
            PackageInfo pInfo = activity.getPackageManager().getPackageInfo("com.sec.android.app.samsungapps", PackageManager.GET_META_DATA);
            return pInfo.applicationInfo.enabled;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private boolean isSHealthInstalled() {
        return AppUtils.isAppInstalled(activity, Actions.FitnessPackages.sHealthPackage);
    }
}
