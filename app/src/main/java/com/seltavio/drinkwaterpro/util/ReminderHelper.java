/*
 * Computes the daily water target from a weight record, lays out the cup grid from screen width,
 * and decides whether a reminder should fire. The notification decisions read the current date and
 * schedules from Preferences: shouldNotify checks the weekday's range, point and blocking
 * schedules against the alarm time. getDayBounds turns the day's range schedule into a start and
 * end pair, which getDayProgress and isPastDayEnd read back by the keys "start" and "end".
 * isBehindGoal compares getDayProgress with the stored daily percentage.
 */
package com.seltavio.drinkwaterpro.util;

import android.content.Context;
import android.util.Log;

import com.seltavio.common.TrackerLog;
import com.seltavio.drinkwaterpro.R;
import com.seltavio.drinkwaterpro.db.WaterDBManager;
import com.seltavio.drinkwaterpro.model.AlarmSchedule;
import com.seltavio.drinkwaterpro.model.AlarmSchedule2;
import com.seltavio.drinkwaterpro.model.RangeSchedule;
import com.seltavio.drinkwaterpro.model.Schedule;
import com.seltavio.drinkwaterpro.model.ScheduleManager;
import com.seltavio.drinkwaterpro.model.WeekdayUtils;
import com.seltavio.drinkwaterpro.model.WeightRecord;

