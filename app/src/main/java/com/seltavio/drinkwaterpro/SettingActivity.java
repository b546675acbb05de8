/*
 * Builds the app's settings screen as a list of rows: section headers and tappable entries that
 * each log an analytics event and then open a screen, dialog or external action. Most entries
 * start another activity and finish this one, and the back key and the Up button return to
 * SplashActivity. A chain of dialogs for weight and drink target reopens its hub dialog after each
 * sub-dialog, and saved weights flow on to the database, SHealth, the reminders, wear sync and,
 * with the user's consent, Google Fit. A local broadcast receiver, registered while the screen is
 * resumed, starts the weight sync to Google Fit once a Fit connection reports success. Tapping the
 * version row ten times toggles a stored debug flag, which adds or removes a developer console
 * row.
 */
package com.seltavio.drinkwaterpro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.rating.tracker.AnalyticsTracker;
import com.rating.tracker.callback.AnalyticsListener;
import com.seltavio.analytics.GoogleAnalyticsHelper;
import com.seltavio.common.AppInfo;
import com.seltavio.common.AppUtils;
import com.seltavio.common.NetworkChecker;
import com.seltavio.common.ShareHelper;
import com.seltavio.common.TrackerLog;
import com.seltavio.drinkwaterpro.db.WaterDBManager;
import com.seltavio.drinkwaterpro.developer.DeveloperConsoleActivity;
import com.seltavio.drinkwaterpro.dialog.AdjustmentDialog;
import com.seltavio.drinkwaterpro.dialog.CapacityDialog;
import com.seltavio.drinkwaterpro.dialog.DrinkTargetDialog;
import com.seltavio.drinkwaterpro.dialog.UnitsDialog;
import com.seltavio.drinkwaterpro.dialog.WaterProgressDialog;
import com.seltavio.drinkwaterpro.dialog.WaterProgressDialog2;
import com.seltavio.drinkwaterpro.dialog.WeightDialog;
import com.seltavio.drinkwaterpro.fit.GoogleFitManager;
import com.seltavio.drinkwaterpro.intake.FitnessConnector;
import com.seltavio.drinkwaterpro.model.AlarmItem;
import com.seltavio.drinkwaterpro.model.SettingItem;
import com.seltavio.drinkwaterpro.model.SettingItem2;
import com.seltavio.drinkwaterpro.model.WeightRecord;
import com.seltavio.drinkwaterpro.recommend.RecommendConfig;
import com.seltavio.drinkwaterpro.settings.CupSettingActivity;
import com.seltavio.drinkwaterpro.settings.DataSettingActivity;
import com.seltavio.drinkwaterpro.settings.FAQActivity;
import com.seltavio.drinkwaterpro.settings.FeaturesActivity;
import com.seltavio.drinkwaterpro.settings.GoogleFitSettingActivity;
import com.seltavio.drinkwaterpro.settings.InterfaceSettingActivity;
import com.seltavio.drinkwaterpro.settings.LanguageSettingActivity;
import com.seltavio.drinkwaterpro.settings.NotificationSettingActivity;
import com.seltavio.drinkwaterpro.settings.PrivacyPolicyActivity;
import com.seltavio.drinkwaterpro.settings.SettingAdapter;
import com.seltavio.drinkwaterpro.settings.UnitAndFomatSettingActivity;
import com.seltavio.drinkwaterpro.util.Actions;
import com.seltavio.drinkwaterpro.util.DateFormatUtil;
import com.seltavio.drinkwaterpro.util.DecimalCompare;
import com.seltavio.drinkwaterpro.util.NotificationScheduler;
import com.seltavio.drinkwaterpro.util.NumberFormatter;
import com.seltavio.drinkwaterpro.util.Preferences;
import com.seltavio.drinkwaterpro.util.ReminderHelper;
import com.seltavio.drinkwaterpro.util.SHealthInstaller;
import com.seltavio.drinkwaterpro.util.UnitConversions;
import com.seltavio.drinkwaterpro.util.WearSync;
import com.seltavio.widget.DividerDecoration;
import com.seltavio.widget.ItemClickSupport;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings hub activity; relies on BaseActivity for contentFailed and showDialog.
 */
public class SettingActivity extends BaseActivity {

    public static boolean isInitialized = false;
    /**
     * Created in onCreate; the feedback and share rows use it.
     */
    private ShareHelper shareHelper;
    private SharedPreferences prefs;
    private RecyclerView settingList;
    /**
     * Row models in display order; the click handler and the adapter both index into this same
     * list, so it is rebuilt in place rather than replaced.
     */
    private List<SettingItem> settingItems = new ArrayList<SettingItem>();
    /**
     * Non-null only while registered; the null check in registerFitReceiver and
     * unregisterFitReceiver depends on this.
     */
    private BroadcastReceiver fitConnectReceiver;
    private boolean syncPending = false;
    /**
     * Records how the unit dialog was reached: true when it came from the weight entry dialog and
     * false when it came from the capacity options. UnitsDialog uses it to decide which dialog to
     * return to.
     */
    private boolean weightChangeCancelled = false;
    /**
     * Counts taps on the version row across the life of this activity instance; it returns to zero
     * only after the tenth tap.
     */
    private int debugTapCount;

