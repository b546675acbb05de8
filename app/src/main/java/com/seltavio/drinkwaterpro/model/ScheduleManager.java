/*
 * Keeps an ordered list of schedules and reconciles their weekday bitmasks (7 bits, 0x7F meaning
 * every day) whenever a schedule is added, updated or deleted, so entries sharing a name do not
 * claim the same day twice. For types other than 3, any shared day between entries of the same
 * type and name is a conflict, while type 3 entries conflict only when their time ranges also
 * overlap, as judged by conflictDetector. Entries that isSameTime finds equal are merged by
 * joining their weekdays instead of splitting them. A type 1 entry in slot 0 acts as a fallback:
 * add and update may give it the days left over by the other type 1 entries, deleteSchedule never
 * removes it and hands it the days of deleted type 1 entries. The query methods then read the list
 * by weekday mask.
 */
package com.seltavio.drinkwaterpro.model;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Schedule manager is a container for a list of schedules. It keeps the weekdays of schedules with the same type and name free of conflicts.
 */
public class ScheduleManager {

    /**
     * Created lazily by getSchedules, but update, deleteSchedule and reOrder read the field
     * directly, so getSchedules or add must run first.
     */
    private List<Schedule> schedules = null;

    /**
     * Type 1 range covering all seven days (0x7F) from 10:00 to 21:00, so in a list holding only
     * this entry getStartAndEndOfWeekday finds a match for every day.
     */
    public  static RangeSchedule getDefaultWakeupAndSleep(){
        RangeSchedule schedule = new RangeSchedule();
        schedule.setType(1);
        schedule.setName("Wakeup&Sleep");
        schedule.setEnable(true);
        schedule.setWeekdays(0x7F);
        schedule.setStartHour(10);
        schedule.setStartMinute(0);
        schedule.setEndHour(21);
        schedule.setEndMinute(0);
        return schedule;
    }

    /////Schedule Operation
    /**
     * Get schedules in the list.
     */
    public List<Schedule> getSchedules() {
        if(schedules == null){
            schedules = new ArrayList<>();
        }
        return schedules;
    }

    /**
     * Add a schedule into the schedule list.
     */
    public void add(Schedule schedule){
        // add decides whether the new schedule is appended, merged into an existing entry, or put
        // into slot 0 in place of the first entry; removals are collected and applied after the
        // scan.
        boolean add = true;
        boolean needReplaceFirst = false;
        ArrayList<Schedule> needRemove = new ArrayList<>();
        int weekdays;
        if(schedule.getType() != 3){// resolve weekday conflicts with schedules of the same type and name
            for (int i = 0; i < getSchedules().size(); i++) {
                Schedule s = schedules.get(i);
                if(s.getType() == schedule.getType() && s.getName().equals(schedule.getName())){
                    // An enabled entry with the same times absorbs the new days, e.g. 0x03 | 0x0C
                    // = 0x0F, and the new schedule is not appended; the scan still continues over
                    // the remaining entries.
                    if(s.getType() != 4 && s.isEnable() && isSameTime(schedule, s)){// same schedule
                        int w = s.getWeekdays() | schedule.getWeekdays();
                        s.setWeekdays(w);
                        add = false;
                    }else {
                        // & binds tighter than ^, so this is (s & new) ^ 0x7F, every day outside
                        // the overlap; the next line strips the overlap from s, e.g. s = 0x1F, new
                        // = 0x03 gives 0x7C, then 0x1C.
                        int ow = s.getWeekdays() & schedule.getWeekdays() ^ 0x7F;
                        weekdays = s.getWeekdays() & ow;
                        if(weekdays == 0){
                            // The first entry is not removed when emptied; a new type 1 schedule
                            // takes over its slot instead.
                            if(i == 0 && schedule.getType() == 1){
                                needReplaceFirst = true;
                            }else {
                                needRemove.add(s);
                            }
                        }else {
                            // The first type 1 entry gets every day not held by the new schedule
                            // or any later type 1 entry, e.g. new 0x03 and another type 1 with
                            // 0x0C give 0x0F, so the first becomes 0x70.
                            if(i == 0 && s.getType() == 1){
                                int ww = schedule.getWeekdays();
                                for (int j = 1; j < schedules.size(); j++) {
                                    Schedule ss = schedules.get(j);
                                    if(ss.getType() == 1){
                                        ww |= ss.getWeekdays();
                                    }
                                }
                                ww = ww ^ 0x7F;
                                s.setWeekdays(ww);
                            }else {
                                s.setWeekdays(weekdays);
                            }
                        }
                    }
                }
            }
        }else {
            // Type 3 matches on name alone, and every match is cast to RangeSchedule.
            RangeSchedule currentSchedule = (RangeSchedule) schedule;
            for (Schedule s : getSchedules()){
                if(s.getName().equals(schedule.getName())) {
                    if (s.isEnable() && isSameTime(schedule, s)) {// same schedule
                        int w = s.getWeekdays() | schedule.getWeekdays();
                        s.setWeekdays(w);
                        add = false;
                    }else {
                        RangeSchedule target = (RangeSchedule) s;
                        // Only enabled entries whose ranges overlap lose days; disabled or
                        // non-overlapping ones keep theirs.
                        if (s.isEnable() && conflictDetector(currentSchedule, target)) {
                            int ow = target.getWeekdays() & currentSchedule.getWeekdays() ^ 0x7F;
                            weekdays = target.getWeekdays() & ow;
                            if (weekdays == 0) {
                                needRemove.add(target);
                            } else {
                                target.setWeekdays(weekdays);
                            }
                        }
                    }
                }
            }
        }
        // Removing after the loop keeps the indexes used during the scan valid.
        for (Schedule bean : needRemove){
            schedules.remove(bean);
        }
        // Replacing slot 0 rather than appending keeps the new type 1 schedule in the fallback
        // position.
        if(needReplaceFirst){
            schedules.set(0, schedule);
        }else if(add) {
            schedules.add(schedule);
        }
    }

