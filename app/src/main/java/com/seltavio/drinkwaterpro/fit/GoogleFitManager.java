/*
 * Connects to Google Fit through a GoogleApiClient and keeps today's body weight in step between
 * the app's local records and Fit, reporting results to a ScheduleChangeListener. The requestCode
 * field carries the pending intent across a connection: sync stores 1001 or 1002, connects if
 * needed, and onConnected calls sync again with the matching flag. Work on the background thread
 * and in Fit result callbacks reaches the app through ManagerHandler messages, which run on the
 * looper of the thread that built this manager. retryCount is shared by the read path and the
 * upload path, so each allows one retry before reporting failure.
 */
package com.seltavio.drinkwaterpro.fit;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.data.Session;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.request.SessionInsertRequest;
import com.google.android.gms.fitness.result.DataReadResult;
import com.seltavio.common.TrackerLog;
import com.seltavio.analytics.GoogleAnalyticsHelper;
import com.seltavio.drinkwaterpro.R;
import com.seltavio.drinkwaterpro.db.WaterDBManager;
import com.seltavio.drinkwaterpro.model.WeightRecord;
import com.seltavio.drinkwaterpro.service.SystemBootReceiver;
import com.seltavio.drinkwaterpro.util.Actions;
import com.seltavio.drinkwaterpro.util.DateFormatUtil;
import com.seltavio.drinkwaterpro.util.DecimalCompare;
import com.seltavio.drinkwaterpro.util.NumberFormatter;
import com.seltavio.drinkwaterpro.util.Preferences;
import com.seltavio.drinkwaterpro.util.ReminderHelper;
import com.seltavio.drinkwaterpro.util.UnitConversions;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class GoogleFitManager implements GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {

	/**
	 * Log tag used by every Log.e call in this class.
	 */
	private static String TAG = "GoogleFitManager";

	private GoogleApiClient client;
	private Context context;
	/**
	 * Doubles as the request code for resolution and error dialogs and as the sync mode checked in
	 * onConnected and in the retry message: 1001 reads from Fit, 1002 uploads, and 1000 only
	 * connects.
	 */
	private int requestCode = 1000;
	/**
	 * Set while a connection resolution screen is open, so further failures don't launch a second
	 * one; cleared by connect and handleActivityResult.
	 */
	private boolean resolving = false;
	private ScheduleChangeListener callback;
	/**
	 * Created with the no-argument Handler constructor, so the constructing thread must have a
	 * Looper, and all messages are handled on it.
	 */
	private final ManagerHandler handler = new ManagerHandler(this);

	/**
	 * Counts retries of the current read or upload; reset to 0 on success and after the final
	 * failure.
	 */
	private int retryCount = 0;

	public GoogleFitManager(Context context, ScheduleChangeListener callback) {
		this.context = context;
		this.callback = callback;
		// The client is built once per manager and reused for every connect; it requests the
		// Sessions, History and Config APIs plus write access to body data.
		client = new GoogleApiClient.Builder(context).addApi(Fitness.SESSIONS_API)
				.addApi(Fitness.HISTORY_API)
				.addApi(Fitness.CONFIG_API)
				.addScope(
						new Scope(
								"https://www.googleapis.com/auth/fitness.body.write"))
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this).build();
	}

	public void connect(int requestCode) {
		// Clears resolving so a fresh connection attempt may start a new resolution.
		resolving = false;
		this.requestCode = requestCode;
		client.connect();
	}

	@TargetApi(5)
	public void disconnect() {
		if (isConnected()) {
			Fitness.ConfigApi.disableFit(getClient());
			client.disconnect();
		}
	}

	public boolean isConnected() {
		return client.isConnected();
	}

	public GoogleApiClient getClient() {
		return client;
	}

	/**
	 * Returns false after showing either a recoverable-error dialog or a toast, so callers only
	 * need to report the failure.
	 */
	private boolean checkPlayServices() {
		int code = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
		if (code != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(code)) {
				showErrorDialog(code);
			} else {
				Toast.makeText(context, "This device is not supported.",
						Toast.LENGTH_LONG).show();
			}
			return false;
		}

		return true;
	}

	/**
	 * The dialog needs an Activity; with any other Context nothing is shown, and failures while
	 * creating or showing it are swallowed.
	 */
	public void showErrorDialog(int code) {
		// Show the localized error dialog
		if (context instanceof Activity) {
			try {
				GooglePlayServicesUtil.getErrorDialog(code,
						(Activity) context, requestCode).show();
			} catch (Throwable e) {
			}
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// Logs only the numeric error code.
		Log.e(TAG, result.getErrorCode() + "");
		// With no resolution the error code goes to the callback through onFitConnectFailed. With a
		// resolution, only the first failure starts one.
		if (!result.hasResolution()) {
			// Show the localized error dialog
			showErrorDialog(result.getErrorCode());

			if (callback != null) {
				callback.onFitConnectFailed(result.getErrorCode());
			}
		} else if (!resolving) {
			// The failure has a resolution. Resolve it.
			try {
				if (context instanceof Activity) {
					// Set before starting the resolution so a failure arriving while the
					// resolution screen is up falls through without acting.
					resolving = true;
					result.startResolutionForResult((Activity) context,
							requestCode);
				}
			} catch (IntentSender.SendIntentException e) {
				// If the resolution intent can't be sent, a plain reconnect is attempted instead.
				client.connect();
			}
		}
	}

	@Override
	public void onConnected(Bundle bundle) {
		Log.e(TAG, "Connection Succeed!");
		if (callback != null) {
			callback.onFitConnected();
		}
		// After a successful connect, the stored mode resumes the sync that triggered it; with
		// 1000 (from initiateConnect) only onFitConnected fires.
		if (requestCode == 1001) {
			Log.e(TAG, "Begain sync");
			sync(false);
		} else if (requestCode == 1002) {
			sync(true);
		}

	}

	@Override
	public void onConnectionSuspended(int i) {
		Log.e(TAG, "Connection Failed!");
		if (callback != null) {
			callback.onFitConnectFailed(i);
		}
	}

	public boolean handleActivityResult(int requestCode, int resultCode,
	                                    Intent data) {
		boolean handled = false;
		// Only results for the request code this manager last used are consumed; the return value
		// tells the Activity whether to keep handling the result.
		if (requestCode == this.requestCode) {
			handled = true;
			resolving = false;

			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					Bundle extras = data.getExtras();
					if (extras != null && extras.containsKey("authAccount")) {
						extras.getString("authAccount");
					}
				}

				// Reconnects only when no attempt is in progress, so a connect already started
				// elsewhere isn't doubled.
				if (!client.isConnecting() && !client.isConnected()) {
					client.connect();
				}
			} else {
				// Notify user authorization failed
				if (callback != null) {
					// A cancelled or failed authorization is reported with code 1001.
					callback.onFitConnectFailed(1001);
				}
			}
		}
		return handled;
	}

	public void initiateConnect() {
		// Resets the mode so that the coming onConnected won't start a sync.
		requestCode = 1000;
		if (!checkPlayServices()) {
			Log.e(TAG, "Google drive service is not available.");
			if (callback != null) {
				callback.onFitConnectFailed(1000);
			}
		} else if (!isConnected()) {
			connect(requestCode);
		}
	}

	public void sync(final boolean alwaysSync) {
		// The mode is stored before any connection check, so if a connect is needed, onConnected
		// and the retry handler know which sync to run.
		if (alwaysSync) {
			requestCode = 1002;
		} else {
			requestCode = 1001;
		}

		if (!checkPlayServices()) {
			Log.e(TAG, "Google drive service is not available.");
			if (callback != null) {
				callback.onFitConnectFailed(1000);
			}
		} else if (!isConnected()) {
			connect(requestCode);
		} else {
			// Today's local weight record is captured on the calling thread before the worker
			// starts; both the upload and the comparison use this snapshot.
			final Preferences prefs = Preferences.getInstance(context);
			final WeightRecord record = prefs.getWeightForDate(prefs.getCurrentDate());
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Preferences.getInstance(context);
						// Builds the range from local midnight today to local midnight tomorrow;
						// e.g. a call at 15:20 reads from 00:00 today up to 00:00 the next day.
						Calendar calendar = Calendar.getInstance();
						calendar.set(Calendar.HOUR_OF_DAY, 0);
						calendar.set(Calendar.MINUTE, 0);
						calendar.set(Calendar.SECOND, 0);
						calendar.set(Calendar.MILLISECOND, 0);
						long startTime = calendar.getTimeInMillis();
						calendar.add(Calendar.DATE, 1);
						long endTime = calendar.getTimeInMillis();

						if (alwaysSync) {
							uploadWeight(record);
						} else {
							// Read mode: fetch today's weight points from Fit and compare the
							// newest one with the local value.
							DataReadRequest readRequest = new DataReadRequest.Builder()
									.read(DataType.TYPE_WEIGHT)
									.setTimeRange(startTime, endTime, TimeUnit.MILLISECONDS)
									.build();
							PendingResult<DataReadResult> pendingResult =
									Fitness.HistoryApi.readData(getClient(), readRequest);
							// The callback waits at most one minute for the read result.
							pendingResult.setResultCallback(
									new ResultCallback<DataReadResult>() {
										@Override
										public void onResult(DataReadResult readDataResult) {
											if (readDataResult.getStatus().isSuccess()) {
												retryCount = 0;
												List<DataPoint> list = readDataResult
														.getDataSet(DataType.TYPE_WEIGHT).getDataPoints();
												if (list.size() > 0) {
													// Pick the data point with the latest end time
													DataPoint dp = null;
													// Keeps the point with the largest end time; e.g.
													// points ending 08:00 and 19:00 leave the 19:00 one,
													// and on ties the earlier item in the list wins.
													for (DataPoint dataPoint : list) {
														if (dp == null || dp.getEndTime(TimeUnit.MILLISECONDS)
																< dataPoint.getEndTime(TimeUnit.MILLISECONDS)) {
															dp = dataPoint;
														}
													}

													double finalWeightKG = dp.getValue(Field.FIELD_WEIGHT).
															asFloat();
													TrackerLog.getInstance(context).logToService("Read weight from fit:" + finalWeightKG);
													// Values differing at two decimal places hand the
													// Fit point to updateLocalWeight via message 3;
													// otherwise sync finishes with arg1 0, meaning
													// nothing local changed.
													if (DecimalCompare.compareDoublesScaled(record.getWeight(),
															finalWeightKG, 2) != 0) {
														TrackerLog.getInstance(context).logToService("send update local weight message");
														Message message = Message.obtain();
														message.obj = dp;
														message.what = 3;
														handler.sendMessage(message);
													} else {
														Message message = Message.obtain();
														message.what = 1;
														message.arg1 = 0;
														handler.sendMessage(message);
													}
												} else if (alwaysSync) {
													uploadWeight(record);
												}
											} else if (retryCount < 1) {
												retryCount++;
												handler.sendEmptyMessage(4);
											} else {
												retryCount = 0;
												handler.sendEmptyMessage(2);
											}
										}
									},
									1, TimeUnit.MINUTES);
						}


					} catch (Exception e) {
						// An exception while building or sending the request follows the same
						// one-retry rule as a failed read.
						if (retryCount < 1) {
							retryCount++;
							handler.sendEmptyMessage(4);
						} else {
							retryCount = 0;
							handler.sendEmptyMessage(2);
						}
					}
				}
			}).start();


		}
	}

	private void uploadWeight(final WeightRecord weightRecord) {
		TrackerLog.getInstance(context).
				logToService("Upload weight" +
						NumberFormatter.formatOneDecimal(weightRecord.getWeight() + "")
						+ "KG to google fit");
		// endTime is taken before the calendar is moved back to midnight, so the session spans
		// from today's local midnight up to now, and the point is stamped at now.
		Calendar cal = Calendar.getInstance();
		long endTime = cal.getTimeInMillis();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		long startTime = cal.getTimeInMillis();

		Session session = new Session.Builder()
				.setName("Water Drink Reminder weight")
				.setIdentifier("com.seltavio.drinkwaterpro")
				.setStartTime(startTime, TimeUnit.MILLISECONDS)
				.setEndTime(endTime, TimeUnit.MILLISECONDS)
				.build();

		// A raw weight data source under this app's package, required by DataSet.create before
		// points can be added.
		DataSource weightSource = new DataSource.Builder()
				.setAppPackageName(context)
				.setDataType(DataType.TYPE_WEIGHT)
				.setType(DataSource.TYPE_RAW)
				.build();

		DataSet weightData = DataSet.create(weightSource);
		DataPoint point = weightData.createDataPoint();
		point.setTimestamp(endTime, TimeUnit.MILLISECONDS);
		// The weight is stored in Fit as a float, so the double value is narrowed here.
		point.getValue(Field.FIELD_WEIGHT).setFloat((float) weightRecord.getWeight());

		weightData.add(point);

		SessionInsertRequest request = new SessionInsertRequest.Builder()
				.setSession(session)
				.addDataSet(weightData)
				.build();

		PendingResult<Status> statusResult = Fitness.SessionsApi
				.insertSession(getClient(), request);
		statusResult.setResultCallback(
				new ResultCallback<Status>() {
					@Override
					public void onResult(Status status) {
						// On success the uploaded value is stored as the last weight synced with
						// Fit, which updateLocalWeight later compares against.
						if (status.isSuccess()) {
							retryCount = 0;
							Message message = Message.obtain();
							message.what = 1;
							message.arg1 = 0;
							handler.sendMessage(message);
							Preferences.getInstance(context).setWeightSyncWithFit((float) weightRecord.getWeight());
							Log.e(TAG, "Session insert succeed");
						} else if (retryCount < 1) {
							retryCount++;
							uploadWeight(weightRecord);
						} else {
							retryCount = 0;
							handler.sendEmptyMessage(2);
						}
					}
				},
				1, TimeUnit.MINUTES);
	}

	/**
	 * Asks the user whether to take the Fit weight, showing it in the user's unit; with a unit of
	 * "kg" (any case) the kilogram value is shown, otherwise it is converted to pounds, e.g. 70 kg
	 * would show as roughly 154.3 lbs.
	 */
	private void askSyncFromFit(final DataPoint point) {
		final Preferences prefs = Preferences.getInstance(context);
		prefs.getWeightForDate(prefs
				.getCurrentDate());
		String weightUnit;
		if (prefs.getWeightUnit().equalsIgnoreCase("kg")) {
			weightUnit = context.getString(R.string.kg);
		} else {
			weightUnit = context.getString(R.string.lbs);
		}
		float finalWeightKG = point.getValue(Field.FIELD_WEIGHT).
				asFloat();
		String weightString = NumberFormatter.formatOneDecimal(""
				+ (prefs.getWeightUnit().equalsIgnoreCase("kg") ? finalWeightKG
				: UnitConversions.kgToLb(finalWeightKG))) + weightUnit;
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setIcon(R.drawable.icon_googlefit);
		builder.setTitle(R.string.sync_weight_from_fit);
		builder.setMessage(context.getString(R.string.sync_weight_from_fit_msg, weightString));
		// "Just once" applies the value without changing the stored preferences.
		builder.setPositiveButton(R.string.just_once, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				TrackerLog.getInstance(context).logToService("DrinkSync from fit just once");
				GoogleAnalyticsHelper.sendEvent(context, "GoogleFitSync", "SyncFromFit",
						"JustOnce");
				applyWeightFromFit(point);
			}
		});
		builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				TrackerLog.getInstance(context).logToService("reject DrinkSync from fit");
				GoogleAnalyticsHelper.sendEvent(context, "GoogleFitSync", "SyncFromFit",
						"No");
				// "No" turns off both reading from Fit and automatic acceptance.
				prefs.setSyncFromFit(false);
				prefs.setAlwaysSyncFromFit(false);
			}
		});
		// "Always" stores automatic acceptance first, so later differing values skip this dialog.
		builder.setNeutralButton(R.string.always, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				TrackerLog.getInstance(context).logToService("DrinkSync from fit always");
				GoogleAnalyticsHelper.sendEvent(context, "GoogleFitSync", "SyncFromFit",
						"Always");
				Preferences.getInstance(context).setAlwaysSyncFromFit(true);
				applyWeightFromFit(point);
			}
		});
		// The dialog can't be dismissed without choosing; show() failures, such as an invalid
		// window, are caught and printed.
		builder.setCancelable(false);
		try {
			builder.create().show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void updateLocalWeight(DataPoint point) {
		Log.e(TAG, "update locale weight");
		Preferences prefs = Preferences.getInstance(context);
		// Acts only when reading from Fit is enabled and the Fit value differs at six decimal
		// places from the last value synced with Fit, so a value already applied or uploaded isn't
		// offered again.
		if (prefs.isSyncFromFit()) {
			if (DecimalCompare.compareDoublesScaled(point.getValue(Field.FIELD_WEIGHT).
					asFloat(), prefs.getWeightSyncWithFit(), 6) != 0) {
				if (prefs.isAlwaysSyncFromFit()) {
					applyWeightFromFit(point);
				} else {
					askSyncFromFit(point);
				}
			}
		}
	}

	private void applyWeightFromFit(DataPoint point) {
		double weightKG = point.getValue(Field.FIELD_WEIGHT).
				asFloat();
		TrackerLog.getInstance(context).logToService("Read weight from fit:" + weightKG);
		// A Fit value equal to 65.0 at two decimals also sends a warning event to the secondary
		// analytics tracker.
		if (DecimalCompare.compareDoublesScaled(65.0, weightKG, 2) == 0) {
			GoogleAnalyticsHelper.sendEventToSecondary(context, "Warn", "DefaultWeight", "GoogleFit");
		}
		Preferences prefs = Preferences.getInstance(context);
		WeightRecord weightRecord = prefs.getWeightForDate(prefs
				.getCurrentDate());
		// The old weight is kept to check whether the next day's record was only a copy of it.
		double lastWeightValue = weightRecord.getWeight();
		float finalWeightKG = point.getValue(Field.FIELD_WEIGHT).
				asFloat();
		weightRecord.setWeight(finalWeightKG);
		// The water target derived from weight is recomputed before saving, so the stored record
		// matches the new weight.
		weightRecord.getTarget().setWeightCapacity(
				UnitConversions.weightToCapacity(weightRecord.getWeight()));
		ReminderHelper.computeCapacity(weightRecord, context);
		WaterDBManager.getInstance().saveWeight(context, weightRecord);
		// Recorded as the last weight synced with Fit so updateLocalWeight won't offer the same
		// value again.
		prefs.setWeightSyncWithFit(finalWeightKG);
		String nextDate = DateFormatUtil.getNextDate(context, prefs.getCurrentDate());
		List<WeightRecord> weightRecords = WaterDBManager.getInstance().getWeightsAfter(context, prefs.getCurrentDate());
		// If the only later record belongs to the next day and still holds the old weight, it gets
		// the new weight too; e.g. today 70 and tomorrow 70 with Fit 72 leave both at 72. The
		// shared record object is saved under the next date and then given today's date back.
		if (weightRecords != null && weightRecords.size() == 1) {
			WeightRecord nextWeightRecord = weightRecords.get(0);
			if (nextWeightRecord.getDate().equals(nextDate)) {
				if (DecimalCompare.compareDoublesScaled(nextWeightRecord.getWeight(),
						lastWeightValue, 2) == 0) {
					weightRecord.setDate(nextDate);
					WaterDBManager.getInstance().saveWeight(context,
							weightRecord);
					weightRecord.setDate(prefs.getCurrentDate());
				}
			}
		}
		WeightRecord adjustWater = prefs.getAdjustmentWater();
		// Only when the stored adjustment entry is for today is the day's weight saved again and a
		// local broadcast sent, marking the update as coming from Google Fit.
		if (adjustWater != null
				&& prefs.getCurrentDate().equals(
				adjustWater.getDate())) {
			prefs.saveWeightForDate(prefs
					.getCurrentDate());
			Intent intent = new Intent(Actions.syncWeightAction);
			intent.putExtra(Actions.extraPartner,
					Actions.FitnessPackages.googleFitPackage);
			intent.putExtra(Actions.extraUpdateLocal, true);
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		}

		// An explicit broadcast to SystemBootReceiver follows every applied weight.
		Intent intent = new Intent(context,
				SystemBootReceiver.class);
		context.sendBroadcast(intent);
		Message message = Message.obtain();
		message.what = 1;
		// arg1 1 tells onSyncFinished that the local weight changed.
		message.arg1 = 1;
		handler.sendMessage(message);
		TrackerLog.getInstance(context).logToService("update local weight to weight from fit:" + weightRecord.getWeight() + "KG");
	}

	/**
	 * Static with a weak reference, so queued messages don't keep a discarded manager alive;
	 * messages arriving after it is collected are dropped.
	 */
	private static class ManagerHandler extends Handler {

		private WeakReference<GoogleFitManager> managerRef;

		public ManagerHandler(GoogleFitManager googleFitManager) {
			managerRef = new WeakReference<GoogleFitManager>(googleFitManager);
		}

		@Override
		public void handleMessage(Message msg) {
			GoogleFitManager helper = managerRef.get();
			if (helper != null) {
				// Message codes: 1 finished (arg1 1 if local weight changed), 2 failed, 3 apply a
				// Fit DataPoint, 4 retry the sync in the stored mode.
				switch (msg.what) {
					case 1:
						if (helper.callback != null) {
							helper.callback.onSyncFinished(msg.arg1 == 1);
						}
						break;
					case 2:
						// Notify user sync failed
						if (helper.callback != null) {
							helper.callback.onSyncFailed(1002);
						}
						break;
					case 4:
						// Retry the last sync request
						if (helper.requestCode == 1001) {
							helper.sync(false);
						} else if (helper.requestCode == 1002) {
							helper.sync(true);
						}
						break;
					case 3:
						helper.updateLocalWeight((DataPoint) msg.obj);
						break;
				}
			}
		}

	}
}
