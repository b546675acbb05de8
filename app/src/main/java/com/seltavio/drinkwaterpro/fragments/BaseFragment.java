/*
 * Abstract base for fragments that inflate the layout a subclass names in getLayoutId and pass
 * resume and pause on to a DialogHelper built in onCreate. If inflation throws, it logs the error,
 * shows an ErrorDialog and sets viewCreateFailed, which subclasses can read. Subclasses register
 * their dialogs through trackDialog.
 */
package com.seltavio.drinkwaterpro.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.seltavio.common.DialogHelper;
import com.seltavio.common.ErrorDialog;

public abstract class BaseFragment extends Fragment {

    /**
     * Set in onCreate, so it stays null until then.
     */
    protected Activity activity;
    protected boolean viewCreateFailed;

    private DialogHelper dialogHelper;

    /**
     * Layout resource inflated by onCreateView; any exception it causes is caught there.
     */
    protected abstract int getLayoutId();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        dialogHelper = new DialogHelper();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = null;
        try {
            // attachToRoot is false because the fragment manager adds the returned view to
            // container itself.
            root = inflater.inflate(getLayoutId(), container, false);
        } catch (Exception ex) {
            ex.printStackTrace();
            // Once set, onResume and onPause skip the dialog helper. The returned root stays null.
            viewCreateFailed = true;
            ErrorDialog ad = new ErrorDialog(getActivity());
            ad.show();
        }
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!viewCreateFailed) {
            dialogHelper.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (!viewCreateFailed) {
            dialogHelper.onPause();
        }
    }

    /**
     * Hands the dialog to the dialog helper created in onCreate. Calling this before onCreate finds the
     * dialog helper still null.
     */
    protected void trackDialog(Dialog dialog) {
        dialogHelper.addDialog(dialog);
    }
}
