/*
 * Drives the language screen, the translation-correction form and three information pages, then
 * checks stored preferences, started intents and the URL each WebView loads. In the language test,
 * a choice restarts the same activity. The restarted copy is built from the captured intent so its
 * configuration carries the new locale, and from there the thanks page is opened. The correction
 * test goes through the form's checks in order before a mail intent is sent. The page test only
 * builds each activity and reads its WebView or action bar.
 */
package com.seltavio.drinkwaterpro.settings;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.seltavio.drinkwaterpro.R;
import com.seltavio.drinkwaterpro.locale.LocaleHelper;

import org.junit.Test;
import org.robolectric.*;
import org.robolectric.shadows.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Language, translation help and thanks; FAQ, privacy policy and features pages. */
public class LanguageAndPagesTest extends SettingsTestSupport {

    @Test
    public void languageChoiceRestartsTheScreenInThatLanguage() {
        LanguageSettingActivity activity = Robolectric.buildActivity(LanguageSettingActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.setting_list2);
        // Row 0 opens the language choice dialog, and item 1 of it is picked. Index 1 is both the
        // stored language value and the index passed to LocaleHelper.localeForIndex below.
        tap(list, 0);
        chooseListItem(1);
        assertEquals(1, prefs.getLanguage());
        Intent again = shadowOf(activity).getNextStartedActivity();
        assertEquals(LanguageSettingActivity.class.getName(), again.getComponent().getClassName());
        // The restart intent is built into a fresh activity because the old instance keeps the
        // configuration it was created with.
        LanguageSettingActivity restarted = Robolectric.buildActivity(LanguageSettingActivity.class, again).setup().get();
        assertEquals(LocaleHelper.localeForIndex(1), restarted.getResources().getConfiguration().getLocales().get(0));

        // Row 3 of the restarted screen starts the thanks page, and the page's WebView URL is read
        // after setup.
        tap((RecyclerView) restarted.findViewById(R.id.setting_list2), 3);
        Intent thanks = shadowOf(restarted).getNextStartedActivity();
        ThanksActivity page = Robolectric.buildActivity(ThanksActivity.class, thanks).setup().get();
        assertEquals("http://thanks-page.example/language/thanks.html",
                shadowOf((WebView) page.findViewById(R.id.More_webView)).getLastLoadedUrl());
    }

    @Test
    public void helpCorrectNeedsBothFieldsThenMailsThePairs() {
        LanguageSettingActivity language = Robolectric.buildActivity(LanguageSettingActivity.class).setup().get();
        tap((RecyclerView) language.findViewById(R.id.setting_list2), 1);
        HelpCorrectActivity activity = Robolectric.buildActivity(HelpCorrectActivity.class,
                shadowOf(language).getNextStartedActivity()).setup().get();
        EditText present = activity.findViewById(R.id.old_string);
        EditText suggest = activity.findViewById(R.id.new_string);

        // With both fields empty, send only shows the prompt for the present text. A suggestion of
        // two spaces is then refused on continue, so whitespace counts as empty: nothing is
        // started and no history row is added.
        activity.findViewById(R.id.send).performClick();
        assertTrue(ShadowToast.showedToast(app.getString(R.string.input_present_tip)));
        present.setText("Cup");
        suggest.setText("  ");
        activity.findViewById(R.id.continue_report).performClick();
        assertTrue(ShadowToast.showedToast(app.getString(R.string.input_suggest_tip)));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(0, ((LinearLayout) activity.findViewById(R.id.history_list)).getChildCount());

        suggest.setText("Glass");
        activity.findViewById(R.id.continue_report).performClick();
        // A valid pair becomes one child of history_list. The mail body then holds each present
        // text followed by the present label in brackets.
        assertEquals(1, ((LinearLayout) activity.findViewById(R.id.history_list)).getChildCount());
        activity.findViewById(R.id.send).performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Cup(" + app.getString(R.string.present) + ")"));
    }

    @Test
    public void faqPrivacyAndFeaturesPages() {
        FAQActivity faq = Robolectric.buildActivity(FAQActivity.class).setup().get();
        assertEquals("http://app.example/FAQ.html", shadowOf((WebView) faq.findViewById(R.id.More_webView)).getLastLoadedUrl());
        PrivacyPolicyActivity privacy = Robolectric.buildActivity(PrivacyPolicyActivity.class).setup().get();
        assertEquals("http://www.waterapp.example/privacypolicy.html",
                shadowOf((WebView) privacy.findViewById(R.id.More_webView)).getLastLoadedUrl());
        FeaturesActivity features = Robolectric.buildActivity(FeaturesActivity.class).setup().get();
        assertEquals(app.getString(R.string.widget), features.getSupportActionBar().getTitle());
    }
}
