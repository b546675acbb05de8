/*
 * Shows the backup destinations and hands each choice to SyncManager: Google Drive, local storage
 * and, when Preferences reports Dropbox is available, Dropbox. onCreate inflates the layout and
 * sets up the Drive section, which in turn sets up the Dropbox section, so both are wired before
 * the dialog appears. The link icons reflect the stored Drive sync flag and the Dropbox manager's
 * linked state. Tapping the Drive icon disconnects, and tapping a linked Dropbox icon asks before
 * logging out. Each tap also dismisses the dialog.
 */
package com.seltavio.drinkwaterpro.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialog;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.seltavio.common.SyncManager;
import com.seltavio.common.TrackerLog;
import com.seltavio.analytics.GoogleAnalyticsHelper;
import com.seltavio.drinkwaterpro.R;
import com.seltavio.drinkwaterpro.util.Preferences;

public class BackupDialog extends AppCompatDialog {

    private RelativeLayout dropboxLayout;
    private RelativeLayout gdLayout;
    private TextView gdUserName;
    private TextView dropboxAccountName;
    private ImageView gdLinkStatus;
    private TextView localStorageText;
    private LinearLayout dropboxTimeLayout;
    private TextView dropboxTime;
    private TextView dropboxTimeTip;
    private ImageView dropboxAuthStatus;
    private Activity activity;
    private SyncManager syncManager;

