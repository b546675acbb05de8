/*
 * Maps a numeric language index to the Locale used for it, falling back to the device's default
 * locale for any index without a case. The cases are not in numeric order, but each index from 0
 * through 39 has exactly one entry.
 */
package com.seltavio.drinkwaterpro.locale;

import java.util.Locale;

public class LocaleHelper {

    /**
     * Returns a new Locale or a Locale constant for each index; negative indices and those above
     * 39 give Locale.getDefault().
     */
    public static Locale localeForIndex(int langIndex) {
        switch (langIndex) {
            case 1:
                // KOREA, ITALY, SIMPLIFIED_CHINESE and TAIWAN constants carry a country, whereas
                // GERMAN and ENGLISH are language-only.
                return Locale.KOREA;
            case 6:
                return Locale.SIMPLIFIED_CHINESE;
            case 7:
                return Locale.TAIWAN;
            case 12:
                return Locale.GERMAN;
            case 3:
                // Locales built from a language code alone have no country, so region-specific
                // resources are not chosen by country.
                return new Locale("tr");
            case 4:
                return new Locale("pl");
            case 5:
                return new Locale("hr");
            case 8:
                return new Locale("fa");
            case 2:
                return Locale.ITALY;
            case 9:
                return new Locale("cs");
            case 10:
                return new Locale("es");
            case 11:
                return new Locale("sk");
            case 13:
                return new Locale("ru");
            case 14:
                return new Locale("bn");
            case 15:
                return new Locale("ro");
            case 16:
                return new Locale("nl");
            case 17:
                return new Locale("et");
            case 26:
                return new Locale("da");
            case 19:
                return new Locale("ka");
            case 18:
                return new Locale("ja");
            case 20:
                return new Locale("el");
            case 21:
                return new Locale("ar");
            case 22:
                return new Locale("hi");
            case 23:
                return new Locale("pt");
            case 24:
                return new Locale("th");
            case 25:
                return new Locale("sl");
            case 35:
                // "in" and "iw" are the older ISO 639 codes for Indonesian and Hebrew, the forms
                // java.util.Locale has historically used for these languages.
                return new Locale("in");
            case 28:
                return new Locale("fr");
            case 31:
                return new Locale("iw");
            case 27:
                // Index 27 is the only constructed locale with a country (Brazil), distinct from
                // plain Portuguese at index 23.
                return new Locale("pt", "BR");
            case 29:
                return new Locale("hu");
            case 30:
                return new Locale("ta");
            case 32:
                return new Locale("sr");
            case 33:
                return new Locale("lt");
            case 34:
                return new Locale("sv");
            case 36:
                return new Locale("bg");
            case 0:
                return Locale.ENGLISH;
            case 37:
                return new Locale("fi");
            case 38:
                return new Locale("uk");
            case 39:
                return new Locale("sq");
            default:
                return Locale.getDefault();
        }
    }
}
