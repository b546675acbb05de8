/*
 * Exercises WaterDBManager's daily sums the way the app reads them. Each test starts from a fresh
 * app. Weight rows carry the day's target and drink rows the amounts, so percents are amount over
 * target. The first test goes through CupRecordManager and checks that the database and the cached
 * counters in Preferences stay in step. The second works on fixed dates and checks range bounds
 * and the water unit. The third checks how the drink log pages in newest-first order.
 */
package com.seltavio.drinkwaterpro.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.seltavio.common.Fresh;
import com.seltavio.drinkwaterpro.intake.CupRecordManager;
import com.seltavio.drinkwaterpro.model.Cup;
import com.seltavio.drinkwaterpro.model.DrinkRecord;
import com.seltavio.drinkwaterpro.model.WeightRecord;
import com.seltavio.drinkwaterpro.util.DateFormatUtil;
import com.seltavio.drinkwaterpro.util.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;

/** Daily totals, percents, counts and log paging of the drink records, as the jobs read them. */
@RunWith(RobolectricTestRunner.class)
public class WaterDBManagerTotalsTest {
    /**
     * The context, database manager and preferences are rebuilt in setUp for each test.
     */
    private Context context;
    private WaterDBManager db;
    private Preferences prefs;

    @Before
    public void setUp() throws Exception {
        context = Fresh.app();
        db = WaterDBManager.getInstance();
        prefs = Preferences.getInstance(context);
    }

    /**
     * A weight row's capacity is that day's target; a percent of 50 comes from 1000 drunk against
     * 2000.
     */
    private void weight(String date, double capacity) {
        WeightRecord w = new WeightRecord();
        w.setDate(date);
        w.setWeight(60);
        w.setUnit("KG");
        w.setCapacity(capacity);
        db.insertWeight(context, w);
    }

    /**
     * The drink is stored in whatever water unit the preferences hold at the time of the call.
     */
    private void drink(String date, String time, double amount) {
        DrinkRecord r = new DrinkRecord();
        r.setDate(date);
        r.setTime(time);
        r.setUnit(prefs.getUserWaterUnit());
        r.setImage("cup1");
        r.setCapacity(amount);
        db.insertDrinkRecord(context, r);
    }

    @Test
    public void presetCupsAddAndDeleteKeepTodayTotalsCountsAndSyncLinks() {
        String today = prefs.getCurrentDate();
        // CupRecordManager logs into the switched (shown) date, so it is pointed at today first.
        prefs.setSwitchedDate(today);
        weight(today, 2000);
        List<Cup> cups = db.getAllCups(context);
        // The first two preset cups are used: cup1 at 300 and cup2, which holds 400 according to
        // the check on yesterday's total below.
        Cup cup1 = cups.get(0);
        Cup cup2 = cups.get(1);
        assertEquals("cup1", cup1.getImage());
        assertEquals(300, cup1.getCapacity(), 0);

        CupRecordManager manager = new CupRecordManager();
        manager.addPresetCup(cup1);
        manager.addPresetCup(cup2);
        // 300 + 400 + 300 = 1000 in three records.
        manager.addPresetCup(cup1);

        assertEquals(1000, db.getDailyTotal(context, today), 0.001);
        assertEquals(3, db.countDrinkRecordsOnDate(context, today));
        assertEquals("1000", prefs.getUserWaterInfo());
        assertEquals(3, prefs.getCupCount());
        // 1000 drunk against the target of 2000 is 50 percent.
        assertEquals(50.0, db.getDailyPercent(context, today), 0.001);
        // A second cup of the same image keeps its type; a new image takes the next one.
        assertEquals(2, db.getMaxCupTypeOnDate(context, today));
        DrinkRecord last = db.getLastDrinkRecordOnDate(context, today);
        assertEquals("cup1", last.getImage());
        // The last record reuses cup1's type 1 because the first cup had the same image.
        assertEquals(1, last.getCupType());
        // A newly added record gets a sync link whose status is 1.
        assertEquals(1, db.getSyncInfoByDrinkId(context, last.getId()).getSyncStatus());

        // Deleting the last 300 brings the total to 700 and the cup count to 2.
        manager.deleteCupRecord(last);
        assertEquals(700, db.getDailyTotal(context, today), 0.001);
        assertEquals("700", prefs.getUserWaterInfo());
        assertEquals(2, prefs.getCupCount());
        // A link never synced is dropped with its record.
        assertNull(db.getSyncInfoByDrinkId(context, last.getId()));

        // A drink logged on another shown day goes to that day and leaves today's figures alone.
        String yesterday = DateFormatUtil.getPreviousDate(context, today);
        prefs.setSwitchedDate(yesterday);
        manager.addPresetCup(cup2);
        assertEquals(400, db.getDailyTotal(context, yesterday), 0.001);
        // The cached count and total still hold today's values (2 and "700"), not yesterday's.
        assertEquals(2, prefs.getCupCount());
        assertEquals("700", prefs.getUserWaterInfo());

        // Clearing the day resets today's counters.
        manager.deleteRecordsOnDate(today);
        // Deleting today's records clears the total, the cached cup count and the percent
        // together.
        assertEquals(0, db.getDailyTotal(context, today), 0);
        assertEquals(0, prefs.getCupCount());
        assertEquals(0, db.getDailyPercent(context, today), 0);
    }

