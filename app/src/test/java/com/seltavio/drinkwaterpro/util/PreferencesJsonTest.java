/*
 * Writes weight records, intake targets, time schedules, fixed reminders and cup order through
 * Preferences. It then reads them back through a second Preferences instance or through
 * WaterDBManager and compares them field by field. Each test starts from Fresh.reset(), so the
 * defaults asserted here are those of an empty store. Schedules are checked by their concrete
 * types, since the list read back mixes RangeSchedule and AlarmSchedule2 entries.
 */
package com.seltavio.drinkwaterpro.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import com.seltavio.common.Fresh;
import com.seltavio.drinkwaterpro.db.WaterDBManager;
import com.seltavio.drinkwaterpro.model.AlarmSchedule;
import com.seltavio.drinkwaterpro.model.AlarmSchedule2;
import com.seltavio.drinkwaterpro.model.RangeSchedule;
import com.seltavio.drinkwaterpro.model.ReminderSchedules;
import com.seltavio.drinkwaterpro.model.ScheduleManager;
import com.seltavio.drinkwaterpro.model.WaterIntakeSettings;
import com.seltavio.drinkwaterpro.model.WeightRecord;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/** Stored JSON of Preferences and the weight table: what is written is read back. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesJsonTest {
    private Context context;
    private Preferences prefs;

    @Before
    public void setUp() throws Exception {
        Fresh.reset();
        context = RuntimeEnvironment.getApplication();
        prefs = Preferences.getInstance(context);
    }

    /**
     * Builds a kilogram record with the fixed id 7. When the target is null, the row gets a target
     * worked out when it is read from the weight table.
     */
    private static WeightRecord record(String date, double weight, double capacity, WaterIntakeSettings target) {
        WeightRecord r = new WeightRecord();
        r.setId(7);
        r.setDate(date);
        r.setUnit("KG");
        r.setWeight(weight);
        r.setCapacity(capacity);
        r.setTarget(target);
        return r;
    }

    @Test
    public void weightRecordsAndTargetsRoundTrip() {
        assertNull(prefs.getAdjustmentWater());
        WaterIntakeSettings target = new WaterIntakeSettings();
        target.setWeightCapacity(2310);
        target.setAdjustment(-10.5);
        target.setHot(true);
        target.setHotPercent(0.2);
        prefs.setAdjustmentWater(record("2020-05-07", 70, 2299.5, target));

        // A separate instance reads back what the first one stored, so every field below must
        // survive the stored JSON.
        WeightRecord back = new Preferences(context).getAdjustmentWater();
        assertEquals(7, back.getId());
        assertEquals("2020-05-07", back.getDate());
        assertEquals(70, back.getWeight(), 0);
        assertEquals(2299.5, back.getCapacity(), 0);
        assertEquals(-10.5, back.getTarget().getAdjustment(), 0);
        assertTrue(back.getTarget().isHot());
        assertFalse(back.getTarget().isSports());
        assertEquals(0.2, back.getTarget().getHotPercent(), 0);
        // The sport percent was never set, so 0.15 is the default carried through the round trip.
        assertEquals(0.15, back.getTarget().getSportPercent(), 0);
        // The yield is the record's capacity rounded half up, so 2299.5 gives 2300.
        assertEquals("2300", prefs.getUserWaterYield());

        // In the weight table; a row without a target gets one worked out from weight and capacity.
        WaterDBManager db = WaterDBManager.getInstance();
        db.insertWeight(context, record("2020-05-07", 70, 2299.5, target));
        db.insertWeight(context, record("2020-05-08", 60, 2000, null));
        db.insertWeight(context, record("2020-05-09", 60, 2500, null));
        assertEquals(2310, db.getWeightsByDate(context, "2020-05-07").get(0).getTarget().getWeightCapacity(), 0);
        WaterIntakeSettings small = db.getWeightsByDate(context, "2020-05-08").get(0).getTarget();
        // For 60 kg and 2000 ml, the derived target puts the whole capacity in the weight part,
        // with no adjustment.
        assertEquals(2000, small.getWeightCapacity(), 1e-9);
        assertEquals(0, small.getAdjustment(), 0);
        WaterIntakeSettings big = db.getWeightsByDate(context, "2020-05-09").get(0).getTarget();
        // For 60 kg and 2500 ml, the derived weight part is 1980, and the rest, 2500 - 1980 = 520,
        // becomes the adjustment.
        assertEquals(1980, big.getWeightCapacity(), 1e-9);
        assertEquals(520, big.getAdjustment(), 1e-9);
    }

    @Test
    public void timeSchedulesRoundTripWithTheirKinds() {
        ScheduleManager defaults = prefs.getTimeSchedules();
        // The defaults are four entries: a wake range, a nap range starting at 13, a lunch alarm
        // at 12 and an alarm at 18.
        assertEquals(4, defaults.getSchedules().size());
        RangeSchedule wake = (RangeSchedule) defaults.getSchedules().get(0);
        wake.setStartHour(7);
        wake.setStartMinute(30);
        wake.setWeekdays(0x1F);
        defaults.getSchedules().get(2).setEnable(true);
        prefs.setTimeSchedules(defaults);

        ScheduleManager back = new Preferences(context).getTimeSchedules();
        assertEquals(4, back.getSchedules().size());
        RangeSchedule wakeBack = (RangeSchedule) back.getSchedules().get(0);
        assertEquals(1, wakeBack.getType());
        assertEquals(7, wakeBack.getStartHour());
        assertEquals(30, wakeBack.getStartMinute());
        // The end hour 21 was not edited and keeps its default.
        assertEquals(21, wakeBack.getEndHour());
        assertEquals(0x1F, wakeBack.getWeekdays());
        RangeSchedule nap = (RangeSchedule) back.getSchedules().get(1);
        assertEquals(3, nap.getType());
        assertEquals(13, nap.getStartHour());
        // The nap stays off because only the third entry was enabled.
        assertFalse(nap.isEnable());
        AlarmSchedule2 lunch = (AlarmSchedule2) back.getSchedules().get(2);
        assertEquals("Lunch", lunch.getName());
        assertEquals(12, lunch.getHour());
        assertTrue(lunch.isEnable());
        assertEquals(18, ((AlarmSchedule2) back.getSchedules().get(3)).getHour());

        // Unreadable stored text falls back to the defaults.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("TimeSchedules", "bm90IGpzb24=").commit();
        RangeSchedule fallback = (RangeSchedule) new Preferences(context).getTimeSchedules().getSchedules().get(0);
        // A start hour of 10 shows that the defaults came back in place of the unreadable text.
        assertEquals(10, fallback.getStartHour());
    }

    @Test
    public void fixedRemindersAndCupOrderRoundTrip() {
        // Default fixed reminders: every hour of the 10:00-21:00 range, both ends included.
        List<AlarmSchedule> fixed = prefs.getFixedTimeSchedules().getSchedules();
        // From 10 to 21 inclusive is 21 - 10 + 1 = 12 hours.
        assertEquals(12, fixed.size());
        assertEquals(10, fixed.get(0).getHour());
        assertEquals(21, fixed.get(11).getHour());
        assertEquals(5, fixed.get(0).getType());
        ReminderSchedules stored = prefs.getFixedTimeSchedules();
        stored.getSchedules().get(3).setEnable(false);
        prefs.setFixedTimeSchedules(stored);
        // A new instance sees the disabled fourth entry, so the change was stored.
        assertFalse(new Preferences(context).getFixedTimeSchedules().getSchedules().get(3).isEnable());

        // A range past midnight moves the hours after 00:00 to the following weekdays.
        PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();
        ScheduleManager night = new ScheduleManager();
        RangeSchedule range = ScheduleManager.getDefaultWakeupAndSleep();
        range.setStartHour(22);
        range.setEndHour(2);
        range.setWeekdays(0x41);
        night.getSchedules().add(range);
        prefs.setTimeSchedules(night);
        List<AlarmSchedule> wrapped = new Preferences(context).getFixedTimeSchedules().getSchedules();
        // A 22:00-02:00 range covers hours 22, 23, 0, 1 and 2, five in all.
        assertEquals(5, wrapped.size());
        int late = 0;
        for (AlarmSchedule s : wrapped) {
            // Hours 22, 23 and 0 keep the mask 0x41, while hours 1 and 2 expect 0x03. That is 0x41
            // with both bits moved up one place, the top one wrapping to the bottom.
            assertEquals(s.getHour() >= 22 || (s.getHour() == 0) ? 0x41 : 0x03, s.getWeekdays());
            late += s.getHour() >= 22 ? 1 : 0;
        }
        assertEquals(2, late);

        // Nothing is stored after the reset, so the order reads as null.
        assertNull(prefs.getOrderedCupIndexes());
        prefs.setOrderedCupIndexes(Arrays.asList(3, 1, 2));
        // The order written is read back as it was, not sorted.
        assertEquals(Arrays.asList(3, 1, 2), new Preferences(context).getOrderedCupIndexes());
    }
}