    /**
     * Convenience entry point so callers need not build the Intent themselves.
     */
    public static void launch(Activity activity){
        activity.startActivity(new Intent(activity, SettingActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        int layout = R.layout.setting2;
        setContentView(layout);
        // Setup is skipped when the base class reports that the content failed; onResume and
        // onStop check the same flag before touching the receiver.
        if (!contentFailed) {

            shareHelper = new ShareHelper(this);

            prefs = PreferenceManager.getDefaultSharedPreferences(this);

            Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            // The Up arrow enabled here is handled in onOptionsItemSelected, which goes to the
            // splash screen rather than simply finishing.
            actionBar.setTitle(getString(R.string.tab4_logo_name));
            actionBar.setDisplayHomeAsUpEnabled(true);

            settingList = (RecyclerView) findViewById(R.id.setting_list2);
            setupRecyclerView();

        }
    }

    /**
     * Wires layout manager, adapter, click handling and dividers; buildSettingItems must run
     * before the adapter is created so the adapter receives a filled list.
     */
    private void setupRecyclerView() {
        settingList = (RecyclerView) findViewById(R.id.setting_list2);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        settingList.setLayoutManager(layoutManager);

        buildSettingItems();

        SettingAdapter adapter = new SettingAdapter(settingItems);
        settingList.setAdapter(adapter);

        ItemClickSupport.addTo(settingList)
                .setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
                    @Override
                    public void onItemClick(RecyclerView recyclerView, int position, View v) {

                        // The click can arrive for a row whose adapter position is gone, such as
                        // during a rebuild; NO_POSITION would make the list lookup throw.
                        if (position != RecyclerView.NO_POSITION) {
                            // Headers are created with setEnable(false), so taps on them are
                            // ignored here; only enabled rows run their action.
                            if (settingItems.get(position).isEnable()) {
                                // Each row's action is an AdapterView listener; it is called with
                                // a null parent and an id of 0, so no action may read either of
                                // them.
                                settingItems.get(position)
                                        .getAction()
                                        .onItemClick(null, v, position, 0);
                            }
                        }
                    }
                });

        addDividers();
    }

    private void addDividers() {
        final DividerDecoration divider = new DividerDecoration(this);
        // positions that get no divider
        divider.setSkipTypes(new int[]{7, 8, 10, 11});

        settingList.addItemDecoration(divider);
    }

    /**
     * Clearing first lets refreshSettingItems call this again without duplicating rows. The add
     * order fixes each row's position, so inserting a row shifts every later position.
     */
    private void buildSettingItems() {
        settingItems.clear();

        settingItems.add(createSystemHeader());
        settingItems.add(createNotificationItem());
        settingItems.add(createCustomCupItem());
        settingItems.add(createWeightGoalItem());
        settingItems.add(createUnitFormatItem());
        settingItems.add(createBackupItem());
        settingItems.add(createInterfaceItem());
        settingItems.add(createWidgetItem());

        settingItems.add(createPartnersHeader());
        settingItems.add(createGoogleFitItem());
        settingItems.add(createSHealthItem());

        settingItems.add(createOtherHeader());
        settingItems.add(createFaqItem());
        settingItems.add(createFeedbackItem());
        settingItems.add(createLanguageItem());
        settingItems.add(createShareItem());
        settingItems.add(createRateItem());
        settingItems.add(createPrivacyItem());
        settingItems.add(createVersionItem());

        // The developer row is the only conditional row and always comes last, after the version
        // row.
        if (prefs.getBoolean("debug", false)) {
            settingItems.add(createDeveloperItem());
        }
    }

    /**
     * Headers use AlarmItem rather than SettingItem2 and are disabled, which is what makes them
     * inert in the click handler.
     */
    private SettingItem createSystemHeader() {
        AlarmItem item = new AlarmItem();
        item.setTitle(getString(R.string.systemSetting));
        item.setEnable(false);
        return item;
    }

