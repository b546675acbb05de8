// Stands in for Google Play services (Drive): the app folder is a local folder, the system property
// "drive.dir" or else files/drive-appfolder of the app.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

import java.io.File;

public final class Drive {
    public static final Api API = new Api("Drive.API");
    public static final Scope SCOPE_APPFOLDER = new Scope("https://www.googleapis.com/auth/drive.appdata");
    public static final DriveApi DriveApi = new DriveApi();

    private Drive() {
    }

    static File appFolder(GoogleApiClient client) {
        String dir = System.getProperty("drive.dir");
        File folder = dir != null ? new File(dir) : new File(client.getContext().getFilesDir(), "drive-appfolder");
        folder.mkdirs();
        return folder;
    }
}
