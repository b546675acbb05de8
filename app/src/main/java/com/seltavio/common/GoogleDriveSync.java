/*
 * Backs up, downloads and restores one local file through the Drive app folder with a
 * GoogleApiClient, and reports each outcome to a DriveListener. Each public entry point (upload,
 * download, restore) records an operation code and its target file. If the client is connected it
 * queries the app folder at once; otherwise it calls startOperation to connect, and onConnected
 * re-enters the same entry point using the saved operation, backupFile and fileTitle. The work is
 * a chain of ResultCallbacks: query, then open or create, then copy bytes, then commit or report.
 * A shared cancelled flag is polled between steps through abortIfCancelled. A connection failure
 * may start a resolution in the Activity, and its result must be passed to onActivityResult.
 */
package com.seltavio.common;

import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;

import com.seltavio.drinkwaterpro.model.GoogleAccount;
import com.seltavio.drinkwaterpro.util.Preferences;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class GoogleDriveSync implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private static String TAG = "GoogleDriveManager";
    private Context context;
    /**
     * Current operation code, set by the entry points: 1001 is an upload, 1003 an account-less
     * upload, 1002 a download and 1004 a restore. onConnected dispatches on it, it is the request
     * code for resolutions, and it picks upload or download failure reporting. It stays 0 until
     * the first operation.
     */
    private int operation = 0;
    private GoogleApiClient client;
    /**
     * True while a connection resolution is pending, so that repeated onConnectionFailed calls do
     * not start a second one. It is cleared by startOperation or by a matching onActivityResult.
     */
    private boolean resolving = false;
	private DriveListener listener;
	/**
	 * backupFile and fileTitle are stored before connecting so that onConnected can resume the
	 * call; restore sets only backupFile.
	 */
	private File backupFile;
	private String fileTitle;
	/**
	 * Set from outside through setCancelled and consumed by abortIfCancelled, which resets it to
	 * false.
	 */
	private boolean cancelled;
	
	/**
	 * Handles upload's title query. It reuses the first matching app-folder file, or creates a new
	 * pinned file, then hands the Drive file to uploadToDrive. A failure reports onUploadFailed
	 * with 1003 for the query, 1004 for new contents or 1005 for file creation.
	 */
	private ResultCallback<DriveApi.MetadataBufferResult> uploadQueryCallback = new ResultCallback<DriveApi.MetadataBufferResult>() {
		@Override
		public void onResult(DriveApi.MetadataBufferResult result) {
			// Every callback checks for cancellation first, because a cancel may arrive while the
			// asynchronous call is in flight; abortIfCancelled has already notified the listener.
			if (abortIfCancelled()) {
				return;
			}
			if (!result.getStatus().isSuccess()) {
				Log.e(TAG, "Error while trying to query file.");
				TrackerLog.getInstance(context).logToService(
						"Error while trying to query file.");
				if (listener != null) {
					listener.onUploadFailed(operation, 1003);
				}
				return;
			} 
			if (abortIfCancelled()) {
				return;
			}
			MetadataBuffer buffer = result.getMetadataBuffer();
			Iterator<Metadata> iterator = buffer.iterator();

			if (iterator.hasNext()) {
				// use the first file with this title; create a new one if none exists
				Metadata metadata = iterator.next();
				DriveFile file = Drive.DriveApi.getFile(getClient(), metadata.getDriveId());
				uploadToDrive(backupFile, file);
			} else {
				// No file has this title, so fresh contents are requested and a file is created
				// from them; the backup bytes are written later in uploadToDrive, not here.
				Drive.DriveApi.newDriveContents(getClient()).setResultCallback(
						new ResultCallback<DriveApi.DriveContentsResult>() {
							@Override
							public void onResult(
									DriveApi.DriveContentsResult result) {
								if (abortIfCancelled()) {
									return;
								}
								if (!result.getStatus().isSuccess()) {
									Log.e(TAG,
											"Error while trying to create new content.");
									TrackerLog.getInstance(context)
											.logToService(
													"Error while trying to create new content.");
									if (listener != null) {
										listener.onUploadFailed(operation,
												1004);
									}
									return;
								}
								// restore searches by this MIME type, so changing it would hide
								// these files from restore. The indexable text is the title with
								// the MIME type appended.
								MetadataChangeSet metadataChangeSet = new MetadataChangeSet.Builder()
										.setTitle(fileTitle)
										.setMimeType("application/vnd.com.seltavio-drink")
										.setIndexableText(
												fileTitle
														+ "application/vnd.com.seltavio-drink")
										.setPinned(true).build(); // for keeping
																	// file in
																	// local

								if (abortIfCancelled()) {
									return;
								}
								// The file is created in the app folder with the unwritten
								// contents; uploadToDrive then reopens it write-only and copies
								// the local file in.
								Drive.DriveApi
										.getAppFolder(getClient())
										.createFile(getClient(),
												metadataChangeSet,
												result.getDriveContents())
										.setResultCallback(
												new ResultCallback<DriveFolder.DriveFileResult>() {

													@Override
													public void onResult(
															DriveFolder.DriveFileResult result) {
														if (abortIfCancelled()) {
															return;
														}
														if (!result.getStatus()
																.isSuccess()) {
															Log.e(TAG,
																	"Error while trying to create new file.");
															TrackerLog
																	.getInstance(
																			context)
																	.logToService(
																			"Error while trying to create new file.");

															if (listener != null) {
																listener.onUploadFailed(
																		operation,
																		1005);
															}
															return;
														}
														DriveFile driveFile = result
																.getDriveFile();
														uploadToDrive(
																backupFile,
																driveFile);
													}
												},
												30L,
												TimeUnit.SECONDS);
							}
						},
						30L,
						TimeUnit.SECONDS);
			}

			// The buffer is closed right after a branch is chosen; only the DriveId, read above,
			// is carried into the later callbacks.
			buffer.close();			
		}
	};

	/**
	 * Handles download's title query. It downloads the first file with the title into backupFile,
	 * or reports code 1004 when no file has that title.
	 */
	private ResultCallback<DriveApi.MetadataBufferResult> downloadQueryCallback = new ResultCallback<DriveApi.MetadataBufferResult>() {
		@Override
		public void onResult(DriveApi.MetadataBufferResult result) {
			if (abortIfCancelled()) {
				return;
			}
			if (!result.getStatus().isSuccess()) {
				Log.e(TAG, "Error while trying to query file.");
				TrackerLog
						.getInstance(context)
						.logToService(
								"Error while trying to query backup file on drive.");

				if (listener != null) {
					listener.onDownloadFailed(operation, 1003);
				}
				return;
			} if (abortIfCancelled()) {
				return;
			}

			MetadataBuffer buffer = result.getMetadataBuffer();
			Iterator<Metadata> iterator = buffer.iterator();
			if (iterator.hasNext()) {
				Metadata metadata = iterator.next();
				DriveFile file = Drive.DriveApi.getFile(getClient(),
						metadata.getDriveId());
				downloadFromDrive(backupFile, file);
			} else {
				listener.onDownloadFailed(operation, 1004);
			}
			buffer.close();
		}
	};

	/**
	 * Handles restore's MIME-type query. It downloads the most recently modified backup into
	 * backupFile. Failures pass operation 1004 as a literal rather than the field: 1002 for a
	 * failed query and 1003 when no backup is found.
	 */
	private ResultCallback<DriveApi.MetadataBufferResult> restoreQueryCallback = new ResultCallback<DriveApi.MetadataBufferResult>() {
		@Override
		public void onResult(DriveApi.MetadataBufferResult result) {
			if (abortIfCancelled()) {
				return;
			}
			if (!result.getStatus().isSuccess()) {
				Log.e(TAG, "Error while trying to query file.");
				TrackerLog
						.getInstance(context)
						.logToService(
								"Error while trying to query backup  file on drive.");
				if (listener != null) {
					listener.onDownloadFailed(1004,
							1002);
				}
				return;
			} else
            if (abortIfCancelled()) {
				return;
			}

			Metadata last = null;
			MetadataBuffer buffer = result.getMetadataBuffer();
			Iterator<Metadata> iterator = buffer.iterator();
			if (iterator.hasNext()) {
				// The start time is the current moment moved to the year 1970, so any backup
				// modified after that point can win. A file replaces the current pick only if its
				// time is strictly later: for times A, then a later B, then C earlier than B, the
				// loop ends holding B.
				Calendar calendar = Calendar.getInstance(Locale.getDefault());
				calendar.set(Calendar.YEAR, 1970);
				Date lastModifiedTime = calendar.getTime();

				// pick the most recently modified backup
				while (iterator.hasNext()) {

					Metadata metadata = iterator.next();
					Date time = metadata.getModifiedDate();
					if (time.after(lastModifiedTime)) {
						last = metadata;
						lastModifiedTime = time;
					}
				}
                // The buffer is closed before returning here, because the return skips the normal
                // close at the end.
                if (abortIfCancelled()) {
                    buffer.close();
                    return;
                }
				DriveFile file = Drive.DriveApi.getFile(getClient(),
						last.getDriveId());
				downloadFromDrive(backupFile, file);
			} else {
				listener.onDownloadFailed(1004,
						1003);
				TrackerLog.getInstance(context).logToService(
						"no backup  file on drive.");
			}
			buffer.close();
		}
	};

    /**
     * Builds the client with only the Drive app-folder scope, so every query and file creation
     * here goes through the app folder. This object receives both connection callbacks. Nothing
     * connects until startOperation is called.
     */
    public GoogleDriveSync(Context ctx, DriveListener listener){
		this.context = ctx;
		this.listener = listener;

		client = new GoogleApiClient.Builder(context)
        .addApi(Drive.API)
        .addScope(Drive.SCOPE_APPFOLDER)
        .addConnectionCallbacks(this)
        .addOnConnectionFailedListener(this)
        .build();
	}
	public void setListener(DriveListener listener) {
		this.listener = listener;
	}
	public boolean isCancelled() {
		return cancelled;
	}

	/**
	 * Setting this to true stops nothing by itself; the next abortIfCancelled check reports
	 * onCancelled and resets the flag to false.
	 */
	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}
	/**
	 * Resets resolving so that a new attempt may start a resolution again, and records the
	 * operation onConnected will dispatch on. The connect is asynchronous, and work continues in
	 * onConnected or onConnectionFailed.
	 */
	public void startOperation(int operation) {
		resolving = false;
		this.operation = operation;
    	client.connect();
    }

    @TargetApi(Build.VERSION_CODES.ECLAIR)
	public void disconnect(){
    	if(isConnected()){
    		client.disconnect();
    	}
        Preferences.getInstance(context).setDriveSynced(false);
    }
    
    
    public boolean isConnected(){
    	return client.isConnected();
    }

    public GoogleApiClient getClient() {
		return client;
	}
    
    /**
     * Check whether the device has Google Play Services installed and up to
     * date. Should call from activity.
     */
    private boolean checkPlayServices() {
        
        final int status = GooglePlayServicesUtil
                .isGooglePlayServicesAvailable(context);
        // A user-recoverable status shows the Play Services dialog, but only when the context is
        // an Activity; any other failure shows a toast. Both return false, and callers then report
        // code 1000.
        if (status != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(status)) {
                showPlayServicesError(status);
            } else {
                TrackerLog
                        .getInstance(context)
                        .logToService(
                                "This device do not supported play service.");

                Toast.makeText(context, "This device is not supported.",
                        Toast.LENGTH_LONG).show();
            }
            return false;
        }
        return true;
    }

    /**
     * Check whether the device has Google Play Services installed and up to
     * date.
     */
    private boolean isPlayServicesAvailable() {
        int googlePlayServicesCheck = GooglePlayServicesUtil
                .isGooglePlayServicesAvailable(context);
        return googlePlayServicesCheck == ConnectionResult.SUCCESS;
    }
    
    private void showPlayServicesError(int statusCode) {
        if (context instanceof Activity) {
            // The dialog's result goes to the Activity with request code 1001. onActivityResult
            // here acts on it only when the current operation is also 1001.
            Dialog dialog = GooglePlayServicesUtil.getErrorDialog(
                    statusCode, (Activity) context,
                    1001);
            dialog.show();
        }
    }
    
    
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		Log.e(TAG, "" + result.getErrorCode());
		TrackerLog.getInstance(context).logToService(
				"Connection failed:" + result.getErrorCode());
    	// Cancellation is checked after logging, so the failure is logged even for a cancelled
    	// operation.
    	if (abortIfCancelled()) {
			return;
		}
		if (!result.hasResolution()) {
			if (operation != 1003
					&&(context instanceof Activity)) {
				// show the localized error dialog.
				GooglePlayServicesUtil.getErrorDialog(
						result.getErrorCode(), (Activity) context, 0).show();
			}
			
			// Only 1002 and 1004 are reported as download failures; any other value, including 0,
			// is reported as an upload failure.
			if(operation != 1004 && operation != 1002){
				listener.onUploadFailed(operation, result.getErrorCode());
			}else{
				listener.onDownloadFailed(operation, result.getErrorCode());
			}
			
			return;
		}
		if (resolving) {
			return;
		}
		// start the resolution flow
		try {
			resolving = true;
			if (context instanceof Activity) {
				// The operation code doubles as the request code, so onActivityResult can tell its
				// own result apart. The resolution only starts when the context is an Activity.
				// Otherwise the failure is reported as above, and resolving stays true until
				// startOperation or a matching onActivityResult resets it.
				result.startResolutionForResult((Activity) context, operation);
			} else if(operation != 1004 && operation != 1002){
				listener.onUploadFailed(operation, result.getErrorCode());
			}else{
				listener.onDownloadFailed(operation, result.getErrorCode());
			}
		} catch (IntentSender.SendIntentException e) {
			// The resolution intent could not be sent, so another connect is tried. resolving
			// stays true, so a further resolvable failure is ignored until startOperation runs.
			client.connect();
		}
	}

	
	@Override
	public void onConnected(Bundle connectionHint) {
		Log.e(TAG, "Connection Succeed!");
		Preferences preferences = Preferences.getInstance(context);
		preferences.setDriveSynced(true);
		//save google account
		GoogleAccount account = preferences.getGoogleAccount();
		// The display name is stored only when the preferences hold an account; otherwise any
		// earlier stored name is kept.
		if(account != null){
			preferences.setString("GdAccountName", account.getDisplayName());
		}
		// Operation 0, or any unknown code, leaves the client connected and starts no work.
		if(operation == 1001){
			Log.e(TAG, "Begain upload "+backupFile.getName());
			upload(backupFile, fileTitle, false);
		}else if(operation == 1003){
			Log.e(TAG, "Begain upload "+backupFile.getName());
			upload(backupFile, fileTitle, true);
		}else if(operation == 1002){
			Log.e(TAG, "Begain download"+backupFile.getName());
			download(backupFile, fileTitle, false);
		}else if(operation == 1004){
			Log.e(TAG, "Begain restore"+backupFile.getName());
			restore(backupFile, false);
		}
	}


	@Override
	public void onConnectionSuspended(int cause) {        
        Log.e(TAG, "Connection Failed!");    
	}

	/**
	 * The hosting Activity must forward its results here. Only a request code equal to the current
	 * operation is handled, which matches the code used in onConnectionFailed. On success, an
	 * account name found in the extras is stored and a connect starts if none is running. Any
	 * other result code reports failure -1.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == operation) {
			resolving = false;
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					Bundle bundle = data.getExtras();
					if (bundle != null
							&& bundle.containsKey(AccountManager.KEY_ACCOUNT_NAME)) {
						String googleAccountName = bundle
								.getString(AccountManager.KEY_ACCOUNT_NAME);
						new Preferences(context).setString("GdAccountName",
								googleAccountName);
					}
				}
				if (!client.isConnecting() && !client.isConnected()) {
					client.connect();
				}
			} else {
				if(operation != 1004 && operation != 1002){
					listener.onUploadFailed(operation, -1);
				}else{
					listener.onDownloadFailed(operation, -1);
				}
			}
		}
	}
    
	
	/**
	 * withoutAccount selects operation 1003 with the silent Play Services check; otherwise it
	 * selects 1001 with dialogs. When disconnected, an account-less upload that is not synced and
	 * has no stored account name fails at once with 1001; every other case starts a connect, and
	 * onConnected calls back here. When connected, the app folder is queried by title and the work
	 * continues in uploadQueryCallback.
	 */
	public void upload(File file, String title, boolean withoutAccount) {
		if(withoutAccount){
			operation = 1003;	
		}else{
			operation = 1001;
		}
		boolean available = withoutAccount ? isPlayServicesAvailable(): checkPlayServices();
		if(!available){
			Log.e(TAG,"Google drive service is not available.");
			listener.onUploadFailed(operation,
					1000);
			return;
		}
		if(abortIfCancelled()){
			return;
		}
		
		// Stored before any connect, because onConnected re-enters upload with these fields.
		backupFile = file;
		fileTitle = title;
		Preferences preferences = new Preferences(context);
		if(!isConnected()){
			if(!preferences.isDriveSynced()&&withoutAccount&&"".equals(preferences.getString("GdAccountName",""))){
				listener.onUploadFailed(operation, 1001);
			}else{
				startOperation(withoutAccount?1003:1001);
			}
			
		}else{
			if(abortIfCancelled()){
				return;
			}
			Log.e(TAG, "check whether file exists on drive");
			TrackerLog.getInstance(context).logToService("check whether file exists on drive");
			// check whether file exists on drive
			Query query = new Query.Builder().addFilter(
					Filters.eq(SearchableField.TITLE, title)).build();
			// The query matches the exact title in the app folder only. With the 30-second
			// timeout, the callback receives a failed status if Drive does not answer in time.
			Drive.DriveApi.getAppFolder(getClient()).queryChildren(getClient(), query).setResultCallback(uploadQueryCallback,
					30L, TimeUnit.SECONDS);
					
					
		}
	}

	
	/**
	 * Returns the flag. When it is set, the listener gets onCancelled with the current operation
	 * and the flag is cleared, so one cancel ends one in-flight chain and later operations start
	 * uncancelled. Callers return immediately when this is true.
	 */
	private boolean abortIfCancelled(){		
	   	boolean cancelled = isCancelled();
	   	if(cancelled){
			listener.onCancelled(operation);
    		setCancelled(false);
    	}		
		return cancelled;	
	}
	
	/**
	 * Opens the Drive file write-only, copies the local file into it in 4096-byte chunks, and
	 * commits. onUploadSucceeded fires only after the commit succeeds. Failures report 1003 for
	 * open, 1006 for commit, 1007 if the local file is missing and 1008 for a write error.
	 */
	private void uploadToDrive(final File file, final DriveFile driveFile) {
		if(abortIfCancelled()){
			return;
		}
		Log.e(TAG, "open drive file to sync");
		TrackerLog.getInstance(context).logToService("open drive file to sync");

		driveFile.open(getClient(), DriveFile.MODE_WRITE_ONLY, null)
				.setResultCallback(
						new ResultCallback<DriveApi.DriveContentsResult>() {
							@Override
							public void onResult(
									DriveApi.DriveContentsResult result) {
								if (abortIfCancelled()) {
									return;
								}
								if (!result.getStatus().isSuccess()) {
									if (listener != null) {
										Log.e(TAG,
												"Error while trying to open file");
										TrackerLog
												.getInstance(context)
												.logToService(
														"Error while trying to open drive file");
										listener.onUploadFailed(operation,
												1003);
									}
									return;
								}

								DriveContents driveContents = result
										.getDriveContents();
								BufferedOutputStream oStream = new BufferedOutputStream(
										driveContents.getOutputStream());

								BufferedInputStream bis = null;
								FileInputStream fis = null;
								try {
										fis = new FileInputStream(file);
										bis = new BufferedInputStream(fis);
										byte[] buf = new byte[4096];
										int c;
										while ((c = bis.read(buf)) != -1) {
											oStream.write(buf, 0, c);
										}
										// The flush moves buffered bytes into the Drive contents
										// before commit. A cancel at this point discards the
										// contents instead of committing, so the Drive file keeps
										// its earlier data.
										oStream.flush();
										if (abortIfCancelled()) {
											driveContents.discard(getClient());
											return;
										}
										Log.e(TAG, "commit file change");
										// A null change set commits the bytes and leaves the title
										// and MIME type as they were.
										driveContents
												.commit(getClient(), null)
												.setResultCallback(
														new ResultCallback<Status>() {

															@Override
															public void onResult(
																	Status result) {
																if (result
																		.isSuccess()) {
																	listener.onUploadSucceeded(operation);
																} else {
																	Log.e(TAG,
																			"Error while trying to commit file change.");
																	TrackerLog
																			.getInstance(
																					context)
																			.logToService(
																					"Error while trying to commit file change.");

																	listener.onUploadFailed(operation,
																			1006);
																}
															}

														},
														30L,
														TimeUnit.SECONDS);

								} catch (FileNotFoundException e) {
									e.printStackTrace();
									Log.e(TAG,
											"Error while trying to open file to upload.");
									TrackerLog
											.getInstance(context)
											.logToService(
													"Error while trying to open file to upload.");
									// The opened contents are discarded on failure, so nothing
									// partial is committed.
									driveContents.discard(getClient());
									listener.onUploadFailed(operation,
											1007);
								} catch (IOException e) {
									e.printStackTrace();
									Log.e(TAG,
											"Error while trying to write data to drive file.");
									TrackerLog
											.getInstance(context)
											.logToService(
													"Error while trying to write data to drive file.");
									driveContents.discard(getClient());
									listener.onUploadFailed(operation,
											1008);
								} finally {
									if (bis != null) {

										try {
											bis.close();
										} catch (IOException e) {

											e.printStackTrace();
										}
									}
									if (fis != null) {
										try {
											fis.close();
										} catch (IOException e) {

											e.printStackTrace();
										}
									}
								}
							}
						}, 30L,
						TimeUnit.SECONDS);
	}

	/**
	 * Always uses operation 1002 and the Play Services check that shows dialogs. When
	 * disconnected, it fails at once with 1001 only if withoutAccount is true and no account name
	 * is stored; otherwise it connects, and onConnected calls back here with withoutAccount false.
	 * When connected, it queries by title and continues in downloadQueryCallback.
	 */
	public void download(File file, String title, boolean withoutAccount) {
		operation = 1002;
		if(!checkPlayServices()){
			Log.e(TAG,"Google drive service is not available.");
			listener.onDownloadFailed(operation,
					1000);
			return;
		}
		if(abortIfCancelled()){
			return;
		}
		
		// Stored for onConnected, which re-enters download with these fields.
		backupFile = file;
		fileTitle = title;
		Preferences preferences = new Preferences(context);
		if(!isConnected()){
			if( withoutAccount&&"".equals(preferences.getString("GdAccountName",""))){
				listener.onDownloadFailed(operation, 1001);
			}else{
				startOperation(1002);
			}
			
		}else{
			if(abortIfCancelled()){
				return;
			}
			Log.e(TAG, "check whether file exists on drive");
			// check whether file exists on drive
			Query query = new Query.Builder().addFilter(
					Filters.eq(SearchableField.TITLE, title)).build();
			Drive.DriveApi.getAppFolder(getClient()).queryChildren(getClient(), query).setResultCallback(downloadQueryCallback,
					30L, TimeUnit.SECONDS);						
		}
		
	}

	/**
	 * Opens the Drive file read-only and copies its contents over the local file in 4096-byte
	 * chunks, then reports onDownloadSucceeded. Errors report 1003 for open, 1004 if the local
	 * file cannot be opened for writing and 1005 for a read or write error.
	 */
	private void downloadFromDrive(final File file, DriveFile driveFile) {
		if(abortIfCancelled()){
			return;
		}
		Log.e(TAG, "open drive file to sync");
		driveFile.open(getClient(), DriveFile.MODE_READ_ONLY,
				null).setResultCallback(
				new ResultCallback<DriveApi.DriveContentsResult>() {

					@Override
					public void onResult(DriveApi.DriveContentsResult result) {
                        if(abortIfCancelled()){
                            return;
                        }
						if (!result.getStatus().isSuccess()) {
							Log.e(TAG, "Error while trying to open file");
							TrackerLog.getInstance(context).logToService(
									"Error while trying to open drive file");
							if (listener != null) {
								listener.onDownloadFailed(operation, 1003);
							}
							return;
						}

						if(abortIfCancelled()){
							return;
						}
						
						DriveContents driveContents = result
								.getDriveContents();
						BufferedInputStream in = null;
						BufferedOutputStream oStream = null;
						FileOutputStream out = null;
						try {
							in = new BufferedInputStream(driveContents
									.getInputStream());
							// Opening the FileOutputStream truncates the local file at once,
							// before any Drive data is read.
							out = new FileOutputStream(file);
							oStream = new BufferedOutputStream(out);
							byte[] buf = new byte[4096];
							int c;
							while ((c = in.read(buf)) != -1) {
								oStream.write(buf, 0, c);
							}
							oStream.flush();
                            // A cancel here returns without onDownloadSucceeded, although the
                            // local file already holds the new data; finally still closes the
                            // streams and discards the contents.
                            if(abortIfCancelled()){
                                return;
                            }
							if (listener != null) {
								listener.onDownloadSucceeded(operation);
							}

						} catch (FileNotFoundException e) {
							e.printStackTrace();
							Log.e(TAG,
									"Error while trying to open file to download.");
							TrackerLog
									.getInstance(context)
									.logToService(
											"Error while trying to open file to download.");
							if (listener != null) {
								listener.onDownloadFailed(operation,
										1004);
							}
						} catch (IOException e) {
							e.printStackTrace();
							Log.e(TAG,
									"Error while trying to download data from drive file.");
							TrackerLog
									.getInstance(context)
									.logToService(
											"Error while trying to download data from drive file.");
							if (listener != null) {
								listener.onDownloadFailed(operation,
										1005);
							}
						} finally {
							if (in != null) {
								try {
									in.close();
								} catch (IOException e) {

									e.printStackTrace();
								}
							}
							if (oStream != null) {
								try {
									oStream.close();
								} catch (IOException e) {

									e.printStackTrace();
								}
							}
							// The read-only contents are discarded on every path, success
							// included, since nothing is committed.
							driveContents.discard(getClient());
							if (out != null) {
								try {
									out.close();
								} catch (IOException e) {

									e.printStackTrace();
								}
							}

						}

					}

				}, 30L,
				TimeUnit.SECONDS);
	}

	/**
	 * Finds backups by MIME type instead of title and never sets fileTitle. When connected, it
	 * first asks Drive to sync with a 1-minute timeout so that the app-folder query reflects the
	 * server, then continues in restoreQueryCallback. A failed sync reports operation 1004 with
	 * code 1010.
	 */
	public void restore(File file, boolean withoutAccount) {
		operation = 1004;
		if(!checkPlayServices()){
			Log.e(TAG,"Google drive service is not available.");
			listener.onDownloadFailed(operation,
					1000);
			return;
		}
		if(abortIfCancelled()){
			return;
		}
		backupFile = file;
		if (!isConnected()) {
			Preferences preferences = new Preferences(context);
			if( withoutAccount&&"".equals(preferences.getString("GdAccountName",""))){
				listener.onDownloadFailed(operation, 1001);
			}else{
				startOperation(1004);
			}
			
		} else {
			if(abortIfCancelled()){
				return;
			}
			Log.e(TAG, "sync file exists on drive");
			Drive.DriveApi.requestSync(getClient()).setResultCallback(new ResultCallback<Status>() {
				
				@Override
				public void onResult(Status result) {
					if (!result.getStatus().isSuccess()) {
						Log.e(TAG, "Error while sync files.");
						if (listener != null) {
							listener.onDownloadFailed(
									1004,
									1010);
						}
						return;
					}
					Log.e(TAG, "check whether file exists on drive");
					// check whether file exists on drive
					Query query = new Query.Builder().addFilter(
							Filters.eq(SearchableField.MIME_TYPE,
									"application/vnd.com.seltavio-drink")).build();
					// Unlike the other queries, this one has no timeout, so the callback waits as
					// long as the pending result takes.
					Drive.DriveApi.getAppFolder(getClient()).queryChildren(getClient(), query).setResultCallback(restoreQueryCallback);
					
				}
			},1, TimeUnit.MINUTES);
			
			
		}
	}
}
