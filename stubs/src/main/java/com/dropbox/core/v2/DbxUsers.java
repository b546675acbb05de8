// Stand-in for the Dropbox Core SDK's DbxUsers (2.0-beta API). The local account's display name is the
// system property "dropbox.user", else the name of the local user.
package com.dropbox.core.v2;

import com.dropbox.core.DbxException;

public class DbxUsers {
    DbxUsers() {
    }

    public FullAccount getCurrentAccount() throws DbxException {
        return new FullAccount(new Name(System.getProperty("dropbox.user", System.getProperty("user.name", ""))));
    }

    public static class Name {
        public final String displayName;

        public Name(String displayName) {
            this.displayName = displayName;
        }
    }

    public static class FullAccount {
        public final Name name;

        public FullAccount(Name name) {
            this.name = name;
        }
    }
}
