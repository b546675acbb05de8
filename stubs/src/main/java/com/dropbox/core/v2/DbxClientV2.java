// Stand-in for the Dropbox Core SDK's DbxClientV2 (2.0-beta API): the account's files live in a local folder,
// ${dropbox.dir}/<access token> (dropbox.dir defaults to ${java.io.tmpdir}/dropbox-account).
package com.dropbox.core.v2;

import com.dropbox.core.DbxHost;
import com.dropbox.core.DbxRequestConfig;

import java.io.File;

public class DbxClientV2 {
    public final DbxFiles files;
    public final DbxUsers users;

    public DbxClientV2(DbxRequestConfig requestConfig, String accessToken, DbxHost host) {
        if (accessToken == null) throw new IllegalArgumentException("accessToken is null");
        File base = new File(System.getProperty("dropbox.dir", System.getProperty("java.io.tmpdir") + "/dropbox-account"));
        File account = new File(base, accessToken.replaceAll("[^A-Za-z0-9._-]", "_"));
        files = new DbxFiles(account);
        users = new DbxUsers();
    }
}
