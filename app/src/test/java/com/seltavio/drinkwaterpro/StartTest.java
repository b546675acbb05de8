/*
 * Checks starts of the app through SplashActivity. A first start goes through the guide, and the
 * drawer then switches the main screen's fragments. Later starts skip the guide, and a reminder
 * intent opens the cup chooser. Drinks from the old version's database are merged on the next
 * start, and recreating the activity does not count as another start. The start, target, water,
 * finishGuide and latestDialog helpers are imported from MainScreen.
 */
package com.seltavio.drinkwaterpro;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;

import com.seltavio.common.Fresh;
import com.seltavio.drinkwaterpro.db.DrinkWaterDbHelper;
import com.seltavio.drinkwaterpro.dialog.GuideDoneDialog;
import com.seltavio.drinkwaterpro.fragments.CupsFragment;
import com.seltavio.drinkwaterpro.fragments.RecordsFragment;
import com.seltavio.drinkwaterpro.fragments.WaterChartsFragment;
import com.seltavio.drinkwaterpro.fragments.WaterFragment;
import com.seltavio.drinkwaterpro.fragments.WeightChartFragment;
import com.seltavio.drinkwaterpro.guide.GuideActivity;
import com.seltavio.drinkwaterpro.util.Preferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import static com.seltavio.drinkwaterpro.fragments.MainScreen.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @After
    public void settle() {
        // Waits for background workers started by the test, so none is still running when the next
        // test begins.
        Fresh.joinWorkers();
    }

    @Test
    public void firstStartGoesThroughTheGuideAndTheDrawerSwitchesScreens() {
        // Clears earlier state so that this launch is a first start.
        Fresh.reset();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        SplashActivity first = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        Intent guideIntent = shadowOf(first).getNextStartedActivity();
        assertEquals(GuideActivity.class.getName(), guideIntent.getComponent().getClassName());
        // The splash finishes itself once it has handed off to the guide.
        assertTrue(first.isFinishing());

        // Clicks OK on the guide and continues to the main screen, which is returned.
        SplashActivity main = finishGuide(Robolectric.buildActivity(GuideActivity.class, guideIntent).setup().get(),
                R.id.ok_button);
        assertTrue(latestDialog() instanceof GuideDoneDialog);
        // The target text reads consumed/target in ounces, with nothing drunk yet.
        assertEquals("0/72.5oz", target(main));
        assertEquals(main.getString(R.string.menu), main.getSupportActionBar().getTitle().toString());

        NavigationView nav = (NavigationView) main.findViewById(R.id.navigation);
        // items and screens are parallel arrays. nav_today comes last, so the loop ends back on
        // the water screen.
        int[] items = {R.id.nav_log, R.id.nav_water_report, R.id.nav_weight_report, R.id.nav_today};
        Class<?>[] screens = {RecordsFragment.class, WaterChartsFragment.class, WeightChartFragment.class, WaterFragment.class};
        for (int i = 0; i < items.length; i++) {
            nav.getMenu().performIdentifierAction(items[i], 0);
            ShadowLooper.idleMainLooper();
            Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.main_content);
            assertEquals(screens[i], shown.getClass());
            // isShown also requires the view to be attached with every ancestor visible, so a
            // fragment hidden behind another one fails here.
            assertTrue(shown.getView().isShown());
        }
        nav.getMenu().performIdentifierAction(R.id.nav_settings, 0);
        // Settings opens as a separate activity rather than a fragment in main_content.
        assertEquals(SettingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void laterStartsSkipTheGuideAndAReminderTapOpensTheCupChooser() {
        start();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        SplashActivity again = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        // No guide is started on this start, because start() already completed the first run.
        assertNull(shadowOf(again).getNextStartedActivity());
        assertEquals("0/72.5oz", target(again));
        // A plain launch does not add the cup chooser to the water screen.
        assertNull(water(again).getChildFragmentManager().findFragmentByTag(CupsFragment.class.getName()));

        // Carries the same two extras as a reminder notification's tap, which makes the water
        // screen add the cup chooser as a child fragment.
        Intent reminder = new Intent(again, SplashActivity.class).putExtra("drink", true).putExtra("FromNotification", true);
        SplashActivity fromReminder = Robolectric.buildActivity(SplashActivity.class, reminder).setup().get();
        // Lets the fragment transaction commit before the chooser is looked up.
        ShadowLooper.idleMainLooper();
        assertNotNull(water(fromReminder).getChildFragmentManager().findFragmentByTag(CupsFragment.class.getName()));
    }

    @Test
    public void theOldVersionsDrinksAreMergedInTheUsersOunces() {
        SplashActivity main = start();
        // One 300 ml drink today in the old version's database; the next start merges it as about 10 oz.
        SQLiteDatabase old = new DrinkWaterDbHelper(main).getWritableDatabase();
        old.execSQL("INSERT INTO drinkwaterinfo (date, time, unit, image, wateryield, water, finish, cuptype)"
                + " VALUES (?, '09:00', 'ML', 'cup1', '300', '0', '0', 1)", new Object[]{Preferences.getInstance(main).getCurrentDate()});
        old.close();
        SplashActivity again = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Lets the merge finish before the target text is read.
        Fresh.settle();
        // 300 ml divided by about 29.57 ml per US fluid ounce is 10.14 oz, shown as 10.1.
        assertEquals("10.1/72.5oz", target(again));
    }

    @Test
    public void turningTheDeviceIsNotAnotherStart() {
        // A start counts once toward the rate prompt; recreating the screen on rotation adds nothing.
        Preferences prefs = Preferences.getInstance(start());
        int count = prefs.getAccessCount();
        ActivityController<SplashActivity> later = Robolectric.buildActivity(SplashActivity.class).setup();
        // recreate imitates a rotation. The count must still be only one above its earlier value,
        // for the setup start alone.
        later.recreate();
        assertEquals(count + 1, prefs.getAccessCount());
    }
}
