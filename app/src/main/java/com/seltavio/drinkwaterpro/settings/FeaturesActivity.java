/*
 * Shows the widget features layout under a toolbar with an Up button. The Up button and the Back
 * key both open the settings activity and finish this one. onStart reports a screen view to
 * analytics, and it skips that report when the inherited contentFailed flag is set.
 */
package com.seltavio.drinkwaterpro.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.seltavio.analytics.GoogleAnalyticsHelper;
import com.seltavio.drinkwaterpro.BaseActivity;
import com.seltavio.drinkwaterpro.R;
import com.seltavio.drinkwaterpro.SettingActivity;

public class FeaturesActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.features_widget);

        // Unlike onStart and onOptionsItemSelected, onCreate does not check contentFailed, so the
        // toolbar setup always runs after the layout is set.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.widget));

    }

    @Override
    protected void onStart() {
        super.onStart();
        if (contentFailed) {
            return;
        }
        GoogleAnalyticsHelper.sendScreenViewWithDebug(this, "Features/Widgets");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // When the content failed to load, the Up button is not handled here, and every item goes
        // to the default handling.
        if (contentFailed) {
            return super.onOptionsItemSelected(item);
        }
        switch (item.getItemId()){
            case android.R.id.home:
                returnToSettings();
                break;
        }
        // Even after returnToSettings runs for the Up button, the result still comes from the
        // superclass rather than a fixed true.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            returnToSettings();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void returnToSettings() {
        // Settings is started explicitly and this activity is finished, so Back always lands on
        // settings, whatever screen opened this one.
        Intent intent = new Intent(this, SettingActivity.class);

        startActivity(intent);
        this.finish();
    }


}