    /**
     * Update schedule on index position.
     */
    public void update(int index, Schedule schedule){
        // The schedule is expected to be the element already at index; the non-type-3 scan skips
        // that index, the type 3 scan skips the same object by reference.
        ArrayList<Schedule> needRemove = new ArrayList<>();
        boolean needReplaceFirst = false;
        int weekdays;
        if(schedule.getType() != 3) {
            for (int i = 0; i < schedules.size(); i++) {
                if (i != index && schedule.getType() == schedules.get(i).getType()
                        && schedule.getName().equals(schedules.get(i).getName())) {
                    Schedule s = schedules.get(i);
                    // Unlike add, both entries must be enabled to merge.
                    if (s.getType() != 4 && schedule.isEnable() && s.isEnable() &&isSameTime(s, schedule)) {// same schedule
                        // When the match is the first type 1 entry, it keeps the merged days and
                        // the edited schedule is dropped, so slot 0 stays the fallback.
                        if(i == 0 && s.getType() == 1){
                            s.setWeekdays(schedule.getWeekdays() | s.getWeekdays());
                            needRemove.add(schedule);
                        }else {
                            schedule.setWeekdays(schedule.getWeekdays() | s.getWeekdays());
                            needRemove.add(s);
                        }
                    }else{
                        // Same precedence as in add: (s & schedule) ^ 0x7F, then masked with s to
                        // remove the shared days.
                        weekdays = s.getWeekdays() & schedule.getWeekdays() ^ 0x7F;
                        weekdays = s.getWeekdays() & weekdays;
                        if(weekdays == 0){
                            // The emptied first entry is replaced by the edited schedule, which is
                            // first removed from its own position.
                            if(i == 0 && s.getType() == 1){
                                needRemove.add(schedule);
                                needReplaceFirst = true;
                            }else {
                                needRemove.add(s);
                            }
                        }else {
                            if(i == 0 && s.getType() == 1){
                                int ww = schedule.getWeekdays();
                                for (int j = 1; j < schedules.size(); j++) {
                                    Schedule ss = schedules.get(j);
                                    if(ss.getType() == 1){
                                        ww |= ss.getWeekdays();
                                    }
                                }
                                ww = ww ^ 0x7F;
                                s.setWeekdays(ww);
                            }else {
                                s.setWeekdays(weekdays);
                            }
                        }
                    }
                }
            }
        }else {
            for (Schedule s : getSchedules()){
                // Merging here needs equal enable states rather than both being enabled.
                if(s != schedule && s.getName().equals(schedule.getName())) {
                    if (schedule.isEnable() == s.isEnable() && isSameTime(schedule, s)) {// same schedule
                        int w = schedule.getWeekdays() | s.getWeekdays();
                        schedule.setWeekdays(w);
                        needRemove.add(s);
                    }
                    RangeSchedule target = (RangeSchedule) s;
                    // This check is not an else of the merge above, so a merged entry is also
                    // tested for overlap.
                    if (schedule.isEnable() && s.isEnable() && conflictDetector((RangeSchedule) schedule, target)) {
                        int ow = target.getWeekdays() & schedule.getWeekdays() ^ 0x7F;
                        weekdays = target.getWeekdays() & ow;
                        if (weekdays == 0) {
                            needRemove.add(target);
                        } else {
                            target.setWeekdays(weekdays);
                        }
                    }
                }
            }
        }

        // Removals run before the slot 0 replacement below; otherwise the list would hold the
        // edited schedule twice and remove would take out the one just placed at slot 0.
        for (Schedule bean : needRemove){
            schedules.remove(bean);
        }
        if(needReplaceFirst){
            schedules.set(0, schedule);
        }
    }

