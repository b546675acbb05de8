// Stand-in for the Dropbox Core SDK's DbxRequestConfig (2.0-beta API).
package com.dropbox.core;

import com.dropbox.core.http.HttpRequestor;

public class DbxRequestConfig {
    public final String clientIdentifier;
    public final String userLocale;
    public final HttpRequestor httpRequestor;

    public DbxRequestConfig(String clientIdentifier, String userLocale, HttpRequestor httpRequestor) {
        this.clientIdentifier = clientIdentifier;
        this.userLocale = userLocale;
        this.httpRequestor = httpRequestor;
    }
}
