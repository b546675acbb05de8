package com.seltavio.drinkwaterpro;

import android.support.wearable.view.WearableListView;

/**
 * Hands a tap on a cup row to CupsActivity; a tap above the list does nothing.
 */
public class CupClickListener implements WearableListView.ClickListener {
    private final CupsActivity activity;

    public CupClickListener(CupsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(WearableListView.ViewHolder viewHolder) {
        activity.onCupClicked(viewHolder);
    }

    @Override
    public void onTopEmptyRegionClick() {
    }
}
