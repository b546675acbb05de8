/*
 * Maintains a list of AlarmSchedule entries, each with a time, an enabled flag and a weekday
 * bitmask, and reconciles entries that share a time by merging or trimming their weekday bits when
 * one is added or edited. It also returns the enabled entries for given days sorted by time of
 * day, and reorders the whole list. The field is created lazily by getSchedules, which each method
 * calls before touching it.
 */
package com.seltavio.drinkwaterpro.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ReminderSchedules {

    private List<AlarmSchedule> schedules = null;

    public ReminderSchedules() {
        super();
    }

    public ReminderSchedules(List<AlarmSchedule> schedules) {
        this.schedules = schedules;
    }

    public List<AlarmSchedule> getSchedules() {
        if (schedules == null) {
            schedules = new ArrayList<>();
        }
        return schedules;
    }

    /**
     * Every existing entry at the same time is reconciled with alarm before alarm is appended:
     * enabled entries give their days to alarm and are dropped, disabled entries lose the days
     * alarm covers. For days within 0x7F, diff is item & ~alarm, so item 0x1F and alarm 0x03 give
     * 0x1C; an entry left with no days is removed.
     */
    public void add(AlarmSchedule alarm) {
        List<AlarmSchedule> forRemoved = new ArrayList<>();

        for (int i = 0; i < getSchedules().size(); i++) {
            AlarmSchedule item = schedules.get(i);
            if (!item.timeEqual(alarm)) {
                continue;
            }
            if (item.isEnable()) {
                alarm.setWeekdays(item.getWeekdays() | alarm.getWeekdays());
                forRemoved.add(item);
            } else {
                int diff = (item.getWeekdays() & alarm.getWeekdays()) ^ (item.getWeekdays() & 0x7F);
                if (diff != 0) {
                    item.setWeekdays(diff);
                } else {
                    forRemoved.add(item);
                }
            }
        }

        // Removal waits until the scan ends so the loop's indices do not shift.
        for (AlarmSchedule item : forRemoved) {
            schedules.remove(item);
        }

        schedules.add(alarm);
    }

    public void delete(int location) {
        if (location > getSchedules().size() - 1 || location < 0) {
            return;
        }
        getSchedules().remove(location);
    }

    /**
     * Reconciles other entries against alarm, skipping the one at location, which is not changed
     * here. Because of the break only the first same-time entry is handled: with the same enable
     * state its days merge into alarm and it is dropped, otherwise it loses the overlapping days
     * as in add.
     */
    public void update(int location, AlarmSchedule alarm) {

        List<AlarmSchedule> forRemoved = new ArrayList<>();

        for (int i = 0; i < getSchedules().size(); i++) {
            AlarmSchedule item = schedules.get(i);
            if (i == location) {
                continue;
            }
            if (item.timeEqual(alarm)) {
                if (item.isEnable() == alarm.isEnable()) {
                    alarm.setWeekdays(alarm.getWeekdays() | item.getWeekdays());
                    forRemoved.add(item);
                } else {
                    int diff = (item.getWeekdays() & alarm.getWeekdays()) ^ (item.getWeekdays() & 0x7F);
                    if (diff != 0) {
                        item.setWeekdays(diff);
                    } else {
                        forRemoved.add(item);
                    }
                }
                break;
            }
        }

        for (AlarmSchedule item : forRemoved) {
            schedules.remove(item);
        }
    }

    /**
     * weekday is a bitmask and an enabled entry qualifies if it shares any bit with it. Results
     * sort by minute of day, so 7:30 (450) comes before 9:05 (545).
     */
    public List<AlarmSchedule> getSchedulesOfWeekday(int weekday) {
        List<AlarmSchedule> items = new ArrayList<>();
        for (AlarmSchedule schedule : getSchedules()) {
            if (schedule.isEnable()) {
                if ((schedule.getWeekdays() & weekday) != 0) {
                    items.add(schedule);
                }
            }
        }
        Collections.sort(items, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareTime((AlarmSchedule) o1, (AlarmSchedule) o2);
            }

            public int compareTime(AlarmSchedule s1, AlarmSchedule s2) {
                return (s1.getHour() * 60 + s1.getMinute()) - (s2.getHour() * 60 + s2.getMinute());
            }
        });
        return items;
    }

    /**
     * Rebuilds the list with enabled entries first and disabled ones after, each group sorted by
     * minute of day; Collections.sort is stable, so equal times keep their prior order.
     */
    public void reOrder() {
        ArrayList<AlarmSchedule> reminders = new ArrayList<>();
        ArrayList<AlarmSchedule> alarms = new ArrayList<>();
        for (int i = 0; i < getSchedules().size(); i++) {
            AlarmSchedule item = schedules.get(i);
            if (item.isEnable()) {
                reminders.add(item);
            } else {
                alarms.add(item);
            }
        }
        schedules.clear();
        Comparator comparator = new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareTime((AlarmSchedule) o1, (AlarmSchedule) o2);
            }

            public int compareTime(AlarmSchedule s1, AlarmSchedule s2) {
                return (s1.getHour() * 60 + s1.getMinute()) - (s2.getHour() * 60 + s2.getMinute());
            }
        };
        Collections.sort(reminders, comparator);
        Collections.sort(alarms, comparator);
        schedules.addAll(reminders);
        schedules.addAll(alarms);
    }

}
