/*
 * Resolves drawable ids by name at runtime; getIdentifier returns 0 when no drawable has that
 * name.
 */
package com.seltavio.drinkwaterpro.util;

import android.content.Context;

public class ResourceHelper {
    public static int getDrawableId(Context context, String name) {
        return context.getResources().getIdentifier(name,"drawable", context.getPackageName());
    }

    public static int getChangeCupButtonId(Context context, String cupName) {
        // Every "cup" is removed from the name: cup3 gives btn_changecup03 here and btn_addcup_3
        // below.
        return getDrawableId(context, "btn_changecup0" + cupName.replace("cup", ""));
    }

    public static int getAddCupButtonId(Context context, String cupName) {
        return getDrawableId(context, "btn_addcup_" + cupName.replace("cup", ""));
    }
}
