package com.seltavio.common;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.seltavio.drinkwaterpro.locale.LocaleHelper;

import java.util.Locale;

/**
 * Applies the language chosen in the settings, given as an index for LocaleHelper.
 */
public class AppInitializer {

    /**
     * The choices, in index order, each named in its own language.
     */
    public static final String[] languages = buildLanguageNames();

    private static String[] buildLanguageNames() {
        String[] names = new String[40];
        for (int i = 0; i < names.length; i++) {
            Locale locale = LocaleHelper.localeForIndex(i);
            String name = locale.getDisplayName(locale);
            names[i] = name.substring(0, 1).toUpperCase(locale) + name.substring(1);
        }
        return names;
    }

    public static void applyLanguage(Context context, int language) {
        applyLocale(context, language);
    }

    public static void applyLocale(Context context, int language) {
        Resources res = context.getResources();
        Configuration config = res.getConfiguration();
        config.setLocale(LocaleHelper.localeForIndex(language));
        res.updateConfiguration(config, res.getDisplayMetrics());
    }
}
