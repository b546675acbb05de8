package com.seltavio.drinkwaterpro.model;

/**
 * A schedule at one time of day: a fixed-time reminder (type 5) or, through its subclasses, a meal
 * time (type 2).
 */
public class AlarmSchedule extends Schedule {

    private int hour;
    private int minute;

    public AlarmSchedule() {
    }

    public AlarmSchedule(int hour, int minute) {
        this.hour = hour;
        this.minute = minute;
    }

    public int getHour() {
        return hour;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public int getMinute() {
        return minute;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }

    public boolean timeEqual(AlarmSchedule other) {
        return hour == other.hour && minute == other.minute;
    }
}
