package com.seltavio.drinkwaterpro.model;

/**
 * A settings row with an on/off state, shown as a switch (ReminderEntry) or a check box
 * (WaterRecord).
 */
public class ReminderBase extends SettingItem2 {

    private boolean checked;

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
