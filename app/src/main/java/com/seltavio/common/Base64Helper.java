package com.seltavio.common;

import android.util.Base64;

/**
 * Base64 text for values kept in preferences; flags are android.util.Base64's.
 */
public class Base64Helper {

    public static String encode(byte[] input, int flags) {
        return Base64.encodeToString(input, flags);
    }

    public static byte[] decode(String input, int flags) {
        return Base64.decode(input, flags);
    }
}