    /**
     * Delete schedule on index position.
     */
    public void deleteSchedule(int index){
        // Indexes past the end and index 0 are ignored, so the fallback entry in slot 0 is never
        // deleted here.
        if(index > schedules.size() - 1){
            return;
        } else if (index == 0){
            return;
        }
        Schedule schedule = schedules.get(index);
        // The deleted type 1 days return to the first entry by OR, e.g. first 0x70 plus deleted
        // 0x0C gives 0x7C.
        if(schedule.getType() == 1){
            Schedule firstSchedule = schedules.get(0);
            firstSchedule.setWeekdays(firstSchedule.getWeekdays() | schedule.getWeekdays());
        }
        schedules.remove(schedule);
    }

    /**
     * Re-order schedules, DisableState items moved into last and EnableState items left on other position.
     */
    public void reOrder(){
        // A stable split: enabled entries come first, disabled last, each group in its old order;
        // a disabled entry in slot 0 therefore moves away from slot 0.
        List<Schedule> enableSchedules = new ArrayList<>();
        List<Schedule> disableSchedules = new ArrayList<>();
        for (int i = 0; i < schedules.size(); i++){
            Schedule schedule = schedules.get(i);
            if(schedule.isEnable()){
                enableSchedules.add(schedule);
            }else {
                disableSchedules.add(schedule);
            }
        }
        schedules.clear();
        schedules.addAll(enableSchedules);
        schedules.addAll(disableSchedules);
    }

    /**
     * Check whether the time ranges of rootSchedule and target overlap.
     */
    public boolean conflictDetector(RangeSchedule rootSchedule, RangeSchedule target){

        // All times are built on today's date from one Calendar, whose seconds and milliseconds
        // from getInstance stay fixed, so only hours and minutes decide the comparison.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY ,rootSchedule.getStartHour());
        calendar.set(Calendar.MINUTE, rootSchedule.getStartMinute());
        Date startRoot = calendar.getTime();
        calendar.set(Calendar.HOUR_OF_DAY ,rootSchedule.getEndHour());
        calendar.set(Calendar.MINUTE, rootSchedule.getEndMinute());
        Date endRoot = calendar.getTime();
        // An end before the start means the range crosses midnight: 22:00 to 02:00 ends at 02:00
        // tomorrow. The calendar is moved back afterwards so the target starts on today again. An
        // end equal to the start stays a zero-length range.
        if(endRoot.before(startRoot)){
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            endRoot = calendar.getTime();
            calendar.add(Calendar.DAY_OF_MONTH, -1);
        }

        calendar.set(Calendar.HOUR_OF_DAY ,target.getStartHour());
        calendar.set(Calendar.MINUTE, target.getStartMinute());
        Date startTarget = calendar.getTime();
        calendar.set(Calendar.HOUR_OF_DAY ,target.getEndHour());
        calendar.set(Calendar.MINUTE, target.getEndMinute());
        Date endTarget = calendar.getTime();
        if(endTarget.before(startTarget)){
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            endTarget = calendar.getTime();
            calendar.add(Calendar.DAY_OF_MONTH, -1);
        }

        // True when the ranges overlap on the same day, or when one overlaps the other moved to
        // the next day, as when a range crossing midnight covers early morning hours.
        if(overlaps(startRoot, endRoot, startTarget, endTarget)
                || overlaps(startRoot, endRoot, nextDay(startTarget), nextDay(endTarget))
                || overlaps(nextDay(startRoot), nextDay(endRoot), startTarget, endTarget)){
            // Example: root 22:00 to 02:00, target 01:00 to 03:00. The same-day check fails, but
            // the target moved to tomorrow runs 01:00 to 03:00 and meets the root's end at 02:00,
            // so the result is true.
            return true;
        }else {
            return false;
        }
    }

