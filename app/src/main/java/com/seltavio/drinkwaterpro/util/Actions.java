/*
 * Central string constants shared by the app's components: intent action names, intent extra keys,
 * a preference key and fitness app package names. A sender and a receiver only match when both use
 * the same string value.
 */
package com.seltavio.drinkwaterpro.util;

public class Actions {
    public static String shealthTileNewAction = "com.seltavio.drinkwaterpro.action.shealth_tile_new";
    public static String shealthTileNextAction = "com.seltavio.drinkwaterpro.action.shealth_tile_next";
    public static String syncWeightAction = "com.seltavio.drinkwaterpro.action.sync_weight";
    public static String partnerConnectAction = "com.seltavio.drinkwaterpro.action.partner_connect";

    public static String extraDrink = "com.seltavio.drinkwaterpro.extra_drink";
    public static String extraTrackerId = "com.seltavio.drinkwaterpro.extra.trakcer_id";
    public static String extraTileId = "com.seltavio.drinkwaterpro.extra.tile_id";
    public static String extraUpdateLocal = "com.seltavio.drinkwaterpro.extra.update_local";
    public static String extraPartner = "com.seltavio.drinkwaterpro.extra.partner";
    public static String extraPartnerConnectResult = "com.seltavio.drinkwaterpro.extra.partner_connect_result";

    public static String newUserKey = "NewUser";

    /**
     * Package names of fitness apps; SHealthInstaller checks sHealthPackage to decide whether S
     * Health is installed.
     */
    public static class FitnessPackages {
        public static String googleFitPackage = "com.google.android.apps.fitness";
        public static String sHealthPackage = "com.sec.android.app.shealth";
        public static String myFitnessPalPackage = "com.myfinesspal.myfitnesspal";
        public static String fitbitPackage = "com.fitbit";
    }
}
