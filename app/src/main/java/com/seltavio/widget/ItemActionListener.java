package com.seltavio.widget;

import android.support.v7.widget.RecyclerView;

/**
 * Row buttons of an editable list call back through this.
 */
public interface ItemActionListener {

    void deleteCup(RecyclerView.ViewHolder holder);

    void editCup(RecyclerView.ViewHolder holder);
}
