// Stand-in for the Samsung Health service SDK's Shealth (com.samsung.android.sdk.shealth); the SDK counts as supported here.
package com.samsung.android.sdk.shealth;

import android.content.Context;

public class Shealth {
    public void initialize(Context context) {
        if (context == null) throw new IllegalArgumentException("context is null");
    }
}
