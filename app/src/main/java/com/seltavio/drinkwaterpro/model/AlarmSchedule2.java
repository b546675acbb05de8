package com.seltavio.drinkwaterpro.model;

/**
 * A meal-time schedule (type 2); ScheduleManager reads it as an AlarmSchedule.
 */
public class AlarmSchedule2 extends AlarmSchedule {
}
