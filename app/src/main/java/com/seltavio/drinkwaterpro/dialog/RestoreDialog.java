/*
 * Offers restore sources as clickable rows: Google Drive, local storage, and Dropbox when
 * Preferences reports it is available. Each row logs the choice, sends an analytics event,
 * dismisses the dialog and hands off to SyncManager. There are no dialog buttons. Link icons show
 * each account's state, and tapping one logs out: Drive at once, Dropbox after a confirmation.
 * dismiss is wrapped so an IllegalArgumentException is reported to analytics instead of being
 * thrown.
 */
package com.seltavio.drinkwaterpro.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.seltavio.analytics.GoogleAnalyticsHelper;
import com.seltavio.common.SyncManager;
import com.seltavio.common.TrackerLog;
import com.seltavio.drinkwaterpro.R;
import com.seltavio.drinkwaterpro.util.Preferences;

public class RestoreDialog extends BaseDialog {

    private RelativeLayout gdRestoreLayout;
    private TextView localStorageView;
    private TextView gdUserNameView;
    private ImageView gdLinkStatusView;

    private Activity activity;
    private SyncManager syncManager;

    private RelativeLayout dropboxLayout;
    private ImageView dropboxAuthStatusView;
    private TextView dropboxAccountNameView;
    private LinearLayout dropboxTimeLayout;
    private TextView dropboxTimeView;
    private TextView dropboxTimeTipView;

    public RestoreDialog(Activity activity, SyncManager syncManager) {
        super(activity);
        this.activity = activity;
        this.syncManager = syncManager;
    }

    @Override
    int layoutId() {
        return R.layout.restore_dialog;
    }

    @Override
    void setupButtons() {

    }

