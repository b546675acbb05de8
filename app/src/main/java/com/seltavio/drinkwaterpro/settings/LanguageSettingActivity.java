/*
 * Shows a four-row settings list about the app language and translation help. Each row is a
 * SettingItem whose click action opens a language picker, another screen or a translation page.
 * onCreate sets up the toolbar and calls setUpList, which fills items through loadItems and binds
 * that list to a SettingAdapter. The RecyclerView click listener then looks up the tapped row in
 * that same list and runs its action. Choosing a language saves it, applies it, syncs it and
 * relaunches this screen, and back and the toolbar's up button both start SettingActivity and
 * finish this one.
 */
package com.seltavio.drinkwaterpro.settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.seltavio.analytics.GoogleAnalyticsHelper;
import com.seltavio.common.AppInitializer;
import com.seltavio.common.ShareHelper;
import com.seltavio.drinkwaterpro.BaseActivity;
import com.seltavio.drinkwaterpro.R;
import com.seltavio.drinkwaterpro.SettingActivity;
import com.seltavio.drinkwaterpro.SplashActivity;
import com.seltavio.drinkwaterpro.model.SettingItem;
import com.seltavio.drinkwaterpro.model.SettingItem2;
import com.seltavio.drinkwaterpro.util.Preferences;
import com.seltavio.drinkwaterpro.util.WearSync;
import com.seltavio.widget.DividerDecoration;
import com.seltavio.widget.ItemClickSupport;

import java.util.ArrayList;
import java.util.List;

public class LanguageSettingActivity extends BaseActivity {

