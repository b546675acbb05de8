/*
 * Decides whether to offer an update dialog, using a JSON config from RecommendConfig and two
 * preference values. ULC tracks postponing: Later or cancel sets it to 1, each countLaterChoice
 * call raises it by one up to 6, and checkForUpdate acts only at 0 or 6. VCOL holds the version
 * the user last chose to update to, and it defaults to the installed version code. An offer is
 * shown only when the config's update_ver is newer than VCOL.
 */
package com.seltavio.drinkwaterpro.update;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;

import com.seltavio.common.AppUtils;
import com.seltavio.analytics.GoogleAnalyticsHelper;
import com.seltavio.drinkwaterpro.R;
import com.seltavio.drinkwaterpro.recommend.RecommendConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateManager {	
	/**
	 * Check for update. 
	 * @param context
	 * @return while there is an update dialog, return true; return false.
	 */
	public boolean checkForUpdate(final Context context) {
		boolean result = false;
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		int value = prefs.getInt("ULC", 0);				
		// ULC
		//	0 : never postponed
		//	1 ~ 5 : "Later" was chosen, counted up on each call of countLaterChoice
		//  6 : ask again
		if(value == 0 || value == 6) {
			// Example: after Later sets ULC to 1, five countLaterChoice calls bring it to 6, and
			// the next check reads the config again. Values 1 to 5 skip it entirely.
			String s = RecommendConfig.getUpdateConfig(context);
			if(s != null && !s.equals("")) {
				try {
					JSONObject json = new JSONObject(s); 
					// No offer is made when the package named in the config is already installed,
					// and only types 1 and 3 count as update offers.
					if(!AppUtils.isPackageInstalled(context, json.getString("package"))) {
						int type = json.getInt("type");
						if(type == 1 || type == 3) {
							// Example: installed version 120, no VCOL stored and update_ver 125
							// shows the dialog. Tapping Update then stores 125 in VCOL, so the
							// same config is not offered again.
							int updateVer = json.getInt("update_ver");												
							// Check to see if update required.
							if(updateVer > prefs.getInt("VCOL", AppUtils.getVersionCode(context))) {	
								showUpdateDialog(context, json.getString("url_market"), json.getString("info"), updateVer);
								result = true;
							}
						} 
					}
				}catch (JSONException e) {
					// Malformed JSON or a missing key is reported to analytics, and the method
					// returns false.
					GoogleAnalyticsHelper.sendException(context, "UpdateManager--1", e, false);
					e.printStackTrace();
				} catch (Exception e) {
					GoogleAnalyticsHelper.sendException(context, "UpdateManager--2", e, false);
					e.printStackTrace();
				}
			}
						
		}
		
		return result;
	}	 
	
	private void showUpdateDialog(Context context, final String marketUrl, String msg, final int updateVersion) {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);	
		final Context parentContext = context;
		
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setTitle(R.string.tip);
		dialog.setMessage(msg);		
		dialog.setPositiveButton(R.string.update, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				SharedPreferences.Editor editor = pref.edit();
				// Update stores the offered version in VCOL and resets ULC to 0 before opening the
				// market link.
				editor.putInt("VCOL", updateVersion);
				editor.putInt("ULC", 0);
				editor.commit();							
				AppUtils.openMarket(parentContext, marketUrl);				
			}});
		dialog.setNegativeButton(R.string.later, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {				
				SharedPreferences.Editor editor = pref.edit();
				// Later starts the postpone count at 1, so countLaterChoice must raise it to 6
				// before another offer.
				editor.putInt("ULC", 1);								
				editor.commit();
				dialog.dismiss();
			}});	
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
			@Override
			public void onCancel(DialogInterface arg0) {				
				SharedPreferences.Editor editor = pref.edit();
				// Dismissing with back or an outside touch counts the same as Later.
				editor.putInt("ULC", 1);								
				editor.commit();
			}});
		dialog.create();
		dialog.show();	
	}
	
	/**
	 * Count how many times user chooses "Later"
	 * @param context
	 */
	public void countLaterChoice(Context context) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		int laterCount = prefs.getInt("ULC", 0);
		// Only counts from 1 to 5 advance, so 0 and 6 stay put; a count of 5 becomes 6.
		if(laterCount > 0 && laterCount < 6) {
			laterCount++;
			prefs.edit().putInt("ULC", laterCount).commit();
		}
	}
}
