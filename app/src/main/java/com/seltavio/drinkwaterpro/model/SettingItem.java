package com.seltavio.drinkwaterpro.model;

import android.widget.AdapterView;

/**
 * A row of a settings list: its title, whether it is enabled, and what a click on it does.
 */
public class SettingItem {

    private String title;
    private boolean enable = true;
    private AdapterView.OnItemClickListener action;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public AdapterView.OnItemClickListener getAction() {
        return action;
    }

    public void setAction(AdapterView.OnItemClickListener action) {
        this.action = action;
    }
}
