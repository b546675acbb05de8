// Stand-in for the Dropbox Android SDK's Auth. Plain stand-in: there is no Dropbox sign-in page here, so
// startOAuth2Authentication only records that sign-in was started, and after that getOAuth2Token hands
// back a fixed local token, which names the local account folder of the stand-in DbxClientV2.
package com.dropbox.core.android;

import android.content.Context;

public class Auth {
    private static final String LOCAL_TOKEN = "local-dropbox-account";

    private static boolean started;

    public static void startOAuth2Authentication(Context context, String appKey) {
        started = true;
    }

    public static String getOAuth2Token() {
        return started ? LOCAL_TOKEN : null;
    }
}