    private RecyclerView settingList;
    /**
     * Rows in display order. The click handler indexes this list by adapter position, so it must
     * hold exactly what the adapter shows.
     */
    private List<SettingItem> items = new ArrayList<>();
    /**
     * Created in onCreate and used only by the localization row to open the translation page.
     */
    private ShareHelper translationHelper;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting2);
        // When contentFailed is set after setContentView, setup stops here, leaving the helper and
        // the list unset.
        if (contentFailed) {
            return;
        }

        translationHelper = new ShareHelper(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.language_translation));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        settingList = (RecyclerView)findViewById(R.id.setting_list2);

        setUpList();
    }

    private void setUpList() {
        settingList = (RecyclerView)findViewById(R.id.setting_list2);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this,
                LinearLayoutManager.VERTICAL, false);
        settingList.setLayoutManager(layoutManager);

        // Items are loaded before the adapter is built because the adapter is handed this list.
        loadItems();
        SettingAdapter adapter = new SettingAdapter(items);
        settingList.setAdapter(adapter);

        ItemClickSupport.addTo(settingList).setOnItemClickListener(
                new ItemClickSupport.OnItemClickListener() {
                    @Override
                    public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                        // A tap during a layout change can report NO_POSITION (-1). Returning
                        // early avoids items.get(-1).
                        if (position == RecyclerView.NO_POSITION) {
                            return;
                        }
                        // Disabled rows ignore taps, so their actions never run.
                        if (!items.get(position).isEnable()) {
                            return;
                        }
                        // The actions implement the AdapterView listener interface, so a null
                        // parent and id 0 are passed. None of the actions here read either value.
                        items.get(position).getAction().onItemClick(null,
                                v, position, 0);
                    }
                }
        );

        DividerDecoration itemDecoration = new DividerDecoration(this);
        settingList.addItemDecoration(itemDecoration);

    }

    private void loadItems() {
        // Clearing first keeps a repeated call from appending a second set of rows.
        items.clear();
        items.add(createLanguageItem());
        items.add(createCorrectionItem());
        items.add(createLocalizationItem());
        items.add(createAcknowledgmentsItem());

    }

    private SettingItem createLanguageItem() {
        SettingItem2 languageItem = new SettingItem2();
        languageItem.setTitle(getString(R.string.page02language));
        languageItem.setShowSubtitle(true);
        languageItem.setShowImage(false);
        int language = Preferences.getInstance(this).getLanguage();
        // A negative stored index means no language was chosen, so the generic subtitle is shown.
        // A non-negative index must be below AppInitializer.languages.length, or the array lookup
        // throws.
        if (language >= 0) {
            languageItem.setSubtitle(AppInitializer.languages[language]);
        } else {
            languageItem.setSubtitle(getString(R.string.page02languagesub));
        }

        languageItem.setAction(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                GoogleAnalyticsHelper.sendEventWithDebug(LanguageSettingActivity.this,
                        "Settings", "Touch", "Change Language", 0L);
                // The dialog both shows the choices and applies the selection, so this row does
                // nothing else.
                showLanguageDialog();
            }
        });
        return languageItem;
    }

    private SettingItem createCorrectionItem() {
        SettingItem2 correctionItem = new SettingItem2();
        correctionItem.setTitle(getString(R.string.help_us_correction));
        correctionItem.setShowSubtitle(true);
        correctionItem.setShowImage(false);
        correctionItem.setSubtitle(getString(R.string.help_us_correction_sub));

        correctionItem.setAction(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                GoogleAnalyticsHelper.sendEventWithDebug(LanguageSettingActivity.this,
                        "Settings", "Touch", "Report translation error", 0L);
                Intent intent = new Intent(LanguageSettingActivity.this, HelpCorrectActivity.class);
                startActivity(intent);
                // This screen is finished once the correction screen starts, so it is not left in
                // the back stack under it.
                finish();
            }
        });

        return correctionItem;
    }

    private SettingItem createLocalizationItem() {
        SettingItem2 localizationItem = new SettingItem2();
        localizationItem.setTitle(getString(R.string.page02localization));
        localizationItem.setShowSubtitle(true);
        localizationItem.setShowImage(false);
        localizationItem.setSubtitle(getString(R.string.page02localizationsub));

        localizationItem.setAction(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                GoogleAnalyticsHelper.sendEventWithDebug(LanguageSettingActivity.this,
                        "Settings", "Touch", "Help translate", 0L);
                // Unlike the correction and acknowledgment rows, this one leaves the activity
                // running.
                translationHelper.openTranslationPage();
            }
        });

        return localizationItem;
    }

    private SettingItem createAcknowledgmentsItem() {
        SettingItem2 acknowledgmentsItem = new SettingItem2();
        acknowledgmentsItem.setTitle(getString(R.string.acknowledgments));
        acknowledgmentsItem.setShowSubtitle(true);
        acknowledgmentsItem.setShowImage(false);
        acknowledgmentsItem.setSubtitle(getString(R.string.acknowledgments_sub));

        acknowledgmentsItem.setAction(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                GoogleAnalyticsHelper.sendEventWithDebug(LanguageSettingActivity.this,
                        "Settings", "Touch", "Thanks", 0L);
                openThanks();
            }
        });

        return acknowledgmentsItem;
    }

    @Override
    protected void onStart() {
        super.onStart();
        GoogleAnalyticsHelper.sendScreenViewWithDebug(this, "LanguageSettingActivity");
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (contentFailed) {
            return;
        }
    }

    /**
     * Opens the acknowledgments screen and finishes this one, matching the correction row.
     */
    protected void openThanks() {

        Intent intent = new Intent(this, ThanksActivity.class);
        startActivity(intent);
        finish();
    }

    protected void showLanguageDialog() {
        Preferences settings = new Preferences(this);
        int language = settings.getLanguage();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The saved index preselects its entry, and a negative value leaves none checked. A tap
        // takes effect at once, with no confirm button. For example, picking the third entry
        // stores 2, and the relaunched screen then shows AppInitializer.languages[2] as the
        // language row's subtitle.
        builder.setSingleChoiceItems(AppInitializer.languages, language, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Preferences settings = new Preferences(LanguageSettingActivity.this);
                settings.setLanguage(which);
                AppInitializer.applyLanguage(LanguageSettingActivity.this, which);

                // The choice is persisted and applied before WearSync runs and before the screen
                // is recreated.
                WearSync.syncLanguage(LanguageSettingActivity.this);

                // reopen this screen with the chosen language
                Intent intent = new Intent(LanguageSettingActivity.this,
                        LanguageSettingActivity.class);
                startActivity(intent);
                finish();

                // SplashActivity.instance is a static reference. When it still holds an activity,
                // that activity is finished as well.
                if (SplashActivity.instance != null) {
                    SplashActivity.instance.finish();
                }
            }

        });
        builder.setTitle(getString(R.string.page02language));
        showDialog(builder.create());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and routed to goBack instead of the default finish, so the settings
        // screen is started again.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            goBack();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Starts SettingActivity explicitly instead of relying on the back stack, then finishes this
     * screen. Both the back key and the toolbar's up button come here.
     */
    protected void goBack() {
        Intent intent = new Intent(this, SettingActivity.class);
        startActivity(intent);
        finish();
    }
}
