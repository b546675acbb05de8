package com.seltavio.drinkwaterpro.model;

/**
 * A type 2 schedule as read back from stored JSON; it is used wherever an AlarmSchedule2 is.
 */
public class TimeSchedule extends AlarmSchedule2 {
}
