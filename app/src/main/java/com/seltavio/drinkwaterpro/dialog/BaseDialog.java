/*
 * Template for the app's alert dialogs: subclasses name a layout, add buttons and bind views, and
 * onCreate calls these in a fixed order.
 */
package com.seltavio.drinkwaterpro.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;

public abstract class BaseDialog extends AlertDialog {

    protected BaseDialog(Context context) {
        super(context);
    }

    protected BaseDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The view and buttons are set before super.onCreate, where AlertDialog installs its
        // content. initViews runs afterwards so that findViewById finds the inflated views.
        setView(LayoutInflater.from(getContext()).inflate(layoutId(), null));
        setupButtons();
        super.onCreate(savedInstanceState);
        initViews();
    }

    protected DialogInterface.OnClickListener clickListener;

    public void setClickListener(DialogInterface.OnClickListener listener) {
        this.clickListener = listener;
    }

    abstract int layoutId();

    abstract void initViews();

    abstract void setupButtons();

}
