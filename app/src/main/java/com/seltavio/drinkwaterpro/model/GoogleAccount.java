package com.seltavio.drinkwaterpro.model;

/**
 * The signed-in Google account, stored as Gson JSON under "google_account".
 */
public class GoogleAccount {

    private String displayName;

    public String getDisplayName() {
        return displayName;
    }
}