import org.joda.time.LocalDate;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReminderHelper {
    /**
     * The target is the base capacity plus the manual adjustment, plus a hot-weather share and a
     * sports share of the base, each passed through parseWeightValue. Example in ML: base 2000,
     * adjustment 0, hot share 0.1 and sports off gives 2000 + 0 + 200 = 2200.
     */
    public static void computeCapacity(WeightRecord record, Context context)
    {
        double weightCapacity = 0;
        weightCapacity  = weightCapacity + parseWeightValue(record.getTarget().getWeightCapacity(), context);
        weightCapacity  = weightCapacity  + parseWeightValue(record.getTarget().getAdjustment(), context);

        if (record.getTarget().isHot()) {
            weightCapacity = weightCapacity + parseWeightValue(record.getTarget().getWeightCapacity() * record.getTarget().getHotPercent(), context);
        }

        if (record.getTarget().isSports()) {
            weightCapacity = weightCapacity + parseWeightValue(record.getTarget().getWeightCapacity() * record.getTarget().getSportPercent(), context);
        }

        record.setCapacity(weightCapacity);
    }

    /**
     * Reverses computeCapacity: it takes the base and any enabled hot or sports share away from
     * the stored capacity, and keeps the rest as the adjustment. With the numbers above, 2200 -
     * 2000 - 200 leaves an adjustment of 0.
     */
    public static void extractAdjustment(WeightRecord record, Context context)
    {
        double adjust = record.getCapacity();
        adjust = adjust - parseWeightValue(record.getTarget().getWeightCapacity(), context);

        if (record.getTarget().isHot()) {
            adjust = adjust - parseWeightValue(record.getTarget().getWeightCapacity() * record.getTarget().getHotPercent(), context);
        }

        if (record.getTarget().isSports()) {
            adjust = adjust - parseWeightValue(record.getTarget().getWeightCapacity() * record.getTarget().getSportPercent(), context);
        }

        record.getTarget().setAdjustment(adjust);
    }

    /**
     * Turns the number into text, runs it through NumberFormatter's integer formatting when the
     * unit is ML or its one-decimal formatting otherwise, and parses the result back into a
     * double.
     */
    public static double parseWeightValue(double weight, Context context) {
    	if("ML".equalsIgnoreCase(Preferences.getInstance(context).getUserWaterUnit()))
    	{
    		return Double.valueOf(NumberFormatter.formatInteger(""+weight));
    	}
    	else
    	{
    		return Double.valueOf(NumberFormatter.formatOneDecimal(""+weight));
    	}
    }
    
    public static String parseWeightText(String weightText, Context context) {
    	if("ML".equalsIgnoreCase(Preferences.getInstance(context).getUserWaterUnit()))
    	{
    		return NumberFormatter.formatInteger(weightText);
    	}
    	else
    	{
    		return NumberFormatter.formatOneDecimal(weightText);
    	}
    }
    
    public static int getGridColumnCount(Context context) {
        // The configured horizontal spacing counts for both sides of a cup, which is why the
        // dimension is doubled before it is converted to dp.
        int horizontalPadding = DensityUtil.pxToDp(context, context.getResources().getDimension(R.dimen.grid_horizontal_space)*2);
        // Each cup takes 70dp plus its padding, and 40dp of the screen is set aside; integer
        // division drops any partial column. Example: 360dp wide with 10dp padding gives 320 / 80
        // = 4 columns.
        return (DensityUtil.getScreenWidthDp(context) - 40)/(70 + horizontalPadding);
    }

    public static int getGridPadding(Context context) {
        int cupWidth = DensityUtil.dpToPx(context, 70);
        int horizontalPadding = DensityUtil.dpToPx(context, 20);
        // The width left after the cups and a 20dp margin on each side is shared across the
        // columns and halved for each side. A column count of zero makes this integer division
        // throw ArithmeticException.
        return (DensityUtil.getScreenWidthPixels(context) - cupWidth * getGridColumnCount(context) - horizontalPadding * 2)/getGridColumnCount(context)/2;
    }

    /**
     * Notification is allowed unless a schedule for the current date's weekday blocks it. Type 3
     * blocks when the alarm falls inside the range, type 2 blocks within 30 minutes of its time,
     * and type 4 always blocks; the loop stops at the first schedule that blocks.
     */
    public static boolean shouldNotify(Context context, ScheduleManager scheduleManager, Date alarmTime) {
        boolean willNotify = true;
        for (Schedule s : scheduleManager.getSchedulesOfWeekday(WeekdayUtils.getWeekdayOfDate(Preferences.getInstance(context).getCurrentDate()))) {
            switch (s.getType()) {
                case 3:
                    willNotify = !isInRangeSchedule(context, (RangeSchedule) s, alarmTime);
                    break;
                case 2:
                    willNotify = !isInPointSchedule(context, (AlarmSchedule2) s, alarmTime);
                    break;
                case 4:
                    willNotify = false;
                    break;
                default:
                    break;
            }
            if (!willNotify) {
                Log.e("No Notification", s.getName());
                break;
            }
        }

        return willNotify;
    }

    /**
     * Both bounds are exclusive. An end of 00:00 is read as midnight at the end of the day, and a
     * start that is not before the end wraps past midnight. Example: 22:00 to 06:00 ends at 06:00
     * the next day, so 23:00 is inside the range, but 02:00 on the current date is not, because it
     * falls before the start.
     */
    private static boolean isInRangeSchedule(Context context, RangeSchedule schedule, Date alarmTime) {
        boolean isInRange = false;
        Calendar c = Calendar.getInstance();
        Date today = DateFormatUtil.parseDate(Preferences.getInstance(context).getCurrentDate());
        c.setTime(today);

        c.set(Calendar.HOUR_OF_DAY, schedule.getStartHour());
        c.set(Calendar.MINUTE, schedule.getStartMinute());
        Date startTime = c.getTime();

        int endHour = schedule.getEndHour();
        int endMinute = schedule.getEndMinute();

        c.set(Calendar.HOUR_OF_DAY, endHour);
        c.set(Calendar.MINUTE, endMinute);
        Date endTime = c.getTime();

        if(endHour == 0 && endMinute == 0) {
            c.add(Calendar.DAY_OF_MONTH, 1);
            endTime = c.getTime();
            // The step back puts the calendar on the current date again, so the wrap branch below
            // adds exactly one day to the end time.
            c.add(Calendar.DAY_OF_MONTH, -1);
        }

        if (startTime.before(endTime)) {
            isInRange = alarmTime.before(endTime) && alarmTime.after(startTime);
        } else {
            c.add(Calendar.DAY_OF_MONTH, 1);
            isInRange = alarmTime.before(c.getTime()) && alarmTime.after(startTime);
        }
        return isInRange;
    }

    /**
     * Returns the elapsed fraction of the reminder day, limited to the range 0 to 1. Example: with
     * a day from 08:00 to 22:00 and a current time of 15:00, the result is 7h / 14h = 0.5. A span
     * of zero leaves the result at 1.
     */
    public static float getDayProgress(Context context, Date currentTime) {
        float result = 1.0f;
        Calendar c = Calendar.getInstance();
        c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);

        Preferences preferences = Preferences.getInstance(context);
        int currentWeek = WeekdayUtils.getWeekdayOfDate(preferences.getCurrentDate());
        Date startTime, endTime;
        if (preferences.isSmartReminder()) {
            Map<String, Date> center = getDayBounds(context, preferences.getCurrentDate());
            startTime = center.get("start");
            endTime = center.get("end");
        } else {
            List<AlarmSchedule> schedules = preferences.getFixedTimeSchedules().getSchedulesOfWeekday(currentWeek);
            // Fixed-time mode needs more than two schedules; it takes the first and last entries
            // of the list as the day's start and end, and otherwise reports the day as complete.
            if (schedules.size() > 2) {
                c.set(Calendar.HOUR_OF_DAY, schedules.get(0).getHour());
                c.set(Calendar.MINUTE, schedules.get(0).getMinute());
                startTime = c.getTime();

                c.set(Calendar.HOUR_OF_DAY, schedules.get(schedules.size()-1).getHour());
                c.set(Calendar.MINUTE, schedules.get(schedules.size()-1).getMinute());
                endTime = c.getTime();
            } else {
                return result;
            }
        }

        long totalTime = endTime.getTime() - startTime.getTime();
        if (totalTime != 0) {
            result = (currentTime.getTime() - startTime.getTime()) * 1.0f / totalTime;
            if(result < 0f) {
                result = 0f;
            } else if (result > 1.0f) {
                result = 1.0f;
            }
        }
        return result;
    }


    /**
     * The window runs from 30 minutes before to 30 minutes after the schedule time, with both ends
     * exclusive; for a 12:00 schedule, it is 11:30 to 12:30.
     */
    private static boolean isInPointSchedule(Context context, AlarmSchedule2 schedule, Date alarmTime) {
        Calendar c = Calendar.getInstance();
        Date today = DateFormatUtil.parseDate(Preferences.getInstance(context).getCurrentDate());
        c.setTime(today);
        c.set(Calendar.HOUR_OF_DAY, schedule.getHour());
        c.set(Calendar.MINUTE, schedule.getMinute());

        c.add(Calendar.MINUTE, 30);
        Date endTime = c.getTime();
        c.add(Calendar.HOUR_OF_DAY, -1);
        Date startTime = c.getTime();


        return alarmTime.after(startTime) && alarmTime.before(endTime);
    }

    /**
     * Uses the same midnight rule as isInRangeSchedule, but on the calendar's own current date. A
     * range whose start equals its end at a time other than midnight counts as wrapping.
     */
    public static boolean isWrappingRange(RangeSchedule r) {
        boolean wrapping = false;
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, r.getStartHour());
        c.set(Calendar.MINUTE,r.getStartMinute());
        Date startTime = c.getTime();

        int endHour = r.getEndHour();
        int endMinute = r.getEndMinute();

        c.set(Calendar.HOUR_OF_DAY, endHour);
        c.set(Calendar.MINUTE, endMinute);

        if (endHour == 0 && endMinute == 0) {
            c.add(Calendar.DAY_OF_MONTH, 1);
        }

        Date endTime = c.getTime();
        if(startTime.before(endTime)) {
            wrapping = false;
        } else {
            wrapping = true;
        }
        return wrapping;
    }

    public static boolean isBehindGoal(Context context, Date currentTime) {
        float dayProgress = getDayProgress(context, currentTime);
        float todayPercent = WaterDBManager.getInstance().getDailyPercent(context, Preferences.getInstance(context).getCurrentDate());
        // Example: a day progress of 0.6 and 40 percent drunk give 0.6 - 0.4 = 0.2, which is past
        // the threshold, so the method returns true.
        float behind = dayProgress - todayPercent / 100.0f;
        try {
            // behind schedule when the gap exceeds 12.5%
            return DecimalCompare.compareFloatsScaled(behind, 0.125f, 2) > 0;
        } catch (Exception e){
            return false;
        }
    }

    /**
     * Builds the bounds on the given date at zero seconds. The checks run in order: the end moves
     * to the next day when it is before the start, then the old-version hour fix is applied, and
     * last an equal start and end becomes a full 24-hour day.
     */
    public static Map<String, Date> getDayBounds(Context context, String date) {
        int weekday = WeekdayUtils.getWeekdayOfDate(date);
        Preferences preferences = Preferences.getInstance(context);
        ScheduleManager scheduleManager = preferences.getTimeSchedules();
        RangeSchedule schedule = scheduleManager.getStartAndEndOfWeekday(weekday);
        Date startTime;
        Date endTime;
        Calendar c = Calendar.getInstance();
        c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
        // setTime replaces the fields set on the previous line, so seconds and milliseconds are
        // zeroed again below.
        c.setTime(DateFormatUtil.parseDate(date));

        int endHour = schedule.getEndHour();
        int endMinute = schedule.getEndMinute();
        int startHour = schedule.getStartHour();
        int startMinute = schedule.getStartMinute();
        c.set(Calendar.HOUR_OF_DAY, startHour);
        c.set(Calendar.MINUTE, startMinute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        startTime = c.getTime();
        c.set(Calendar.HOUR_OF_DAY, endHour);
        c.set(Calendar.MINUTE, endMinute);

        endTime = c.getTime();

        if (startTime.after(endTime)) {
            c.add(Calendar.DATE, 1);
            endTime = c.getTime();
        } else if (preferences.getCurrentVersion() < 121 && endHour > 0 && endHour < 13) {
            // older versions stored the end hour in 12-hour form
            int newEndHour = (endHour + 12) % 24;

            // Example: on a version below 121, a stored end of 10 becomes 22. The corrected
            // schedule and the version are written back, and the end time in this result moves
            // forward by the same 12 hours.
            schedule.setEndHour(newEndHour);
            TrackerLog.getInstance(context).logToService("Force change end hour " + endHour + " to " + newEndHour + " for old user");
            preferences.setTimeSchedules(scheduleManager);
            preferences.saveCurrentVersion();
            c.add(Calendar.HOUR_OF_DAY, 12);
            endTime = c.getTime();
        } else if(startHour == endHour && startMinute == endMinute) {
            c.add(Calendar.DATE, 1);
            endTime = c.getTime();
        }

        Map<String, Date> result = new HashMap<String, Date> ();
        result.put("start", startTime);
        result.put("end", endTime);
        return result;
    }


    /**
     * True only when the two instants fall on different local calendar days and the new time is
     * not exactly on the hour and minute of midnight; seconds are ignored.
     */
    public static boolean isNonMidnightOnOtherDay(Date old, Date newTime) {
        LocalDate oldDate = new LocalDate(old);
        LocalDate newDate = new LocalDate(newTime);
        if(!oldDate.equals(newDate)) {
            Calendar c = Calendar.getInstance();
            c.setTime(newTime);
            int hour = c.get(Calendar.HOUR_OF_DAY);
            int minute = c.get(Calendar.MINUTE);
            if (hour != 0 || minute != 0) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    public static boolean isPastDayEnd(Context context) {
        Preferences preferences = Preferences.getInstance(context);
        Calendar c = Calendar.getInstance();
        Date now = c.getTime();
        Map<String, Date> center = getDayBounds(context, preferences.getCurrentDate());
        Date startTime = center.get("start");
        Date endTime = center.get("end");
        c.set(Calendar.MILLISECOND, 10);
        c.setTime(endTime);
        // Compares the moment of the call, taken before the calendar is moved, with the day's end
        // bound; being exactly at the end is not yet past it.
        if (now.after(c.getTime())) {
            return true;
        } else {
            return false;
        }
    }
}
