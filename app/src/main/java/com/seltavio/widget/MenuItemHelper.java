package com.seltavio.widget;

/**
 * One entry of a CustomPopupMenu: an id and its title.
 */
public class MenuItemHelper {

    private final int id;
    private final String title;

    public MenuItemHelper(int id, String title) {
        this.id = id;
        this.title = title;
    }

    public int getId() {
        return id;
    }

    public int getItemId() {
        return getId();
    }

    @Override
    public String toString() {
        return title;
    }
}
