// Stand-in for Crashlytics NDK (com.crashlytics.android.ndk.CrashlyticsNdk): plain stand-in kit that reports nothing.
package com.crashlytics.android.ndk;

import io.fabric.sdk.android.Kit;

public class CrashlyticsNdk extends Kit<Void> {
}
