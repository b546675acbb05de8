package com.seltavio.drinkwaterpro;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.seltavio.common.AppInitializer;
import com.seltavio.common.DialogHelper;
import com.seltavio.common.ErrorDialog;
import com.seltavio.drinkwaterpro.util.Preferences;

public class BaseActivity extends AppCompatActivity {

    protected DialogHelper dialogHelper;
    protected boolean contentFailed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Preferences pref = new Preferences(this);
        int language = pref.getLanguage();
        // The language is applied before onInit so that subclass setup sees the chosen locale.
        AppInitializer.applyLanguage(this, language);
        dialogHelper = new DialogHelper();
        onInit();
    }

    /**
     * A hook for subclasses, called at the end of onCreate.
     */
    public void onInit(){

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Skipped after a failed setContentView, while the error dialog replaces the content.
        if(!contentFailed) {
            dialogHelper.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(!contentFailed) {
            dialogHelper.onPause();
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        try {
            super.setContentView(layoutResID);
        } catch (Exception e) {
            // Show an error screen instead of crashing when the layout cannot be inflated
            e.printStackTrace();
            contentFailed = true;
            // contentFailed stays true for the rest of this activity instance.
            new ErrorDialog(this).show();
        }
    }

    protected void showDialog(Dialog dialog) {
        // The dialog helper shows the dialog and keeps it, to hide and show it again with this
        // screen.
        dialogHelper.addDialog(dialog);
    }

}
