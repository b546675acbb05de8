package com.seltavio.common;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows dialog fragments tagged with their class name, so callers can look them up by it, and
 * closes them when the host pauses.
 */
public class FragmentHelper {

    private final FragmentManager fragmentManager;
    private final List<DialogFragment> shown = new ArrayList<DialogFragment>();

    public FragmentHelper(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public void show(DialogFragment fragment) {
        fragment.show(fragmentManager, fragment.getClass().getName());
        shown.add(fragment);
    }

    public void pause() {
        for (DialogFragment fragment : shown) {
            if (fragment.isAdded()) {
                fragment.dismissAllowingStateLoss();
            }
        }
        shown.clear();
    }

    public void release() {
        pause();
    }
}
