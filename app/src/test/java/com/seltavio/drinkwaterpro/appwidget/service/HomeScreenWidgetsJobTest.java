/*
 * Checks that a logged drink updates four home-screen widgets and that tapping one opens the app
 * ready to drink. One widget is placed per provider, and a drink of half the target is logged.
 * Each update service is then run with the intent its provider started, since Robolectric only
 * records started services. The HomeScreen shadow turns a provider-wide update into per-id
 * updates, so the views returned by getViewFor show what each service pushed.
 */
package com.seltavio.drinkwaterpro.appwidget.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.seltavio.drinkwaterpro.R;
import com.seltavio.drinkwaterpro.SplashActivity;
import com.seltavio.drinkwaterpro.appwidget.AppWidget;
import com.seltavio.drinkwaterpro.appwidget.provider.RectangleAppWidgetProvider;
import com.seltavio.drinkwaterpro.appwidget.provider.RoundAppWidgetProvider;
import com.seltavio.drinkwaterpro.appwidget.provider.SmallRoundAppWidgetProvider;
import com.seltavio.drinkwaterpro.util.Preferences;
import com.seltavio.drinkwaterpro.util.ReminderTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** B7: a logged drink updates all four home-screen widgets; a tap opens the app to drink. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HomeScreenWidgetsJobTest.HomeScreen.class)
public class HomeScreenWidgetsJobTest extends ReminderTestSupport {

    /** The launcher's side: an update by provider reaches each of its placed widgets. */
    @Implements(AppWidgetManager.class)
    public static class HomeScreen extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // The update is applied to every widget placed for the provider. A provider with no
            // placed widgets gets an empty id array and nothing changes.
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    @Test
    public void drinkUpdatesEveryWidgetAndTapOpensApp() throws Exception {
        // The returned preferences are used later to read the next alarm time.
        Preferences prefs = start(12, 20);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app()));
        // Each createWidget call places a widget with the given layout and returns its id, which
        // is used later to read that widget's views.
        int percent = widgets.createWidget(AppWidget.class, R.layout.appwidget_layout);
        int rectangle = widgets.createWidget(RectangleAppWidgetProvider.class, R.layout.widget_rectangle);
        int round = widgets.createWidget(RoundAppWidgetProvider.class, R.layout.widget_round);
        int small = widgets.createWidget(SmallRoundAppWidgetProvider.class, R.layout.widget_small_round);

        // 1073 / 2145 is 0.5002, which the percent widget shows as 50%.
        drink(1073); // half of the default 2145 ml target

        // Each provider got the app's update broadcast and started its update service.
        Map<String, Intent> started = new HashMap<>();
        // Drains the queue of started services into a map keyed by class name, so a second start
        // of the same service replaces the first.
        for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; ) {
            started.put(i.getComponent().getClassName(), i);
        }
        // If a provider started no update service, started.get returns null and the service
        // receives a null intent.
        Robolectric.buildService(PercentAppWidgetUpdateService.class).create().get()
                .onHandleIntent(started.get(PercentAppWidgetUpdateService.class.getName()));
        Robolectric.buildService(RectangleAppWidgetUpdateService.class).create().get()
                .onHandleIntent(started.get(RectangleAppWidgetUpdateService.class.getName()));
        Robolectric.buildService(RoundAppWidgetUpdateService.class).create().get()
                .onHandleIntent(started.get(RoundAppWidgetUpdateService.class.getName()));
        Robolectric.buildService(SmallRoundAppWidgetUpdateService.class).create().get()
                .onHandleIntent(started.get(SmallRoundAppWidgetUpdateService.class.getName()));

        assertEquals("50%", text(widgets, percent, R.id.drink_progress));
        assertEquals("1073", text(widgets, rectangle, R.id.consumed_text_view));
        assertEquals("1073", text(widgets, round, R.id.consumed_text_view));
        // The next alarm time is formatted as HH:mm in English, which is the text both reminder
        // widgets must show.
        String next = new SimpleDateFormat("HH:mm", Locale.ENGLISH).format(prefs.getNextAlarmTime());
        assertEquals(next, text(widgets, rectangle, R.id.reminder_time));
        assertEquals(next, text(widgets, small, R.id.reminder_time));

        // Clicking the image in the inflated widget view fires the click intent that the percent
        // widget's update set.
        widgets.getViewFor(percent).findViewById(R.id.appwidget_image).performClick();
        Intent open = shadowOf(app()).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());
        // The intent tells SplashActivity which widget opened it, and the drink extra asks it to
        // open the cup chooser.
        assertEquals("Percent", open.getStringExtra("widgetType"));
        assertTrue(open.getBooleanExtra("drink", false));
    }

    /**
     * Reads the text from the view that getViewFor built for the widget id, which reflects the
     * last RemoteViews applied.
     */
    private static String text(ShadowAppWidgetManager widgets, int id, int viewId) {
        return ((TextView) widgets.getViewFor(id).findViewById(viewId)).getText().toString();
    }
}
