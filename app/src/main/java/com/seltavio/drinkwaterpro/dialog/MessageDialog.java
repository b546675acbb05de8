package com.seltavio.drinkwaterpro.dialog;

import android.content.Context;
import android.support.v7.app.AlertDialog;

import com.seltavio.drinkwaterpro.R;

/**
 * Shows a message with an OK button that closes it.
 */
public class MessageDialog {

    public static void show(Context context, String message) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(R.string.btnOK, null)
                .show();
    }
}
