/*
 * Links the app to a Dropbox account and moves a single backup file to and from it, reporting
 * results to a SyncCallback. Linking either starts the Dropbox OAuth flow or, with a stored token,
 * looks up the account's display name. After the OAuth flow returns, handleOAuthResult must be
 * called to store the token and finish linking. Network work runs on new threads, which post
 * numbered messages to SyncHandler so those results reach the listener on the thread that built
 * the manager. The token, user name and pending link type live in DropboxSettings, so they outlast
 * any one manager instance.
 */
package com.seltavio.drinkwaterpro.i.a;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.dropbox.core.DbxException;
import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.DbxFiles;
import com.dropbox.core.v2.DbxUsers;
import com.seltavio.common.ErrorCodeException;
import com.seltavio.common.TrackerLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DropboxSyncManager {

    private Context context;

    private SyncCallback listener;

    private DropboxClient client;

    /**
     * Caller-chosen tag that is echoed back in link callbacks. 0 means unset, and then getLinkType
     * falls back to the persisted value.
     */
    private int linkType;

    // To keep to track of the file being transferred.
    private File backupFile;

    /**
     * Built without a Looper argument, so it binds to the Looper of the thread that constructs the
     * manager. That thread must have a Looper, and every posted callback runs on it.
     */
    private final SyncHandler handler = new SyncHandler(this);

    /**
     * Holds the manager only weakly, so pending messages don't keep it alive, and a message that
     * arrives after the manager is collected is dropped.
     */
    private static class SyncHandler extends Handler
    {
        private WeakReference<DropboxSyncManager> managerRef;
        public SyncHandler(DropboxSyncManager manager)
        {
            managerRef = new WeakReference<>(manager);
        }

        @Override
        public void handleMessage(Message msg)
        {
            DropboxSyncManager manager = managerRef.get();
            if(manager != null)
            {
                // The what codes are 0 link ok, 1 link failed, 2 upload ok, 3 upload failed, 4
                // download ok and 5 download failed. Failures carry the error code in arg1 and the
                // exception text in obj.
                switch (msg.what)
                {
                    case 0:
                        // Link succeed callback
                        if(manager.listener != null)
                            manager.listener.onLinked(manager.getLinkType());
                        break;
                    case 1:
                        // Link failed callback
                        String msg1 = "";
                        // A null obj leaves the text empty and skips the service log, but the
                        // listener still receives the failure with arg1's code.
                        if(msg.obj != null)
                        {
                            msg1 = (String)msg.obj;
                            TrackerLog.getInstance(manager.context).logToService("Dropbox Link failed:" + msg.obj.toString());
                        }
                        if(manager.listener != null)
                            manager.listener.onLinkFailed(manager.getLinkType(), new ErrorCodeException(msg1, msg.arg1));
                        break;
                    case 2:
                        // Upload success callback
                        if(manager.listener != null)
                            manager.listener.onUploadSuccess();
                        break;
                    case 3:
                        // Upload failed callback
                        String msg2 = "";
                        if(msg.obj != null)
                        {
                            msg2 = (String)msg.obj;
                            TrackerLog.getInstance(manager.context).logToService("Dropbox Upload failed:" + msg.obj.toString());
                        }
                        if(manager.listener != null)
                            manager.listener.onUploadFailed(new ErrorCodeException(msg2, msg.arg1));
                        break;
                    case 4:
                        // Download success callback
                        if(manager.listener != null)
                            manager.listener.onDownloadSuccess();
                        break;
                    case 5:
                        // Download failed callback
                        String msg3 = "";
                        if(msg.obj != null)
                        {
                            msg3 = (String)msg.obj;
                            TrackerLog.getInstance(manager.context).logToService("Dropbox Download failed:" + msg.obj.toString());
                        }
                        if(manager.listener != null)
                            manager.listener.onDownloadFailed(new ErrorCodeException(msg3, msg.arg1));
                        break;
                }
                // Reset the link type after used.
                manager.resetLinkType();
            }
        }
    }

    /**
     * A client is built only when a token is already stored; otherwise client stays null until
     * linking stores one.
     */
    public DropboxSyncManager(Context context)
    {
        this.context = context;

        TrackerLog.getInstance(context).logToService("init dropbox sync manager");

        if (isLinked()) {
            initClient();
        }
    }

    private void initClient() {
        TrackerLog.getInstance(context).logToService("init dropbox whith access token");

        client = new DropboxClient(context, DropboxSettings.getInstance().getAccessToken(context));
    }

    public void setListener(SyncCallback listener) {
        this.listener = listener;
    }

    /**
     * The link type is persisted first, so a different manager instance that handles the OAuth
     * return can still report it. With no stored token, this starts Dropbox's OAuth activity and
     * returns, and the result must be collected with handleOAuthResult. With a token, it fetches
     * the user name on a new thread, which depends on the client built in the constructor or by
     * initClient.
     */
    public void startLink(int linkType) {
        this.linkType = linkType;
        DropboxSettings.getInstance().setLinkType(context, this.linkType);
        TrackerLog.getInstance(context).logToService("Start dropbox oauth");

        if (TextUtils.isEmpty(DropboxSettings.getInstance().getAccessToken(context))) {
            Auth.startOAuth2Authentication(context, "YOUR_DROPBOX_APP_KEY");
        } else {
            fetchCurrentUserAsync();
        }
    }

    public int getLinkType()
    {
        // Example: startLink(2) stores 2. A fresh manager has 0 in this field, so it reads 2 from
        // DropboxSettings and caches it here.
        if(linkType == 0)
        {
            linkType = DropboxSettings.getInstance().getLinkType(context);
        }
        return linkType;
    }

    /**
     * The handler calls this after every message, so a tag lasts for one result. Both the field
     * and the stored copy must be cleared, or getLinkType would read the old value back.
     */
    public void resetLinkType()
    {
        linkType = 0;
        DropboxSettings.getInstance().setLinkType(context, 0);
    }

    /**
     * Writes empty strings instead of removing the keys; because token checks use
     * TextUtils.isEmpty, an empty token counts the same as never linked.
     */
    public void unlink() {
        TrackerLog.getInstance(context).logToService("Unlink dropbox account");

        DropboxSettings dropboxSetting = DropboxSettings.getInstance();
        dropboxSetting.setAccessToken(context, "");
        dropboxSetting.setCurrentUser(context, "");
        resetLinkType();
    }

    public boolean isLinked() {
        return hasAccessToken();
    }

    public boolean hasAccessToken() {
        return !TextUtils.isEmpty(DropboxSettings.getInstance().getAccessToken(context));
    }

    public String getCurrentUser() {
        return DropboxSettings.getInstance().getCurrentUser(context);
    }

    /**
     * Does nothing while a token is stored, so calls after the first success have no effect. A
     * null token from Auth means no OAuth result is available.
     */
    public void handleOAuthResult() {
        if (!hasAccessToken()) {
            TrackerLog.getInstance(context).logToService("Check dropbox auth result");

            String accessToken = Auth.getOAuth2Token();
            if (accessToken != null) {
                TrackerLog.getInstance(context).logToService("Get access token");
                DropboxSettings.getInstance().setAccessToken(context, accessToken);

                connect();

            } else {
                // This failure goes straight to the listener on the calling thread, not through
                // the handler, so the link type is not reset here. With no listener, the failure
                // is neither reported nor logged.
                if (listener != null) {
                    TrackerLog.getInstance(context).logToService("dropbox auth failed");
                    listener.onLinkFailed(getLinkType(), new ErrorCodeException("Get access token failed.", 10001));
                }
            }
        }
    }

    /**
     * The client must be rebuilt from the newly stored token before the user lookup, because that
     * lookup reads client.
     */
    private void connect() {
        initClient();

        fetchCurrentUserAsync();
    }

    /**
     * The account is read on a background thread because it is a network call. On success the
     * display name is stored and message 0 is posted; on a DbxException, message 1 carries code
     * 10002 and the exception text.
     */
    private void fetchCurrentUserAsync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    TrackerLog.getInstance(context).logToService("Get dropbox current user...");
                    DbxUsers.FullAccount currentUser = client.getUsers().getCurrentAccount();
                    DropboxSettings.getInstance().setCurrentUser(context, currentUser.name.displayName);
                    TrackerLog.getInstance(context).logToService("link type:" + linkType);
                    handler.sendEmptyMessage(0);
                    TrackerLog.getInstance(context).logToService("Get dropbox current user success:" + currentUser.name.displayName);

                } catch (DbxException e) {
                    e.printStackTrace();

                    Message msg = Message.obtain();
                    msg.what = 1;
                    msg.arg1 = 10002;
                    msg.obj = e.getMessage();
                    handler.sendMessage(msg);

                    // Only an error whose text contains invalid_access_token clears the stored
                    // token and user, which makes isLinked false. Other errors keep the token so a
                    // later attempt can reuse it.
                    if(e.getMessage().contains("invalid_access_token"))
                    {
                        // If access token is invalid, remove it.
                        DropboxSettings.getInstance().setAccessToken(context, "");
                        DropboxSettings.getInstance().setCurrentUser(context, "");
                    }
                }
            }
        }).start();
    }

    /**
     * Same lookup as fetchCurrentUserAsync, but on the calling thread, so it blocks. Android
     * rejects network calls on the main thread, so callers must use a worker thread. The result is
     * still posted to the handler.
     */
    private void fetchCurrentUserSync() {
        try {
            TrackerLog.getInstance(context).logToService("Get dropbox current user sync...");
            DbxUsers.FullAccount currentUser = client.getUsers().getCurrentAccount();
            DropboxSettings.getInstance().setCurrentUser(context, currentUser.name.displayName);
            TrackerLog.getInstance(context).logToService("link type:" + linkType);
            handler.sendEmptyMessage(0);
            TrackerLog.getInstance(context).logToService("Get dropbox current user sync success:" + currentUser.name.displayName);

        } catch (DbxException e) {
            e.printStackTrace();

            Message msg = Message.obtain();
            msg.what = 1;
            msg.arg1 = 10002;
            msg.obj = e.getMessage();
            handler.sendMessage(msg);

            if(e.getMessage().contains("invalid_access_token"))
            {
                // If access token is invalid, remove it.
                DropboxSettings.getInstance().setAccessToken(context, "");
                DropboxSettings.getInstance().setCurrentUser(context, "");
            }
        }
    }

    /**
     * Uploads on a new thread to remotePath under the Dropbox root, so "backup.db" goes to
     * "/backup.db", and overwrite mode replaces any existing file. Success posts message 2. A
     * DbxException or IOException, including a missing local file, posts message 3 with code
     * 10011. The stream is closed in finally in both cases.
     */
    public void uploadFile(File file, String remotePath) {
        backupFile = file;
        new Thread(new Runnable() {
            @Override
            public void run() {
                FileInputStream inputStream = null;

                try {
                    TrackerLog.getInstance(context).logToService("backup file to  dropbox");
                    inputStream = new FileInputStream(file);
                    client.getFiles().uploadBuilder("/" + remotePath)
                            .mode(DbxFiles.WriteMode.overwrite)
                            .run(inputStream);
                    handler.sendEmptyMessage(2);
                    TrackerLog.getInstance(context).logToService("backup file to  dropbox success.");
                } catch (DbxException | IOException e) {
                    e.printStackTrace();

                    Message msg = Message.obtain();
                    msg.what = 3;
                    msg.obj = e.getMessage();
                    msg.arg1 = 10011;
                    handler.sendMessage(msg);
                    TrackerLog.getInstance(context).logToService("backup file to  dropbox failed");
                } finally {
                    if (inputStream != null)
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                }
            }
        }).start();
    }

    /**
     * Downloads on a new thread, writing the remote file's bytes into the given local file.
     */
    public void downloadFile(File file, String remotePath) {
        backupFile = file;
        new Thread(new Runnable() {
            @Override
            public void run() {
                OutputStream outputStream = null;
                try {
                    // Opening the stream creates or truncates the local file before the remote
                    // file is checked, so any failure below leaves it empty or partial.
                    outputStream = new FileOutputStream(file);
                    // If the path names a folder, this cast fails. That failure, like any other
                    // exception, is caught below and posted as message 5 with code 10011.
                    DbxFiles.FileMetadata metadata = (DbxFiles.FileMetadata) client.getFiles().getMetadata("/" + remotePath);
                    // Null metadata is reported as message 5 with code 10021 instead of the
                    // generic 10011.
                    if (metadata == null) {
                        Message msg = Message.obtain();
                        msg.what = 5;
                        msg.obj = "File not exist on dropbox";
                        msg.arg1 = 10021;
                        handler.sendMessage(msg);
                    } else {
                        // Asking for metadata.rev downloads exactly the revision that was just
                        // looked up.
                        client.getFiles().downloadBuilder("/" + remotePath).rev(metadata.rev)
                                .run(outputStream);
                        handler.sendEmptyMessage(4);
                    }

                } catch (Exception e) {
                    e.printStackTrace();

                    Message msg = Message.obtain();
                    msg.what = 5;
                    msg.obj = e.getMessage();
                    msg.arg1 = 10011;
                    handler.sendMessage(msg);
                } finally {
                    if (outputStream != null)
                        try {
                            outputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                }
            }
        }).start();
    }

    /**
     * Collects tokens kept in the dropbox-credentials prefs, one per object in the accounts JSON
     * array, and returns them in array order.
     */
    public List<String> loadLegacyTokens() {
        List<String> result = new ArrayList<>();
        JSONArray oldAccounts = null;
        try {
            SharedPreferences mPrefs = context.getApplicationContext()
                    .getSharedPreferences("dropbox-credentials", 0);
            // When the key is absent, the default empty string fails to parse. oldAccounts then
            // stays null and the result is empty.
            oldAccounts = new JSONArray(mPrefs.getString("accounts", ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (oldAccounts != null) {
            for (int i = 0; i < oldAccounts.length(); i++) {
                String token = null;
                try {
                    // An entry that is not an object, or that lacks userToken, is logged and
                    // skipped.
                    JSONObject account = oldAccounts.getJSONObject(i);
                    token = account.getString("userToken");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (token != null) {
                    TrackerLog.getInstance(context).logToService("find token from sync api");
                    String pureToken;
                    // Strips the stored prefix, so "|oa2|abc" becomes "abc". Any other form keeps
                    // the second bar-separated field, so "key|secret" gives "secret".
                    if (token.startsWith("|oa2|"))
                        pureToken = token.substring(5);
                    else {
                        pureToken = token.split("\\|")[1];
                    }
                    result.add(pureToken);
                }
            }
        }
        return result;
    }

    /**
     * Calls fetchCurrentUserSync, so it blocks and must not run on the main thread. With no legacy
     * tokens it does nothing. Otherwise the first token replaces any stored token, the client is
     * rebuilt, and the account name is fetched, with the result posted as a link message.
     */
    public void migrateLegacyToken() {

        TrackerLog.getInstance(context).logToService("Migrate token from sync api");

        List<String> legacyTokens = loadLegacyTokens();
        int tokenCount = legacyTokens.size();

        if (tokenCount != 0) {
            //will use first token of all
            String selectedToken = legacyTokens.get(0);
            DropboxSettings.getInstance().setAccessToken(context, selectedToken);
            initClient();
            fetchCurrentUserSync();
        }
    }
}
