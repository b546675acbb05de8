package com.seltavio.drinkwaterpro.model;

/**
 * A day-schedule entry. type: 1 wake-up/sleep range, 2 meal time, 3 other range, 4 whole day off,
 * 5 fixed-time reminder. weekdays is a mask with bit 0 Sunday to bit 6 Saturday. The field names
 * are the JSON keys that Gson writes and JsonConverter reads back.
 */
public class Schedule {

    private String name;
    private int type;
    private int weekdays;
    private boolean enable;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getWeekdays() {
        return weekdays;
    }

    public void setWeekdays(int weekdays) {
        this.weekdays = weekdays;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }
}