    public BackupDialog(Activity activity, SyncManager syncManager) {
        super(activity);
        this.activity = activity;
        this.syncManager = syncManager;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.backup_dialog);
        setupGdSection();
    }

    private void setupGdSection() {
        gdLayout = (RelativeLayout) findViewById(R.id.backup_gd_layout);
        localStorageText = (TextView) findViewById(R.id.local_storage);
        gdUserName = (TextView) findViewById(R.id.gd_user_name);
        gdLinkStatus = (ImageView) findViewById(R.id.gd_link_status);
        // The stored account name decides visibility: an empty value hides the label, and the
        // linked flag only enables or greys it.
        Preferences preferences = new Preferences(activity);
        String gdUsername = preferences.getString("GdAccountName","");
        if (preferences.isDriveSynced()) {
            gdLinkStatus.setImageDrawable(activity.getResources().getDrawable(R.drawable.icon_linked));
            gdUserName.setEnabled(true);
        } else {
            gdLinkStatus.setImageDrawable(activity.getResources().getDrawable(R.drawable.icon_link));
            gdUserName.setEnabled(false);
        }
        if( "".equals(gdUsername)){
            gdUserName.setVisibility(View.GONE);
        }else{
            gdUserName.setText(gdUsername);
            gdUserName.setVisibility(View.VISIBLE);
        }

        gdLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each destination tap logs to TrackerLog, dismisses the dialog, reports the
                // analytics event and then starts the backup through SyncManager.
                TrackerLog.getInstance(getContext()).logToService("GoogleDriver backup");
                dismiss();
                GoogleAnalyticsHelper.sendEventWithDebug(getContext(), "DataManage", "Backup",
                        "Google Drive", 0L);
                syncManager.backupToGoogleDrive();
            }
        });

        gdLinkStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                GoogleAnalyticsHelper.sendEventWithDebug(getContext(), "DataManage", "Logout", "Google Drive", 0L);
                // Disconnects regardless of the current link state, then clears the stored account
                // name so the label is hidden the next time the dialog opens.
                syncManager.getDriveManager().disconnect();
                Preferences.getInstance(getContext()).setString("GdAccountName", "");
            }
        });

        localStorageText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackerLog.getInstance(getContext()).logToService("Local backup");
                dismiss();
                GoogleAnalyticsHelper.sendEventWithDebug(getContext(),
                        "DataManage", "Backup", "Locale Storage", 0L);
                syncManager.localBackup();
            }
        });
        setupDropboxSection();
    }

    private void setupDropboxSection() {
        dropboxLayout = (RelativeLayout) findViewById(R.id.dropbox_layout);
        // hasDropbox decides the whole section. When it is false, the section is hidden and none
        // of its views or listeners are set up.
        if (Preferences.getInstance(getContext()).hasDropbox(getContext())) {
            dropboxLayout.setVisibility(View.VISIBLE);
            // These views are looked up only in this branch, and refreshDropboxInfo uses them, so
            // it may be called only when Dropbox is available.
            dropboxAccountName = (TextView) findViewById(R.id.dropbox_account_name);
            dropboxTimeLayout = (LinearLayout) findViewById(R.id.dropbox_time_layout);
            dropboxTime = (TextView) findViewById(R.id.dropbox_time);
            dropboxTimeTip = (TextView) findViewById(R.id.dropbox_time_tip);
            dropboxAuthStatus = (ImageView) findViewById(R.id.dropbox_auth_status);

            refreshDropboxInfo();

            dropboxLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TrackerLog.getInstance(getContext()).logToService("Dropbox backup");
                    GoogleAnalyticsHelper.sendEventWithDebug(getContext(), "DataManage", "Backup", "Dropbox", 0L);
                    // Here the backup starts before the dialog is dismissed, unlike the Drive and
                    // local paths.
                    syncManager.backupToDropbox();
                    dismiss();
                }
            });

        } else {
            dropboxLayout.setVisibility(View.GONE);
        }
    }

    public void refreshDropboxInfo() {
        // Needs both a linked state and a known user. Otherwise the name is hidden and the time
        // row is made invisible, which keeps its space.
        if (syncManager.getDropboxManager().isLinked() && syncManager.getDropboxManager().getCurrentUser() != null) {
            dropboxAccountName.setText(syncManager.getDropboxManager().getCurrentUser());
            dropboxAccountName.setVisibility(View.VISIBLE);
            dropboxTimeTip.setText(getContext().getString(R.string.last_dropbox_backup_time));
            long dropboxTimeValue = Preferences.getInstance(getContext()).getDropboxLastBackupTime(getContext());
            // A stored time of 0 means no backup is recorded, so the row is made invisible rather
            // than showing a date.
            if (dropboxTimeValue != 0) {
                // FORMAT_NUMERIC_DATE shows only the date of the last backup, in numeric form.
                String timeStr = DateUtils.formatDateTime(getContext(), dropboxTimeValue, DateUtils.FORMAT_NUMERIC_DATE);
                dropboxTime.setText(timeStr);
                dropboxTimeLayout.setVisibility(View.VISIBLE);
            } else {
                dropboxTimeLayout.setVisibility(View.INVISIBLE);
            }
            dropboxAuthStatus.setImageResource(R.drawable.icon_linked);
            // The logout prompt is built from this dialog's context before the dialog dismisses
            // itself.
            dropboxAuthStatus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmDropboxLogout();
                    dismiss();
                }
            });
        } else {
            dropboxAccountName.setVisibility(View.GONE);
            dropboxTimeLayout.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void dismiss() {
        // An IllegalArgumentException from dismissing is printed and reported to analytics instead
        // of propagating, so the click handlers that call dismiss keep going.
        try {
            super.dismiss();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            GoogleAnalyticsHelper.sendException(getContext(), "BackupDialog", e, true);
        }
    }

    /**
     * Asks before logging out of Dropbox. The positive button hands off to
     * syncManager.unlinkDropbox, and Cancel just closes the prompt.
     */
    private void confirmDropboxLogout() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getContext().getString(R.string.logout_tip));
        // The message embeds the current Dropbox user name into the logout tip string.
        builder.setMessage(getContext().getString(R.string.dropbox_logout_tip, syncManager.getDropboxManager().getCurrentUser()));
        builder.setPositiveButton(getContext().getString(R.string.log_out), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                // Unlinking is delegated to SyncManager, and the analytics event is sent only when
                // the user confirms.
                syncManager.unlinkDropbox();
                GoogleAnalyticsHelper.sendEventWithDebug(getContext(), "DataManage", "Logout", "Dropbox", 0L);
            }
        });
        builder.setNegativeButton(getContext().getString(R.string.btnCancel), null);
        builder.create();
        builder.show();
    }

}
