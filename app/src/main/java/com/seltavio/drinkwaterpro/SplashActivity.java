package com.seltavio.drinkwaterpro;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.seltavio.common.RateDialog;
import com.seltavio.common.SyncManager;
import com.seltavio.drinkwaterpro.fragments.RecordsFragment;
import com.seltavio.drinkwaterpro.fragments.WaterChartsFragment;
import com.seltavio.drinkwaterpro.fragments.WaterFragment;
import com.seltavio.drinkwaterpro.fragments.WeightChartFragment;
import com.seltavio.drinkwaterpro.guide.GuideActivity;
import com.seltavio.drinkwaterpro.intake.FitnessConnector;
import com.seltavio.drinkwaterpro.update.UpdateManager;
import com.seltavio.drinkwaterpro.util.Preferences;
import com.seltavio.drinkwaterpro.util.WearSync;

/**
 * The main screen: a toolbar and a drawer that switches between today, the drink log, the water
 * report and the weight report, and opens the settings. A first start goes to the guide.
 */
public class SplashActivity extends BaseActivity {

    /**
     * The running main screen, finished by LanguageSettingActivity to apply a new language.
     */
    public static SplashActivity instance;

    private DrawerLayout drawerLayout;

    @Override
    public void onInit() {
        Preferences preferences = Preferences.getInstance(this);
        Intent intent = getIntent();
        if (preferences.isFirstBoot() && !intent.getBooleanExtra("GuideFinish", false)) {
            startActivity(new Intent(this, GuideActivity.class));
            finish();
            return;
        }
        instance = this;
        // A reminder, a widget or a Samsung Health tile opened the app to log a drink: the today
        // screen opens the cup chooser once.
        if (intent.getBooleanExtra("drink", false)) {
            preferences.setShowDefaultTab(true);
            intent.removeExtra("drink");
        }
        setContentView(R.layout.main);
        if (contentFailed) {
            return;
        }
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.menu, R.string.menu) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Hides the swipe tip that DayFragment asked WaterFragment to show.
                Intent tip = new Intent("com.seltavio.drinkwaterpro.swipedrawer");
                tip.putExtra("ShowDrawerTip", false);
                sendBroadcast(tip);
            }
        };
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigation = (NavigationView) findViewById(R.id.navigation);
        navigation.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                drawerLayout.closeDrawers();
                return showScreen(item.getItemId());
            }
        });
        if (getSupportFragmentManager().findFragmentById(R.id.main_content) == null) {
            showScreen(R.id.nav_today);
            startUpWork();
        }
    }


    /**
     * Old databases are merged first, then the automatic backup is restored or refreshed; the
     * update and rate prompts follow.
     */
    private void startUpWork() {
        final SyncManager syncManager = new SyncManager(this);
        // Message 1 tells that the automatic restore is done: today's screen shows what it brought back.
        final Handler afterRestore = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                WearSync.refreshHomeView(SplashActivity.this);
            }
        };
        Handler afterMerge = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                syncManager.checkAutoRestore(afterRestore);
            }
        };
        syncManager.mergeOldData(afterMerge);

        UpdateManager updateManager = new UpdateManager();
        if (!updateManager.checkForUpdate(this)) {
            updateManager.countLaterChoice(this);
        }
        Preferences preferences = Preferences.getInstance(this);
        int accessCount = preferences.getAccessCount() + 1;
        if (accessCount <= 10) {
            preferences.setAccessCount(accessCount);
            if (accessCount == 10) {
                new RateDialog(this).showRateDialog();
            }
        }
    }

    private boolean showScreen(int itemId) {
        Fragment fragment;
        if (itemId == R.id.nav_today) {
            fragment = new WaterFragment();
        } else if (itemId == R.id.nav_log) {
            fragment = new RecordsFragment();
        } else if (itemId == R.id.nav_water_report) {
            fragment = new WaterChartsFragment();
        } else if (itemId == R.id.nav_weight_report) {
            fragment = new WeightChartFragment();
        } else if (itemId == R.id.nav_settings) {
            SettingActivity.launch(this);
            return true;
        } else {
            return false;
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.main_content, fragment).commit();
        return true;
    }

    /**
     * Offers Google Fit sync once, as the settings screen does after a weight change.
     */
    public void askGoogleFitSync() {
        SettingActivity.askSyncWithFit(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The Fit client claims its own results; the rest go to the fragments.
        if (!FitnessConnector.getInstance().connect(this).handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (instance == this) {
            instance = null;
        }
    }
}
