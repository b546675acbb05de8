package com.seltavio.drinkwaterpro.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Applies the language index the handheld sends. The table is the handheld's index-to-locale map
 * (its locale.LocaleHelper), which the watch app cannot reach.
 */
public class LocaleHelper {
    private static final String[] LOCALES = {"en", "ko_KR", "it_IT", "tr", "pl", "hr", "zh_CN", "zh_TW",
            "fa", "cs", "es", "sk", "de", "ru", "bn", "ro", "nl", "et", "ja", "ka", "el", "ar", "hi", "pt", "th",
            "sl", "da", "pt_BR", "fr", "hu", "ta", "iw", "sr", "lt", "sv", "in", "bg", "fi", "uk", "sq"};

    /**
     * An index outside the table (-1 when never synced) gives the device default.
     */
    public static void applyLanguage(Context context, int language) {
        Locale locale = Locale.getDefault();
        if (language >= 0 && language < LOCALES.length) {
            String[] parts = LOCALES[language].split("_");
            locale = new Locale(parts[0], parts.length > 1 ? parts[1] : "");
        }
        Resources res = context.getResources();
        Configuration config = res.getConfiguration();
        config.setLocale(locale);
        res.updateConfiguration(config, res.getDisplayMetrics());
    }
}
