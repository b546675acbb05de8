package com.seltavio.drinkwaterpro.fit;

/**
 * Google Fit connection and sync results; the int arguments carry an error code.
 */
public interface ScheduleChangeListener {
	void onFitConnected();
	void onFitConnectFailed(int errorCode);
	void onSyncFinished(boolean weightChanged);
	void onSyncFailed(int errorCode);
}
