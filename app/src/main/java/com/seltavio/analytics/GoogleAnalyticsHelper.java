/*
 * Sends Google Analytics screen views, exceptions and events, sending each call to one or more
 * fixed tag IDs and sending extra copies while LaunchState.enabled is true. Each public method
 * picks its tag IDs and hands off to a private send…To method. That method gets the lazily created
 * singleton, checks the API level, builds a fresh Tracker through getTracker and sends one hit,
 * printing and swallowing any failure. sendEventOncePerDay adds a throttle on top. A map keyed by
 * action is loaded once from SessionStore, consulted before sending and written back after each
 * send, so repeats inside a stored period are dropped.
 */
package com.seltavio.analytics;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.StandardExceptionParser;
import com.google.android.gms.analytics.Tracker;

import com.seltavio.drinkwaterpro.h.LaunchState;

import java.util.Calendar;
import java.util.HashMap;

public class GoogleAnalyticsHelper {

    private static GoogleAnalyticsHelper instance = null;
    /**
     * Both fields are overwritten on every getTracker call, so they hold only the last tracker
     * built, whatever its tag ID.
     */
    private GoogleAnalytics analytics;
    private Tracker tracker;

    /**
     * Null until the first sendEventOncePerDay call, then kept for the life of the process and
     * mirrored to SessionStore.
     */
    private static HashMap<String, EventRecord> sessionCache = null;

    private GoogleAnalyticsHelper() {
    }

    public static void sendScreenView(Context context, String screenName) {
        sendScreenViewTo("UA-XXXXXXXX-7", context, screenName);
        sendScreenViewTo("UA-XXXXXXXX-18", context, screenName);
    }

    public static void sendScreenViewWithDebug(Context context, String screenName){
        sendScreenViewTo("UA-XXXXXXXX-12", context, screenName);
        // The first tag ID is sampled at 20% in getTracker, while this second copy is unsampled
        // but sent only when the flag is set.
        if(LaunchState.enabled) {
            sendScreenViewTo("UA-XXXXXXXX-13", context, screenName);
        }
    }

    public static void sendException(Context context, String description, Throwable throwable, boolean isFatal){
        sendExceptionTo("UA-XXXXXXXX-7", context, description, throwable, isFatal);
    }

    public static void sendEvent(Context context, String category, String action, String label){
        // Events without a value go out with value 0.
        sendEventWithDebug(context, category, action, label, 0l);
    }

    public static void sendEventWithDebug(Context context, String category, String action, String label, Long value) {
        // getTracker samples this tag ID at 5%, so only about one hit in twenty is kept.
        sendEventTo("UA-XXXXXXXX-19", context, category, action, label, value);
        if(LaunchState.enabled) {
            sendEventTo("UA-XXXXXXXX-13", context, category, action, label, value);
        }
    }

    /**
     * duration is the suppression period in milliseconds counted from local midnight of the last
     * send day; value is passed through unchanged to sendEventWithDebug.
     */
    public static void sendEventOncePerDay(Context context, String category, String action, String label, long duration, Long value) {
        // A missing or unreadable stored map becomes an empty one, so the cache is non-null past
        // this block.
        if(sessionCache == null){
            sessionCache = SessionStore.loadSessions(context);
            if(sessionCache==null){
                sessionCache = new HashMap<>();
            }
        }

        EventRecord record = null;
        // Skipping needs the same action, category and label; if category or label differ, the
        // event is sent and the stored record takes the new ones.
        if(sessionCache.containsKey(action)){
            Log.d("GA", action + " was found in cache");
            record = sessionCache.get(action);
            // Skip the event if it was already sent within the stored period
            if(category.equals(record.getCategory()) && label.equals(record.getLabel())) {
                Calendar dayAfter = Calendar.getInstance();
                // Example: sent at 15:00 with duration 86,400,000, the stored start is that day's
                // midnight, so every call before the next midnight returns here and the first call
                // after it sends again.
                if(dayAfter.getTimeInMillis() < record.getTimestamp() + record.getValue()){
                    Log.d("GA", action + " was sended alreay");
                    return;
                }
            }
        }else{
            record = new EventRecord();
            record.setCategory(category);
            record.setAction(action);
            record.setLabel(label);
        }

        if(record!=null){
            // Truncating to midnight makes the period start at the day boundary rather than at the
            // send time.
            Calendar timestamp = Calendar.getInstance();
            timestamp.set(Calendar.MILLISECOND, 0);
            timestamp.set(Calendar.SECOND, 0);
            timestamp.set(Calendar.MINUTE, 0);
            timestamp.set(Calendar.HOUR_OF_DAY, 0);
            record.setTimestamp(timestamp.getTimeInMillis());
            record.setValue(duration);
            record.setCategory(category);
            record.setLabel(label);

            sessionCache.put(action, record);
            // Saved after every send so the throttle survives process restarts.
            SessionStore.saveSessions(context, sessionCache);
        }

        sendEventWithDebug(context, category, action, label, value);
    }

