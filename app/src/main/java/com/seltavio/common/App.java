package com.seltavio.common;

import android.content.Context;

/**
 * Holds the application context, set once by the Application, for code that has no Context of its
 * own.
 */
public class App {

    private static App instance;

    private Context context;

    private App(Context context) {
        this.context = context;
    }

    public static void init(Context context) {
        instance = new App(context.getApplicationContext());
    }

    public static App getInstance() {
        return instance;
    }

    public Context getContext() {
        return context;
    }
}
