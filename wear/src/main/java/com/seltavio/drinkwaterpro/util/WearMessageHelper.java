package com.seltavio.drinkwaterpro.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows one message at a time as a toast, until dismissed or replaced.
 */
public class WearMessageHelper {
    private final Context context;
    private Toast toast;

    public WearMessageHelper(Context context) {
        this.context = context;
    }

    public void showMessage(String message) {
        dismiss();
        toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
        toast.show();
    }

    public void dismiss() {
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
    }
}
