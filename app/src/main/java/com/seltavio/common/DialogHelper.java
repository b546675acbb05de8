package com.seltavio.common;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the dialogs of one screen. When the screen pauses, the dialogs still open are hidden;
 * when it resumes they are shown again. Dialogs closed in between are forgotten.
 */
public class DialogHelper {

    private final List<Dialog> dialogs = new ArrayList<Dialog>();
    private final List<Dialog> hidden = new ArrayList<Dialog>();

    /**
     * Shows the dialog and keeps it.
     */
    public void show(Dialog dialog) {
        dialogs.add(dialog);
        dialog.show();
    }

    public void addDialog(Dialog dialog) {
        show(dialog);
    }

    /**
     * For dialogs that bring their own content view: no title, no window background. The dialog
     * is shown and kept; the caller sets its content view afterwards.
     */
    public void applyStyle(Dialog dialog) {
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        show(dialog);
    }

    public void pause() {
        hidden.clear();
        for (Dialog dialog : dialogs) {
            if (dialog.isShowing()) {
                dialog.hide();
                hidden.add(dialog);
            }
        }
        dialogs.clear();
        dialogs.addAll(hidden);
    }

    public void onPause() {
        pause();
    }

    public void dismiss() {
        for (Dialog dialog : dialogs) {
            dialog.dismiss();
        }
        dialogs.clear();
        hidden.clear();
    }

    public void resume() {
        for (Dialog dialog : hidden) {
            dialog.show();
        }
        hidden.clear();
    }

    public void onResume() {
        resume();
    }

    public void restore() {
        resume();
    }
}
