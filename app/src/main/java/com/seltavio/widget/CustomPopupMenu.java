/*
 * Collects id and title entries. Each show builds a new modal list popup under the anchor that
 * lists their titles and hands the chosen entry to the listener. The entries are read when show
 * runs and the listener when a row is clicked, so add entries before showing.
 */
package com.seltavio.widget;

import android.content.Context;
import android.support.v7.widget.ListPopupWindow;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A drop-down list of menu entries under an anchor view.
 */
public class CustomPopupMenu {

    /**
     * Override either name; a choice reaches onMenuItemClick, which by default passes it on to
     * onItemClick.
     */
    public interface ListPopupMenuListener {
        default void onMenuItemClick(MenuItemHelper item) {
            onItemClick(item);
        }

        default void onItemClick(MenuItemHelper item) {
        }
    }

    private final Context context;
    private final List<MenuItemHelper> items = new ArrayList<MenuItemHelper>();
    /**
     * Null until set; a click then only closes the popup.
     */
    private ListPopupMenuListener listener;

    public CustomPopupMenu(Context context) {
        this.context = context;
    }

    public void addItem(int id, int titleResId) {
        items.add(new MenuItemHelper(id, context.getString(titleResId)));
    }

    public void setOnMenuItemClickListener(ListPopupMenuListener listener) {
        this.listener = listener;
    }

    public void setListener(ListPopupMenuListener listener) {
        setOnMenuItemClickListener(listener);
    }

    public void show(View anchor) {
        final ListPopupWindow popup = new ListPopupWindow(context);
        popup.setAdapter(new ArrayAdapter<MenuItemHelper>(context, android.R.layout.simple_list_item_1, items));
        popup.setAnchorView(anchor);
        // 200 density-independent pixels converted to pixels, e.g. 400 px at density 2.
        popup.setContentWidth(Math.round(200 * context.getResources().getDisplayMetrics().density));
        // Modal makes the popup take focus, and a touch outside closes it.
        popup.setModal(true);
        popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                popup.dismiss();
                if (listener != null) {
                    // The position indexes items directly, because the adapter lists them in the
                    // same order.
                    listener.onMenuItemClick(items.get(position));
                }
            }
        });
        popup.show();
    }
}