    public static void sendEventToSecondary(Context context, String category, String action, String label){
        sendEventTo("UA-XXXXXXXX-18", context, category, action, label, 0l);
    }

    public static void sendSampledEvent(Context context, String category, String action, String label, Long value){
        sendEventTo("UA-XXXXXXXX-9", context, category, action, label, value);
    }

    private static void sendScreenViewTo(String tagID, Context context, String screenName) {
        // The log tag is the caller's class name; a null context skips only the log line.
        if (context != null && context.getClass() != null) {
            Log.i("" + context.getClass().getName(), screenName);
        }
        GoogleAnalyticsHelper helper = getInstance();
        // isSupported is true from API level 5; below that nothing is sent.
        if(helper!=null && helper.isSupported()) {
            try {
                Tracker tracker = helper.getTracker(context, tagID);
                tracker.setScreenName(screenName);
                tracker.send(new HitBuilders.ScreenViewBuilder().build());
            } catch (Exception ex) {
                ex.printStackTrace();
            } catch (ExceptionInInitializerError e) {
                e.printStackTrace();
            }
        }
    }

    private static void sendExceptionTo(String tagID, Context context, String description, Throwable throwable, boolean isFatal) {
        GoogleAnalyticsHelper helper = getInstance();
        if(helper!=null && helper.isSupported()) {
            try {
                StandardExceptionParser exceptionParser = new StandardExceptionParser(context, null);
                // Construct an Exception with the description generated by the exception parser and whether the error was fatal.
                helper.getTracker(context, tagID)
                        .send(new HitBuilders.ExceptionBuilder()
                                .setDescription(
                                        exceptionParser.getDescription(description, throwable))
                                .setFatal(isFatal).build());
            } catch (Exception ex) {
                ex.printStackTrace();
            } catch (ExceptionInInitializerError e) {
                e.printStackTrace();
            }
        }
    }

    private static void sendEventTo(String tagID, Context context, String category, String action, String label, Long value) {
        GoogleAnalyticsHelper helper = getInstance();
        if(helper!=null && helper.isSupported()) {
            try {
                helper.getTracker(context, tagID).send(new HitBuilders.EventBuilder()
                        .setCategory(category)
                        .setAction(action)
                        .setLabel(label)
                        .setValue(value).build());
            } catch (Exception ex) {
                ex.printStackTrace();
            } catch (ExceptionInInitializerError e) {
                e.printStackTrace();
            }

        }
    }

    private static GoogleAnalyticsHelper getInstance() {
        if (instance == null)
            instance = new GoogleAnalyticsHelper();
        return instance;
    }

    private boolean isSupported(){
        return Build.VERSION.SDK_INT>=5;
    }

    private Tracker getTracker(Context context, String tagID) {
        // A new Tracker is built for every hit; GoogleAnalytics.getInstance returns the library's
        // shared instance.
        analytics = GoogleAnalytics.getInstance(context);
        tracker = analytics.newTracker(tagID);
        // Sample rates are percentages: 5.0 keeps about one hit in twenty and 20.0 one in five,
        // while any other tag ID sends every hit.
        if("UA-XXXXXXXX-9".equals(tagID)){
            tracker.setSampleRate(5.0);
        }else if("UA-XXXXXXXX-12".equals(tagID)){
            tracker.setSampleRate(20.0);
        }else if("UA-XXXXXXXX-19".equals(tagID)){
            tracker.setSampleRate(5.0);
        }

        return tracker;
    }

}