    private SettingItem createNotificationItem() {
        SettingItem2 item = new SettingItem2();
        item.setTitle(getString(R.string.notificationsSetting));
        item.setImageResId(R.drawable.icon_notificationon);
        item.setShowSubtitle(false);
        item.setShowImage(true);
        // Every entry row follows the same pattern: send an analytics event, then perform the
        // action.
        item.setAction(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                GoogleAnalyticsHelper.sendEventWithDebug(SettingActivity.this,
                        "Settings", "Touch", "Reminder", (long)0);
                openNotificationSettings();
            }
        });
        return item;
    }

    private SettingItem createCustomCupItem() {
        SettingItem2 item = new SettingItem2();
        item.setTitle(getString(R.string.custom_cup));
        item.setImageResId(R.drawable.icon_settingcup);
        item.setShowSubtitle(false);
        item.setShowImage(true);
        item.setAction(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                GoogleAnalyticsHelper.sendEventWithDebug(SettingActivity.this,
                        "Settings", "Touch", "CustomCup", (long)0);
                openCupSettings();
            }
        });
        return item;
    }

    private SettingItem createWeightGoalItem() {
        SettingItem2 item = new SettingItem2();
        item.setTitle(getString(R.string.weight_goal));
        item.setImageResId(R.drawable.icon_target);
        item.setShowSubtitle(false);
        item.setShowImage(true);
        item.setAction(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                GoogleAnalyticsHelper.sendEventWithDebug(SettingActivity.this,
                        "Settings", "Touch", "Weight & goal", (long)0);
                openWeightGoalDialog();
            }
        });
        return item;
    }

    private SettingItem createUnitFormatItem() {
        SettingItem2 item = new SettingItem2();
        item.setTitle(getString(R.string.unit_format));
        item.setImageResId(R.drawable.icon_unit);
        item.setShowSubtitle(false);
        item.setShowImage(true);
        item.setAction(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                GoogleAnalyticsHelper.sendEventWithDebug(SettingActivity.this,
                        "Settings", "Touch", "Units & format", (long)0);
                Intent intent = new Intent(SettingActivity.this,
                        UnitAndFomatSettingActivity.class);
                startActivity(intent);
                // This screen finishes itself, so the settings list is built again from scratch
                // when the user comes back.
                finish();
            }
        });
        return item;
    }

    private SettingItem createBackupItem() {
        SettingItem2 item = new SettingItem2();
        item.setTitle(getString(R.string.backup_restore));
        item.setImageResId(R.drawable.icon_backup);
        item.setShowSubtitle(false);
        item.setShowImage(true);
        item.setAction(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                GoogleAnalyticsHelper.sendEventWithDebug(SettingActivity.this,
                        "Settings", "Touch", "Data setting", (long)0);
                Intent intent = new Intent(SettingActivity.this, DataSettingActivity.class);
                startActivity(intent);
                finish();
            }
        });
        return item;
    }

    private SettingItem createInterfaceItem() {
        SettingItem2 item = new SettingItem2();
        item.setTitle(getString(R.string.interface_setting));
        item.setImageResId(R.drawable.icon_interface);
        item.setShowSubtitle(false);
        item.setShowImage(true);
        item.setAction(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                GoogleAnalyticsHelper.sendEventWithDebug(SettingActivity.this,
                        "Settings", "Touch", "InterfaceSetting", (long)0);
                openInterfaceSettings();
            }
        });
        return item;
    }

    private SettingItem createWidgetItem() {
        SettingItem2 item = new SettingItem2();
        item.setTitle(getString(R.string.widget));
        item.setImageResId(R.drawable.icon_widget);
        item.setShowSubtitle(false);
        item.setShowImage(true);
        item.setAction(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // This row sends the same analytics label as the interface row, so events from the
                // two rows cannot be told apart.
                GoogleAnalyticsHelper.sendEventWithDebug(SettingActivity.this,
                        "Settings", "Touch", "InterfaceSetting", (long)0);
                openFeatures();
            }
        });
        return item;
    }

    private SettingItem createPartnersHeader() {
        AlarmItem item = new AlarmItem();
        item.setTitle(getString(R.string.partners));
        item.setEnable(false);
        return item;
    }

    private SettingItem createGoogleFitItem() {
        SettingItem2 item = new SettingItem2();
        item.setTitle(getString(R.string.google_fit));
        item.setImageResId(R.drawable.icon_googlefit);
        item.setShowSubtitle(false);
        item.setShowImage(true);
        item.setAction(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                GoogleAnalyticsHelper.sendEventWithDebug(SettingActivity.this,
                        "Settings", "Touch", "GoogleFit", (long)0);
                openGoogleFit();
            }
        });
        return item;
    }

    private SettingItem createSHealthItem() {
        SettingItem2 item = new SettingItem2();
        item.setTitle(getString(R.string.shealth));
        item.setImageResId(R.drawable.icon_shealth);
        item.setShowSubtitle(false);
        item.setShowImage(true);
        item.setAction(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                GoogleAnalyticsHelper.sendEventWithDebug(SettingActivity.this,
                        "Settings", "Touch", "SHealth", (long)0);
                openSHealth();
            }
        });
        return item;
    }

    private SettingItem createOtherHeader() {
        AlarmItem item = new AlarmItem();
        item.setTitle(getString(R.string.other));
        item.setEnable(false);
        return item;
    }

    private SettingItem createFaqItem() {
        SettingItem2 item = new SettingItem2();
        item.setTitle(getString(R.string.faq));
        item.setImageResId(R.drawable.icon_faq);
        item.setShowSubtitle(false);
        item.setShowImage(true);
        item.setAction(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                GoogleAnalyticsHelper.sendEventWithDebug(SettingActivity.this,
                        "Settings", "Touch", "FAQ", (long)0);
                // Besides the analytics event, the FAQ, feedback, share, rate and privacy rows
                // also log through AppInfo.logEvent.
                AppInfo.logEvent("FAQ");
                openFaq();
            }
        });
        return item;
    }

    /**
     * Same start-and-finish pattern as the other navigation rows.
     */
    private void openFaq() {
        Intent intent = new Intent(SettingActivity.this, FAQActivity.class);
        startActivity(intent);
        finish();
    }

    private SettingItem createFeedbackItem() {
        SettingItem2 item = new SettingItem2();
        item.setTitle(getString(R.string.feedback_title));
        item.setImageResId(R.drawable.icon_email);
        item.setShowSubtitle(false);
        item.setShowImage(true);
        item.setAction(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                GoogleAnalyticsHelper.sendEventWithDebug(SettingActivity.this,
                        "Settings", "Touch", "Feedback", (long)0);
                AppInfo.logEvent("Feedback");
                // Stays on this screen; ShareHelper handles the feedback action itself.
                shareHelper.sendFeedback();
            }
        });
        return item;
    }

    private SettingItem createLanguageItem() {
        SettingItem2 item = new SettingItem2();
        item.setTitle(getString(R.string.language_translation));
        item.setImageResId(R.drawable.icon_language);
        item.setShowSubtitle(false);
        item.setShowImage(true);
        item.setAction(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                GoogleAnalyticsHelper.sendEventWithDebug(SettingActivity.this,
                        "Settings", "Touch", "Language & translate", (long)0);
                Intent intent = new Intent(SettingActivity.this,
                        LanguageSettingActivity.class);
                startActivity(intent);
                finish();
            }
        });
        return item;
    }

    private SettingItem createShareItem() {
        SettingItem2 item = new SettingItem2();
        item.setTitle(getString(R.string.share_sub));
        item.setImageResId(R.drawable.icon_share);
        item.setShowSubtitle(false);
        item.setShowImage(true);
        item.setAction(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                GoogleAnalyticsHelper.sendEventWithDebug(SettingActivity.this,
                        "Settings", "Touch", "Share", (long)0);
                AppInfo.logEvent("Share");
                shareHelper.share();
            }
        });
        return item;
    }

    private SettingItem createRateItem() {
        SettingItem2 item = new SettingItem2();
        item.setTitle(getString(R.string.rate_title));
        item.setImageResId(R.drawable.icon_rate);
        item.setShowSubtitle(false);
        item.setShowImage(true);
        item.setAction(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                GoogleAnalyticsHelper.sendEventWithDebug(SettingActivity.this,
                        "Settings", "Touch", "Rate", (long)0);
                AppInfo.logEvent("Rate");
                rateApp();
            }
        });
        return item;
    }

    private SettingItem createPrivacyItem() {
        SettingItem2 item = new SettingItem2();
        item.setTitle(getString(R.string.privacy_policy));
        item.setImageResId(R.drawable.icon_policy);
        item.setShowSubtitle(false);
        item.setShowImage(true);
        item.setAction(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                GoogleAnalyticsHelper.sendEventWithDebug(SettingActivity.this,
                        "Settings", "Touch", "PrivacyPolicy", (long)0);
                AppInfo.logEvent("PrivacyPolicy");
                openPrivacyPolicy();
            }
        });
        return item;
    }

    /**
     * The title is read from the debug flag when the row is built, so it changes only when
     * refreshSettingItems rebuilds the list after a toggle.
     */
    private SettingItem createVersionItem() {
        SettingItem2 item = new SettingItem2();
        if (prefs.getBoolean("debug", false)) {
            item.setTitle(String.format(getString(R.string.app_ver_subtitle),
                    AppUtils.getVersionName(this)) + "(Debug Mode)");
        } else {
            item.setTitle(String.format(getString(R.string.app_ver_subtitle),
                    AppUtils.getVersionName(this)));
        }
        item.setImageResId(R.drawable.icon_info);
        item.setShowSubtitle(false);
        item.setShowImage(true);
        item.setAction(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // No analytics event here; each tap only advances the hidden debug counter.
                handleVersionTap();
            }
        });
        return item;
    }

    /**
     * Unlike the other entry rows, this one leaves the subtitle display at its default and sets a
     * subtitle text.
     */
    private SettingItem createDeveloperItem() {
        SettingItem2 item = new SettingItem2();
        item.setTitle("Developer Console");
        item.setSubtitle("used by developers to debug");
        item.setImageResId(R.drawable.icon_info);
        item.setShowImage(true);
        item.setAction(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openDeveloperConsole();
            }
        });
        return item;
    }

    /**
     * Offers to open the Google Fit store listing through a market URI built from the Fit package
     * name; Cancel only closes the dialog.
     */
    private void showFitnessNotInstalledDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.fitness_not_install));
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,int id) {
                Intent marketIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + Actions.FitnessPackages.googleFitPackage));
                startActivity(marketIntent);
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,int id) {
                // no need to do anything
            }
        });
        AlertDialog dialog = builder.create();
        showDialog(dialog);
    }

    /**
     * Example: taps one to nine only raise the counter; the tenth sets it back to 0, flips "debug"
     * (false to true or true to false) and rebuilds the list, so the developer row appears or
     * disappears and the version title gains or loses its debug suffix.
     */
    private void handleVersionTap() {
        //increase the tap count
        debugTapCount++;

        if (debugTapCount >= 10) {
            debugTapCount = 0;

            //toggle the debug mode
            prefs.edit()
                    .putBoolean("debug", !prefs.getBoolean("debug", false))
                    .commit();

            refreshSettingItems();
        }
    }

    /**
     * Without Fit installed the user gets the store prompt instead and this screen stays open.
     */
    private void openGoogleFit() {
        if (!isGoogleFitInstalled()) {
            showFitnessNotInstalledDialog();
        } else {
            Intent intent = new Intent(this, GoogleFitSettingActivity.class);
            startActivity(intent);
            finish();
        }
    }

    private boolean isGoogleFitInstalled() {
        return AppUtils.isPackageInstalled(this, Actions.FitnessPackages.googleFitPackage);
    }

    private void openSHealth() {
        SHealthInstaller shealthInstaller = new SHealthInstaller(this);
        // This screen finishes only when the installer reports that it opened the SHealth
        // settings; otherwise the user stays here.
        if (shealthInstaller.openSHealthSettings()) finish();
    }

    private void openFeatures() {
        Intent intent = new Intent(this, FeaturesActivity.class);
        startActivity(intent);
        finish();
    }

    private void openPrivacyPolicy() {
        Intent intent = new Intent(this, PrivacyPolicyActivity.class);
        startActivity(intent);
        finish();
    }

    private void openNotificationSettings() {
        Intent intent = new Intent(this, NotificationSettingActivity.class);
        // The extra tells NotificationSettingActivity which screen started it.
        intent.putExtra("ParentActivity", 2);
        startActivity(intent);
        finish();
    }

    private void openCupSettings() {
        Intent intent = new Intent(this, CupSettingActivity.class);
        startActivity(intent);
        finish();
    }

    protected void openInterfaceSettings() {
        Intent intent = new Intent(this, InterfaceSettingActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Paired with onStop: the receiver is registered here and removed there. A pause followed by a
     * resume without a stop calls this again, and the null check in registerFitReceiver keeps that
     * from registering twice.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!contentFailed) {
            registerFitReceiver();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(contentFailed) {

        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Sends the screen view on every start, including returns to this screen.
        GoogleAnalyticsHelper.sendScreenViewWithDebug(this, "SettingActivity");
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (!contentFailed){
            unregisterFitReceiver();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        try {
            // A null intent is replaced by an empty Intent, and any exception thrown while
            // launching is caught and dropped, so the call returns without starting anything.
            super.startActivityForResult(intent == null ? new Intent() : intent, requestCode);
        } catch (Exception e) {

        }
    }

    /**
     * A recommend type of 0 opens the store page directly; any other value hands off to
     * AnalyticsTracker, whose callbacks lead to feedback, to the store page, or to nothing on
     * ignore.
     */
    protected void rateApp() {
        if (RecommendConfig.getRecommendType(this) == 0) {
            AppUtils.openStorePage(this, getPackageName());
        } else {
            AnalyticsTracker tracker = new AnalyticsTracker("UA-00000000-0");
            tracker.start(SettingActivity.this, new AnalyticsListener() {

                @Override
                public void onFeedbackOnExit() {
                    new ShareHelper(SettingActivity.this).sendFeedback();
                }
                @Override
                public void onFeedback() {
                    new ShareHelper(SettingActivity.this).sendFeedback();
                }
                @Override
                public void onRate() {
                    AppUtils.openStorePage(SettingActivity.this, getPackageName());
                }

                @Override
                public void onIgnore() {

                }
            });
        }
    }


    /**
     * Rebuilds the existing list in place and notifies the adapter, which holds the same list
     * reference.
     */
    private void refreshSettingItems() {
        buildSettingItems();
        settingList.getAdapter().notifyDataSetChanged();
    }

    private void openDeveloperConsole() {
        Intent intent = new Intent(this, DeveloperConsoleActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Hub of the weight and goal dialogs. Every sub-dialog calls this again when it confirms or
     * cancels, so the user always comes back here, and each return builds a new DrinkTargetDialog.
     */
    protected void openWeightGoalDialog() {

        DrinkTargetDialog dialog = new DrinkTargetDialog(this, new DrinkTargetDialog.OnTargetActionListener() {
            @Override
            public void onWeightClicked() {
                GoogleAnalyticsHelper.sendEventWithDebug(SettingActivity.this,
                        "Weight", "TargetAtSetting", "Tap", (long) 0);
                showUpdateWeightDialog();
            }

            @Override
            public void onSportsClicked() {
                showSportDialog();
            }

            @Override
            public void onHotClicked() {
                showHotWeatherDialog();
            }

            @Override
            public void onAdjustmentClicked() {
                showDialogAdjustment();
            }

            @Override
            public void onOkClicked() {
                // OK saves the adjustment record held in Preferences, which the sub-dialogs and
                // showUpdateWeightDialog may have changed, through the full save path.
                saveWeightRecord(Preferences.getInstance(SettingActivity.this).getAdjustmentWater());
            }

            @Override
            public void onDeleteClicked() {
            }

            @Override
            public void onDismissed() {
                // On dismiss, today's weight is read back from the database so that Preferences
                // matches what was stored, even when the user closes the dialog without pressing
                // OK.
                syncWeightFromDb();
            }

            @Override
            public void onTotalClicked() {
                showWeightOptions();
            }

        }, false);
        showDialog(dialog);
    }

    /**
     * Capacity options; choosing the unit clears weightChangeCancelled, so that after a unit
     * change UnitsDialog returns here and not to the weight entry dialog.
     */
    protected void showWeightOptions() {
        CapacityDialog dialog = new CapacityDialog(this,
                new CapacityDialog.CapacityDialogListener() {

                    @Override
                    public void onUnitChosen() {
                        weightChangeCancelled = false;
                        showUnitDialog();
                    }

                    @Override
                    public void onCancelled() {
                        openWeightGoalDialog();
                    }

                    @Override
                    public void onSaved() {
                        openWeightGoalDialog();
                    }
                });
        showDialog(dialog);
    }

    /**
     * Takes the first record stored for the current date, copies it into the adjustment record,
     * and stores its weight as a string in the user's unit. The database weight is converted with
     * kgToLb when the unit is "LBS", so the database is assumed to hold kilograms. With no record
     * for today, Preferences is left unchanged, but SHealth is still written.
     */
    protected void syncWeightFromDb() {
        List<WeightRecord> weights = WaterDBManager.getInstance().getWeightsByDate(this, Preferences.getInstance(this).getCurrentDate());
        if (weights != null && weights.size() > 0){
            WeightRecord weightRecord = weights.get(0);

            Preferences.getInstance(this).setAdjustmentWater(weightRecord);
            double weight = weightRecord.getWeight();
            if ("LBS".equalsIgnoreCase(Preferences.getInstance(this).getWeightUnit())) {
                weight = UnitConversions.kgToLb(weight);
            }
            // Concatenation gives Double.toString output, so a weight of 70 kg is stored as "70.0"
            // and is not rounded.
            Preferences.getInstance(this).setWeight("" + weight);
        }

        writeWeightToSHealth();
    }

    /**
     * Saves a weight, may also save it for the previous day, then pushes the change outward.
     * previousRecord is read before the save so that it still holds the old value for today.
     */
    private void saveWeightRecord(WeightRecord weightRecord) {
        Preferences settings = Preferences.getInstance(this);
        WeightRecord previousRecord = settings.getWeightForDate(settings.getCurrentDate());
        WaterDBManager.getInstance().saveWeight(this, weightRecord);
        // The previous-day copy applies only when the record is for today.
        if (weightRecord.getDate().equals(settings.getCurrentDate())) {
            String previousDate = DateFormatUtil.getPreviousDate(this, settings.getCurrentDate());
            List<WeightRecord> records = WaterDBManager.getInstance().getWeightsBefore(this, settings.getCurrentDate());
            // Requires exactly one earlier record. Example: today held 70.00 and the only earlier
            // record is yesterday at 70.00; saving 72.5 for today also stores 72.5 for yesterday.
            // If yesterday held 69.00, or two earlier records exist, only today is written.
            if (records != null && records.size() == 1) {
                WeightRecord lastRecord = records.get(0);
                // also store the weight for the previous day when that day still holds the old weight
                if (lastRecord.getDate().equals(previousDate)
                        && DecimalCompare.compareDoublesScaled(lastRecord.getWeight(), previousRecord.getWeight(), 2) == 0) {
                    // The same object is saved under yesterday's date and its date is then
                    // restored, because callers may still use this record afterwards.
                    weightRecord.setDate(previousDate);
                    WaterDBManager.getInstance().saveWeight(this, weightRecord);
                    weightRecord.setDate(settings.getCurrentDate());
                }
            }
        }
        writeWeightToSHealth();
        scheduleReminders();
        // Downstream sync runs only when the weight really changed; six decimal places are
        // compared here, while the Fit check uses two.
        if (DecimalCompare.compareDoublesScaled(previousRecord.getWeight(), weightRecord.getWeight(), 6) != 0) {
            WearSync.syncDrinkProgress(this);
            // If the user has not turned on Fit sync, the one-time prompt is offered; otherwise
            // the weight may be pushed to Fit.
            if (!settings.getBoolean("SyncWithFit", false)) {
                askSyncWithFit();
            } else {
                syncWeightToFitIfNeeded();
            }
        }
    }

    /**
     * Pushes today's weight to Fit only when Fit sync is on and today's weight, compared to two
     * decimals, differs from the last weight synced to Fit. Always-sync skips the prompt.
     */
    private void syncWeightToFitIfNeeded() {
        Preferences settings = Preferences.getInstance(this);
        if (settings.isSyncToFit()
                && DecimalCompare.compareDoublesScaled(settings.getWeightForDate(settings.getCurrentDate()).getWeight(),
                        settings.getWeightSyncWithFit(), 2) != 0) {
            if (settings.isAlwaysSyncToFit()) {
                FitnessConnector.getInstance().connect(this).sync(true);
            } else {
                askSyncWeightToFit();
            }
        }
    }

    /**
     * Instance shortcut so code in this class can call the prompt without passing itself.
     */
    public void askSyncWithFit() {
        askSyncWithFit(this);
    }

    /**
     * The same prompt for any host screen; SplashActivity asks through it too.
     */
    public static void askSyncWithFit(final BaseActivity activity) {
        final Preferences settings = Preferences.getInstance(activity);
        // The prompt appears at most once, because "AskSyncWithFit" is set to false as soon as the
        // dialog is shown, whatever the user picks later.
        boolean askSyncWithFit = settings.getBoolean("AskSyncWithFit", true);
        if (askSyncWithFit) {
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(activity);
            builder.setIcon(R.drawable.icon_googlefit);
            builder.setTitle(R.string.sync_with_google_fit);
            builder.setMessage(R.string.sync_with_google_fit_tip);
            builder.setPositiveButton(R.string.sync_now, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    GoogleAnalyticsHelper.sendEvent(activity,
                            "GoogleFitSync", "SyncWithFit", "DrinkSync");
                    // FitnessConnector keeps the client for later taps.
                    GoogleFitManager fitSyncHelper = FitnessConnector.getInstance().connect(activity);
                    // Without a network the connection is not attempted and the Fit helper shows
                    // its own error dialog.
                    if (!NetworkChecker.isNetworkAvailable(activity)){
                        fitSyncHelper.showErrorDialog(7);
                    }else{
                        fitSyncHelper.initiateConnect();
                    }
                }
            });
            builder.setNegativeButton(R.string.later, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    GoogleAnalyticsHelper.sendEvent(activity,
                            "GoogleFitSync", "SyncWithFit", "No");
                    // Declining writes SyncWithFit as false; since the ask flag is already
                    // cleared, the prompt will not be shown again.
                    settings.setBoolean("SyncWithFit", false);
                }
            });
            // Not cancelable, so the user must pick one of the two buttons.
            builder.setCancelable(false);
            android.support.v7.app.AlertDialog dialog = builder.create();
            activity.showDialog(dialog);
            settings.setBoolean("AskSyncWithFit", false);
        }
    }

    private void syncWeightNow() {
        FitnessConnector.getInstance().connect(this).sync(true);
    }

    /**
     * Asks whether to push today's weight to Fit. The weight is shown in the user's unit to one
     * decimal: a stored value in kg is shown as is, and in any other unit it is converted with
     * kgToLb and labeled lbs.
     */
    private void askSyncWeightToFit() {
        final Preferences settings = Preferences.getInstance(this);
        WeightRecord weightRecord = settings.getWeightForDate(
                settings.getCurrentDate());

        String unitString = (settings.getWeightUnit().equalsIgnoreCase("kg")) ?
                getString(R.string.kg) : getString(R.string.lbs);

        double exactWeight = 0;
        if (settings.getWeightUnit().equalsIgnoreCase("kg")) {
            exactWeight = weightRecord.getWeight();
        } else {
            exactWeight = UnitConversions.kgToLb(weightRecord.getWeight());
        }

        String weightStr = NumberFormatter.formatOneDecimal("" + exactWeight) + unitString;

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setIcon(R.drawable.icon_googlefit);
        builder.setTitle(R.string.sync_weight_to_fit);
        builder.setMessage(getString(R.string.sync_weight_to_fit_msg, weightStr));
        builder.setPositiveButton(R.string.just_once, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                GoogleAnalyticsHelper.sendEvent(SettingActivity.this,
                        "GoogleFitSync", "SyncToFit", "JustOnce");
                syncWeightNow();
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                GoogleAnalyticsHelper.sendEvent(SettingActivity.this,
                        "GoogleFitSync", "SyncToFit", "No");
                // "No" turns off both flags, so syncWeightToFitIfNeeded stops acting until
                // something turns sync-to-fit on again.
                settings.setAlwaysSyncToFit(false);
                settings.setSyncToFit(false);
            }
        });
        builder.setNeutralButton(R.string.always, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                GoogleAnalyticsHelper.sendEvent(SettingActivity.this,
                        "GoogleFitSync", "SyncToFit", "Always");
                // "Always" stores the choice so later changes sync without asking, then syncs this
                // time as well.
                settings.setAlwaysSyncToFit(true);
                syncWeightNow();
            }
        });
        builder.setCancelable(false);
        android.support.v7.app.AlertDialog dialog = builder.create();
        showDialog(dialog);
    }

    /**
     * The receiver listens for partner-connect broadcasts through LocalBroadcastManager, so it
     * sees only broadcasts sent inside this app.
     */
    private void registerFitReceiver() {
        if (fitConnectReceiver == null) {
            fitConnectReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    try {

                        // Only broadcasts that name the Google Fit package and carry a connect
                        // result are acted on; any other partner, or a broadcast missing the
                        // extras, is ignored.
                        if (intent != null && intent.hasExtra(Actions.extraPartner)) {
                            String partnerName = intent.getStringExtra(Actions.extraPartner);
                            if (Actions.FitnessPackages.googleFitPackage.equals(partnerName)) {
                                TrackerLog.getInstance(context)
                                        .logToService("Receive fitness connect callback.");
                                if (intent.hasExtra(Actions.extraPartnerConnectResult)) {
                                    TrackerLog.getInstance(context)
                                            .logToService("Receive fitness connect callback:syncToFit");
                                    boolean hasConnected = intent.getBooleanExtra(Actions.extraPartnerConnectResult,
                                            false);
                                    // After a successful connection, the same checks as after a
                                    // save decide whether to sync or to ask.
                                    if (hasConnected) {
                                        syncWeightToFitIfNeeded();
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {

                    }
                }
            };
            LocalBroadcastManager.getInstance(this).registerReceiver(
                    fitConnectReceiver,
                    new IntentFilter(Actions.partnerConnectAction));
        }
    }

    /**
     * Clearing the field lets the next onResume register a new receiver.
     */
    private void unregisterFitReceiver() {
        if (fitConnectReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(fitConnectReceiver);
            fitConnectReceiver = null;
        }
    }

    /**
     * The boot broadcast is sent only when a reminder mode that needs scheduling is on, so a
     * weight change can reschedule reminders for the new target.
     */
    private void scheduleReminders() {
        Preferences settings = Preferences.getInstance(this);
        boolean enabled = settings.isSmartReminder() || settings.isTodayReminderModeOne();
        if (enabled) {
            NotificationScheduler.sendBootBroadcast(SettingActivity.this);
        }
    }

    private void writeWeightToSHealth() {
        WearSync.writeWeightToSHealth(this);
    }

    /**
     * The adjustment, hot weather and sport dialogs below all lead back to the hub, whether the
     * user confirms or cancels.
     */
    protected void showDialogAdjustment() {
        AdjustmentDialog adjustmentDialog = new AdjustmentDialog(this, new AdjustmentDialog.AdjustmentListener() {
            @Override
            public void onConfirm() {
                openWeightGoalDialog();
            }

            @Override
            public void onCancel2() {
                openWeightGoalDialog();
            }
        });
        showDialog(adjustmentDialog);
    }

    protected void showHotWeatherDialog() {
        WaterProgressDialog progressDialog = new WaterProgressDialog(this,
                new WaterProgressDialog.Listener() {
                    @Override
                    public void onConfirmed() {
                        openWeightGoalDialog();
                    }

                    @Override
                    public void onCancelled() {
                        openWeightGoalDialog();
                    }
                });

        showDialog(progressDialog);
    }

    protected void showSportDialog() {
        WaterProgressDialog2 progressDialog2 = new WaterProgressDialog2(this,
                new WaterProgressDialog2.WaterProgressListener() {

                    @Override
                    public void onSaved() {
                        openWeightGoalDialog();
                    }

                    @Override
                    public void onCancelled() {
                        openWeightGoalDialog();
                    }
                });
        showDialog(progressDialog2);
    }

    /**
     * Weight entry dialog. The unit-chooser callback sets weightChangeCancelled, so that after a
     * unit change UnitsDialog returns here.
     */
    protected void showUpdateWeightDialog() {
        WeightDialog weightDialog = new WeightDialog(this,
                false, true, new WeightDialog.WeightDialogListener() {
            @Override
            public void onWeightSaved(WeightRecord weightRecord) {

                // The analytics label is "Today" when the record's date matches the current date;
                // any other date, past or future, is labeled "History".
                String date = "History";
                if (weightRecord.getDate().equals(Preferences.getInstance(SettingActivity.this).getCurrentDate())) {
                    date = "Today";
                }
                GoogleAnalyticsHelper.sendEventWithDebug(SettingActivity.this,
                        "UpdateWeightResult", "Updated", date, (long) 0);

                TrackerLog.getInstance(SettingActivity.this)
                        .logToService("Change weight of " + weightRecord.getDate() +
                                "(" + date + ") to:" +
                                weightRecord.getWeight());

                Preferences settings = Preferences.getInstance(SettingActivity.this);
                // The target capacity is derived from the new weight before computeCapacity runs
                // on the record.
                weightRecord.getTarget().setWeightCapacity(UnitConversions.weightToCapacity(weightRecord.getWeight()));

                ReminderHelper.computeCapacity(weightRecord, SettingActivity.this);
                // A record dated on the switched date only updates the adjustment record in
                // Preferences and is not written to the database now; any other date goes through
                // the full save and sync path.
                if (weightRecord.getDate().equals(settings.getSwitchedDate())) {
                    settings.setAdjustmentWater(weightRecord);
                } else {
                    saveWeightRecord(weightRecord);
                }

                openWeightGoalDialog();
            }

            @Override
            public void onUnitChooserRequested() {

                GoogleAnalyticsHelper.sendEventWithDebug(SettingActivity.this,
                        "UpdateWeightResult", "Cancelled", "", (long) 0);

                weightChangeCancelled = true;
                showUnitDialog();
            }

            @Override
            public void onCancelled() {
                openWeightGoalDialog();
            }

            @Override
            public void onFitSyncToggled(boolean checked) {
            }
        });

        showDialog(weightDialog);
    }

    /**
     * Shared by the capacity options and weight entry paths; weightChangeCancelled decides which
     * one the user returns to. SHealth and reminders are refreshed after each unit change, since
     * the weight's unit affects both.
     */
    protected void showUnitDialog() {

        UnitsDialog dialog = new UnitsDialog(this, new UnitsDialog.UnitsDialogListener() {
            @Override
            public void onUnitsChanged() {

                if (weightChangeCancelled) {
                    showUpdateWeightDialog();
                } else {
                    showWeightOptions();
                }
                writeWeightToSHealth();
                scheduleReminders();
            }
        });
        dialog.setTitle(R.string.choose_unit);
        showDialog(dialog);
    }

    /**
     * Back and Up both come here; this screen finishes after starting the splash screen.
     */
    private void returnToSplash() {
        Intent intent = new Intent(this, SplashActivity.class);

        startActivity(intent);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key goes to the splash screen, and the event is still passed to the base class
        // afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            returnToSplash();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean result;

        switch (menuItem.getItemId()) {
            // The Up arrow enabled in onCreate is handled here and consumed.
            case android.R.id.home:
                returnToSplash();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(menuItem);
        }

        return result;
    }
}
