// Stand-in for Crashlytics (com.crashlytics.android.Crashlytics): plain stand-in kit that reports nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit<Void> {
}
