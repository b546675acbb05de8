/*
 * Wraps a Dropbox API v2 client built from an access token, and exposes its files and users
 * namespaces for DropboxSyncManager's uploads, downloads and account lookups.
 */
package com.seltavio.drinkwaterpro.i.a;

import android.content.Context;

import com.dropbox.core.DbxHost;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.StandardHttpRequestor;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.DbxFiles;
import com.dropbox.core.v2.DbxUsers;

import java.util.Locale;

public class DropboxClient {

    private DbxClientV2 client;

    public DropboxClient(Context context, String accessToken) {
        // Requests are tagged with the app's package name and the default locale, for example
        // en_US, and go through the SDK's standard HTTP requestor to the default Dropbox hosts.
        String locale = Locale.getDefault().toString();
        DbxRequestConfig requestConfig = new DbxRequestConfig(context.getPackageName(), locale,
                StandardHttpRequestor.Instance);
        client = new DbxClientV2(requestConfig, accessToken, DbxHost.Default);
    }


    public DbxFiles getFiles() {
        return client != null ? client.files : null;
    }

    public DbxUsers getUsers() {
        return client != null ? client.users : null;
    }

}
