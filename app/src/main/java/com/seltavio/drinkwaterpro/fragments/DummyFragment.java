/*
 * Abstract base for fragments whose layout comes from getLayoutId(). onCreate caches the host
 * activity and creates a DialogHelper, onCreateView inflates the layout, and resume and pause
 * reach the helper only when inflation succeeded.
 */
package com.seltavio.drinkwaterpro.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.seltavio.common.DialogHelper;
import com.seltavio.common.ErrorDialog;

public abstract class DummyFragment extends Fragment {
    /**
     * Captured once in onCreate from getActivity().
     */
    protected Activity activity;
    /**
     * Protected so subclasses can skip their own view setup when onCreateView returned null.
     */
    protected boolean inflateFailed = false;
    private DialogHelper dialogHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        dialogHelper = new DialogHelper();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = null;
        try {
            // On failure a null view is returned and inflateFailed is set for subclasses and the
            // dialog helper calls.
            v = inflater.inflate(getLayoutId(), container, false);
        } catch (Exception e) {
            e.printStackTrace();
            inflateFailed =true;
            new ErrorDialog(getActivity()).show();
        }
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!inflateFailed) {
            dialogHelper.resume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (!inflateFailed) {
            dialogHelper.pause();
        }
    }

    /**
     * Layout inflated in onCreateView; if inflating it throws, the error dialog is shown instead.
     */
    protected abstract int getLayoutId();
}