    /**
     * True when startA lies in [startB, endB), endA lies in (startB, endB], or startB lies in
     * [startA, endA).
     */
    private static boolean overlaps(Date startA, Date endA, Date startB, Date endB){
        // Touching ranges do not count: 10:00 to 12:00 and 12:00 to 14:00 return false, since
        // every comparison at 12:00 is strict.
        return startA.before(endB) && !startA.before(startB)
                || endA.after(startB) && !endA.after(endB)
                || startB.before(endA) && !startB.before(startA);
    }

    /**
     * The same time of day on the following day.
     */
    private static Date nextDay(Date date){
        // Calendar.add carries over month and year ends, e.g. the last day of a month becomes the
        // first of the next.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTime();
    }

    /**
     * Compare schedule1 and schedule2 whether they have same time field.
     */
    public boolean isSameTime(Schedule schedule1, Schedule schedule2){
        // Type and name must both match before any times are compared.
        if(schedule1.getType() != schedule2.getType() || !schedule1.getName().equals(schedule2.getName())){
            return false;
        }

        // Types other than 1, 2 and 3, such as 4, reach the default branch and return false, so
        // they never merge.
        switch (schedule1.getType()){
            case 1:
            case 3:{// compare startTime and endTime
                RangeSchedule s1 = (RangeSchedule) schedule1;
                RangeSchedule s2 = (RangeSchedule) schedule2;
                if(s1.getStartHour() != s2.getStartHour() || s1.getStartMinute() != s2.getStartMinute()){
                    return false;
                }else if(s1.getEndHour() != s2.getEndHour() || s1.getEndMinute() != s2.getEndMinute()){
                    return false;
                }else {
                    return true;
                }
            }
            case 2:{// compare hour and minute
                AlarmSchedule s1 = (AlarmSchedule) schedule1;
                AlarmSchedule s2 = (AlarmSchedule) schedule2;
                if(s1.getHour() != s2.getHour() || s1.getMinute() != s2.getMinute()){
                    return false;
                }else {
                    return true;
                }
            }
            default:{
                break;
            }
        }

        return false;
    }

    /**
     * Get Schedules of certain weekday.
     */
    public List<Schedule> getSchedulesOfWeekday(int weekday){
        // weekday is a mask, so any shared bit counts: passing 0x03 returns the enabled schedules
        // on either day. Disabled entries are skipped.
        List<Schedule> SchedulesOfWeekday = new ArrayList<>();
        for (Schedule schedule : getSchedules()){
            int uw = schedule.getWeekdays() & weekday;
            if(uw != 0 && schedule.isEnable()){
                SchedulesOfWeekday.add(schedule);
            }
        }
        return SchedulesOfWeekday;
    }

    /**
     * Returns the first type 1 entry covering the day, enabled or not; otherwise it falls back to
     * slot 0 cast to RangeSchedule, and on an empty list get(0) throws IndexOutOfBoundsException.
     */
    public RangeSchedule getStartAndEndOfWeekday(int weekday) {
        for (Schedule schedule : getSchedules()){
            int uw = schedule.getWeekdays() & weekday;
            if(schedule.getType() == 1 && uw != 0){
                return (RangeSchedule) schedule;
            }
        }
        return (RangeSchedule) getSchedules().get(0);
    }

    /**
     * Check whether notification is enabled in certain weekday; it is not when an enabled type 4 schedule covers that weekday.
     */
    public  boolean isNotificationEnabledOfWeekday(int weekday){
        // An empty list, or one with no enabled type 4 entry on that day, gives true.
        for (Schedule schedule : getSchedules()){
            int uw = schedule.getWeekdays() & weekday;
            if(schedule.getType() == 4 && schedule.isEnable() && uw != 0){
                return false;
            }
        }
        return true;
    }
}
