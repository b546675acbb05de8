// Stand-in for the Dropbox Core SDK's DbxHost (2.0-beta API); the stand-in client reaches no host.
package com.dropbox.core;

public class DbxHost {
    public static final DbxHost Default = new DbxHost();

    private DbxHost() {
    }
}