    @Override
    void initViews() {
        gdRestoreLayout = (RelativeLayout) findViewById(R.id.restore_gd_layout);
        localStorageView = (TextView) findViewById(R.id.local_storage);
        gdUserNameView = (TextView) findViewById(R.id.gd_user_name);
        gdLinkStatusView = (ImageView) findViewById(R.id.gd_link_status);

        Preferences pref = new Preferences(activity);
        String name = pref.getString("GdAccountName", "");
        // The account name is dimmed by disabling it when Drive is not synced, and it is hidden
        // entirely when no name is stored.
        if (pref.isDriveSynced()) {
            gdLinkStatusView.setImageDrawable(activity.getResources().getDrawable(R.drawable.icon_linked));
            gdUserNameView.setEnabled(true);
        } else {
            gdLinkStatusView.setImageDrawable(activity.getResources().getDrawable(R.drawable.icon_link));
            gdUserNameView.setEnabled(false);
        }
        if ("".equals(name)) {
            gdUserNameView.setVisibility(View.GONE);
        } else {
            gdUserNameView.setText(name);
            gdUserNameView.setVisibility(View.VISIBLE);
        }
        gdRestoreLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TrackerLog.getInstance(getContext()).logToService("GoogleDriver restore");
                dismiss();
                GoogleAnalyticsHelper.sendEventWithDebug(getContext(), "DataManage", "Restore", "Google Drive", 0L);
                syncManager.restoreFromGoogleDrive();
            }
        });
        localStorageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TrackerLog.getInstance(getContext()).logToService("Local restore");
                dismiss();
                GoogleAnalyticsHelper.sendEventWithDebug(getContext(), "DataManage", "Restore", "Locale Storage", 0L);
                syncManager.localRestore();
            }
        });
        // Attached whether or not Drive is linked, and it disconnects without asking for
        // confirmation.
        gdLinkStatusView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                GoogleAnalyticsHelper.sendEventWithDebug(getContext(), "DataManage", "Logout", "GoogleDrive", 0L);
                syncManager.getDriveManager().disconnect();
            }
        });
        setupDropbox();
    }

    /**
     * The Dropbox views are looked up only when Dropbox is available, and refreshDropboxStatus
     * uses them. It must therefore run only after this method has found Dropbox available.
     */
    private void setupDropbox() {
        dropboxLayout = (RelativeLayout) findViewById(R.id.dropbox_layout);
        if (Preferences.getInstance(getContext()).hasDropbox(getContext())) {
            dropboxLayout.setVisibility(View.VISIBLE);
            dropboxAccountNameView = (TextView) findViewById(R.id.dropbox_account_name);
            dropboxTimeLayout = (LinearLayout) findViewById(R.id.dropbox_time_layout);
            dropboxTimeView = (TextView) findViewById(R.id.dropbox_time);
            dropboxTimeTipView = (TextView) findViewById(R.id.dropbox_time_tip);
            dropboxAuthStatusView = (ImageView) findViewById(R.id.dropbox_auth_status);
            refreshDropboxStatus();
            dropboxLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TrackerLog.getInstance(getContext()).logToService("Dropbox restore");
                    GoogleAnalyticsHelper.sendEventWithDebug(getContext(), "DataManage", "Restore", "Dropbox", 0L);
                    syncManager.restoreFromDropbox();
                    dismiss();
                }
            });
        } else {
            dropboxLayout.setVisibility(View.GONE);
        }
    }

    public void refreshDropboxStatus() {
        // An account counts as linked only when the manager reports linked and has a non-null
        // current user.
        if (syncManager.getDropboxManager().isLinked() && syncManager.getDropboxManager().getCurrentUser() != null) {
            dropboxAccountNameView.setText(syncManager.getDropboxManager().getCurrentUser());
            dropboxAccountNameView.setVisibility(View.VISIBLE);

            dropboxTimeTipView.setText(getContext().getString(R.string.last_dropbox_restore_time));
            long lastSuccessBackupTime = Preferences.getInstance(getContext()).getDropboxLastRestoreTime(getContext());
            // A stored time of 0 means no restore has been recorded, and the row is then made
            // INVISIBLE, which keeps its space in the layout.
            if (lastSuccessBackupTime != 0) {
                String restoreTimeString = DateUtils.formatDateTime(getContext(), lastSuccessBackupTime, DateUtils.FORMAT_NUMERIC_DATE);
                dropboxTimeView.setText(restoreTimeString);
                dropboxTimeLayout.setVisibility(View.VISIBLE);
            } else {
                dropboxTimeLayout.setVisibility(View.INVISIBLE);
            }

            dropboxAuthStatusView.setImageResource(R.drawable.icon_linked);
            // The logout listener is set only in the linked branch, and it shows the confirmation
            // before closing this dialog.
            dropboxAuthStatusView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmDropboxLogout();
                    dismiss();
                }
            });

        } else {
            dropboxAccountNameView.setVisibility(View.GONE);
            dropboxTimeLayout.setVisibility(View.INVISIBLE);
            dropboxAuthStatusView.setImageResource(R.drawable.icon_link);
        }
    }

    /**
     * An IllegalArgumentException from dismissing is caught, printed and sent to analytics under
     * "BackupDialog", so closing never crashes the caller.
     */
    @Override
    public void dismiss() {
        try {
            super.dismiss();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            GoogleAnalyticsHelper.sendException(getContext(), "BackupDialog", e, true);
        }

    }

    /**
     * The message names the current Dropbox user. Only the positive button unlinks, and Cancel has
     * a null listener, so it just closes the prompt.
     */
    private void confirmDropboxLogout() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getContext().getString(R.string.logout_tip));
        builder.setMessage(getContext().getString(R.string.dropbox_logout_tip, syncManager.getDropboxManager().getCurrentUser()));
        builder.setPositiveButton(getContext().getString(R.string.log_out), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                syncManager.unlinkDropbox();
                GoogleAnalyticsHelper.sendEventWithDebug(getContext(), "DataManage", "Logout", "Dropbox", 0L);
            }
        });
        builder.setNegativeButton(getContext().getString(R.string.btnCancel), null);
        builder.create();
        builder.show();
    }
}
