/*
 * Shows today's drinking progress on the watch: a progress ring, the target with its unit, the
 * amount consumed and the next reminder time, all read from PrefsHelper. The views exist only
 * after the WatchViewStub inflates its layout, so refreshDisplay returns early until then, and the
 * inflate callback does the first refresh. While the activity is resumed, a home update broadcast
 * or a successful sync result redraws the screen, and a failed sync shows a confirmation. The add
 * button hands over to CupsActivity and finishes this activity.
 */
package com.seltavio.drinkwaterpro;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.wearable.activity.ConfirmationActivity;
import android.support.wearable.view.CircularButton;
import android.support.wearable.view.WatchViewStub;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.seltavio.drinkwaterpro.util.DateFormatter;
import com.seltavio.drinkwaterpro.util.LocaleHelper;
import com.seltavio.drinkwaterpro.util.WearMessageHelper;
import com.seltavio.drinkwaterpro.data.PrefsHelper;
import com.seltavio.drinkwaterpro.analytics.Analytics;
import com.seltavio.drinkwaterpro.widget.CircleProgress;

import java.text.DecimalFormat;
import java.util.Date;
import java.util.Locale;

public class HomeActivity extends Activity {
    /**
     * All view fields stay null until onLayoutInflated runs, and totalText is checked as the sign
     * that they have been set.
     */
    CircularButton addCupButton;
    CircleProgress progressRing;
    TextView totalText;
    TextView consumedText;
    TextView timeText;
    FrameLayout contentFrame;
    WearMessageHelper messageHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocaleHelper.applyLanguage(this, PrefsHelper.getLanguage(this));
        setContentView(R.layout.activity_home);

        messageHelper = new WearMessageHelper(this);
        final WatchViewStub stub = (WatchViewStub) findViewById(R.id.watch_view_stub);
        // The stub inflates its layout later than setContentView, so the view lookups and the
        // first refresh have to wait for this callback.
        stub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
            @Override
            public void onLayoutInflated(WatchViewStub stub) {
                progressRing = (CircleProgress) stub.findViewById(R.id.progress_ring);
                addCupButton = (CircularButton) stub.findViewById(R.id.add_cup_button);
                totalText = (TextView)stub.findViewById(R.id.total);
                consumedText = (TextView)stub.findViewById(R.id.consumed_text);
                timeText = (TextView) stub.findViewById(R.id.time_text);
                contentFrame = (FrameLayout)stub.findViewById(R.id.content_frame);

                addCupButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openCupsActivity();
                    }
                });

                refreshDisplay();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.sendScreenView(this, "Home");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On the first resume the stub may not have inflated yet, so totalText is null and the
        // inflate callback does the refresh instead. An empty WaterUnit is taken to mean nothing
        // has been synced, and the screen is left as it is.
        if (totalText != null) {
            if (!"".equals(PrefsHelper.getString(this, "WaterUnit", ""))) {
                refreshDisplay();
            }
        }

        // Registered only while in the foreground and unregistered in onPause.
        LocalBroadcastManager.getInstance(this).registerReceiver(homeUpdateReceiver,
                new IntentFilter("com.seltavio.drinkwaterpro.wear.home.update"));
        LocalBroadcastManager.getInstance(this).registerReceiver(syncResultReceiver,
                new IntentFilter("com.seltavio.drinkwaterpro.wear.sync.all.result"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        messageHelper.dismiss();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(homeUpdateReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(syncResultReceiver);
    }

    private BroadcastReceiver homeUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshDisplay();
        }
    };

    /**
     * WearIntentService sends one result for each nearby node it messages, so a sync to several
     * nodes can refresh the screen or report failure more than once.
     */
    private BroadcastReceiver syncResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getBooleanExtra("success", false)) {
                refreshDisplay();
            } else {
                showSyncFailedMessage();
            }
        }
    };

    final void refreshDisplay() {
        // Before the stub inflates there are no views; its callback refreshes the screen then.
        if (totalText == null) {
            return;
        }
        LocaleHelper.applyLanguage(this, PrefsHelper.getLanguage(this));
        contentFrame.setVisibility(View.VISIBLE);
        float progress = PrefsHelper.getFloat(this, "DrinkProgress", 0);
        // The stored value is scaled by 100 and truncated, so 0.456 shows as 45 on the ring.
        int intProgress = (int)(progress * 100);
        progressRing.setProgress(intProgress);

        StringBuilder total = new StringBuilder();
        total.append(getString(R.string.total)).append(" ");
        float target = PrefsHelper.getFloat(this, "DrinkTarget", 0);
        // Locale.ENGLISH keeps '.' as the decimal separator whatever language the app uses.
        DecimalFormat decimalFormat = (DecimalFormat) DecimalFormat.getInstance(Locale.ENGLISH);
        final String unitML = "ml";
        // For ml, amounts print as whole numbers, so 1500.0 becomes "1500". Other units keep one
        // decimal, so 67.6 becomes "67.6" and 64.0 becomes "64". The consumed amount below reuses
        // the same pattern.
        if (unitML.equalsIgnoreCase(PrefsHelper.getString(this, "WaterUnit", ""))) {
            decimalFormat.applyPattern("###");
        } else {
            decimalFormat.applyPattern("###.#");
        }
        String targetStr = decimalFormat.format(target);
        // The unit is appended with no space, giving the total label, a space, then for example
        // "2000ml".
        total.append(targetStr).append(PrefsHelper.getString(this, "WaterUnit", ""));
        totalText.setText(total.toString());

        float consumed = PrefsHelper.getFloat(this, "ConsumedWater", 0);
        String consumedStr = decimalFormat.format(consumed);
        consumedText.setText(consumedStr);
        updateTimeText();
        // Clears any sync message once fresh values are on screen.
        messageHelper.dismiss();
    }
    public void updateTimeText() {
        Date nextTime = PrefsHelper.getNextAlarmTime(this);
        // A null time means no reminder is set, so the line is hidden rather than left blank.
        if (nextTime == null) {
            timeText.setVisibility(View.GONE);
        } else {
            timeText.setVisibility(View.VISIBLE);

            // A missing is24Hour setting defaults to the 24-hour format, and both formats use
            // English.
            boolean is24Hr = PrefsHelper.getBoolean(this, "is24Hour", true);
            String timeStr = is24Hr ? DateFormatter.format24Hour(nextTime, Locale.ENGLISH)
                    : DateFormatter.format12Hour(nextTime, Locale.ENGLISH);
            timeText.setText(timeStr);
        }
    }

    final void openCupsActivity() {
        Analytics.sendEvent(getApplicationContext(), "AddCup", "Home", "");
        startActivity(new Intent(HomeActivity.this, CupsActivity.class));
        // Finishing here means CupsActivity.openHome starts a new HomeActivity rather than
        // returning to this one.
        finish();
    }

    final void showSyncFailedMessage() {
        Intent intent = new Intent(this, ConfirmationActivity.class);
        intent.putExtra("animation_type", 3);
        intent.putExtra("message", getString(R.string.sync_fail));
        startActivity(intent);
    }
}
