/*
 * Process-wide cache of Typeface objects keyed by the requested name, reached through a
 * holder-class singleton that is created on first use. getTypeface returns a cached face when one
 * is present. Otherwise it loads a name ending in .ttf as an asset path or asks the platform for a
 * named family, then stores the result. On API levels up to ICE_CREAM_SANDWICH_MR1, sans-serif and
 * sans-serif-light are mapped to bundled Roboto asset files instead.
 */
package com.seltavio.common;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;

import java.util.HashMap;

public class FontCache {
    private HashMap<String, Typeface> typefaces = new HashMap<String, Typeface>();

    private static class InstanceHolder {
        private static FontCache instance = new FontCache();
    }

    public static FontCache getInstance() {
        return InstanceHolder.instance;
    }

    public Typeface getTypeface(Context context, String name) {
        Typeface font = null;
        if (typefaces.containsKey(name)) {
            font = typefaces.get(name);
        } else {
            // On newer levels a null result is reported and not cached, so a later call with the
            // same name tries again and reports again.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1){
                if (name.endsWith(".ttf")){
                    font = Typeface.createFromAsset(context.getAssets(), name);
                }else{
                    font = Typeface.create(name, Typeface.NORMAL);
                }

                if (font != null){
                    typefaces.put(name, font);
                }else{
                    TrackerLog.reportException(context, new IllegalAccessError("No font found:" + name), false);
                }
            }else{
                // Before Jelly Bean the Roboto fonts are loaded from the assets
                if (name.equals("sans-serif")){
                    font = Typeface.createFromAsset(context.getAssets(), "Roboto-Regular.ttf");
                }else if(name.equals("sans-serif-light")){
                    font = Typeface.createFromAsset(context.getAssets(), "Roboto-Light.ttf");
                }else{
                    if (name.endsWith(".ttf")){
                        font = Typeface.createFromAsset(context.getAssets(), name);
                    }else{
                        font = Typeface.create(name, Typeface.NORMAL);
                    }
                }

                // Here the result is cached even when null, so containsKey is then true and later
                // calls return null without reloading.
                typefaces.put(name, font);
            }
        }
        return font;
    }
}