    @Test
    public void rangeTotalsAndPercentsIncludeBothEndsAndFollowTheWaterUnit() {
        weight("2020-03-01", 2000);
        weight("2020-03-02", 2000);
        // 2020-02-29 lies before the range queried below, so the 999 must not appear in it.
        drink("2020-02-29", "09:00", 999);
        drink("2020-03-01", "09:00", 600);
        drink("2020-03-01", "10:00", 400);
        drink("2020-03-02", "09:00", 500);
        drink("2020-03-03", "09:00", 300);

        // Both ends are included: 03-01, 03-02 and 03-03 give three entries.
        HashMap<String, Double> totals = db.getDailyTotalsInRange(context, "2020-03-01", "2020-03-03");
        assertEquals(3, totals.size());
        assertEquals(1000, totals.get("2020-03-01"), 0.001);
        assertEquals(300, totals.get("2020-03-03"), 0.001);
        // A range without drinks yields null, not an empty map.
        assertNull(db.getDailyTotalsInRange(context, "2020-04-01", "2020-04-30"));

        HashMap<String, Double> percents = db.getDailyPercents(context, "2020-03-01", "2020-03-03");
        assertEquals(50.0, percents.get("2020-03-01"), 0.001);
        // 500 against 2000 is 25 percent.
        assertEquals(25.0, percents.get("2020-03-02"), 0.001);
        // No weight row that day: the percent is empty and reads as 0.
        assertEquals(0.0, percents.get("2020-03-03"), 0.001);
        // The count covers every record, including the one outside the range.
        assertEquals(5, db.getDrinkRecordCount(context));
        assertEquals(1000, db.getDailyTotals(context).get("2020-03-01"), 0.001);

        // In OZ the stored amounts are ounces, the target stays in ml.
        prefs.setUserWaterUnit("OZ");
        drink("2020-03-04", "09:00", 32);
        weight("2020-03-04", 2000);
        assertEquals(47.3, db.getDailyPercents(context, "2020-03-04", "2020-03-04").get("2020-03-04"), 0.001);
        // 32 oz is about 946 ml, and 946 against the 2000 ml target gives 47.3 percent, rounded to
        // one decimal as the 0.001 tolerance requires.
        assertEquals(47.3, db.getDailyPercent(context, "2020-03-04"), 0.001);
    }

    @Test
    public void drinkLogPagesNewestFirst() {
        // Each amount serves as a label for its record when the pages are read back.
        drink("2020-03-01", "09:00", 1);
        drink("2020-03-02", "08:00", 2);
        drink("2020-03-01", "21:30", 3);
        drink("2020-03-02", "18:05", 4);
        drink("2020-03-02", "18:05", 5);

        // Newest first by date and then time; the two 18:05 records tie, and the one inserted
        // later (5) comes before 4.
        List<DrinkRecord> first = db.getDrinkRecordsPage(context, 0, 2);
        assertEquals(5, first.get(0).getCapacity(), 0);
        assertEquals(4, first.get(1).getCapacity(), 0);
        List<DrinkRecord> second = db.getDrinkRecordsPage(context, 1, 2);
        assertEquals(2, second.get(0).getCapacity(), 0);
        assertEquals(3, second.get(1).getCapacity(), 0);
        // Five records at two per page leave one on page 2; page 3 is past the end and gives null.
        assertEquals(1, db.getDrinkRecordsPage(context, 2, 2).size());
        assertNull(db.getDrinkRecordsPage(context, 3, 2));
        // The lookup takes the record id as a string.
        assertNotNull(db.getDrinkRecordById(context, "" + first.get(0).getId()));
    }
}
