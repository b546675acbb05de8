package com.seltavio.common;

import android.content.Context;
import android.support.v7.app.AlertDialog;

import com.seltavio.drinkwaterpro.R;

/**
 * Tells the user that a screen or the data could not be loaded and that reinstalling the app is
 * advised.
 */
public class ErrorDialog {

    private final Context context;

    public ErrorDialog(Context context) {
        this.context = context;
    }

    public void show() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.tip);
        builder.setMessage(R.string.error_reinstall);
        builder.setPositiveButton(R.string.btnOK, null);
        builder.show();
    }
}
