// Stands in for Google Play services (common API): an API a GoogleApiClient is built with.
package com.google.android.gms.common.api;

public class Api {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    /** Work this API does when a client that uses it connects. */
    protected void onConnect(GoogleApiClient client) {
    }

    @Override
    public String toString() {
        return name;
    }
}
