/*
 * Stores and derives the app's settings and daily state in three SharedPreferences files: a
 * private store named by prefsName for most values, the default store for settings-screen values
 * such as reminder mode, clock format and schedules, and a store named after the package for the
 * access count. Most getters read a key with a fallback, but several date and notification getters
 * write a seed value on their first read, so calling a getter can change stored state. Weight and
 * target data flow from WaterDBManager records through getWeightForDate and saveWeightForDate into
 * the stored weight, the user water yield and the adjustment record. Schedules, cup order and the
 * reminder map are kept as Base64 text wrapping JSON. The restore methods copy chosen keys back
 * from a map of saved values.
 */
package com.seltavio.drinkwaterpro.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.seltavio.common.AppUtils;
import com.seltavio.common.Base64Helper;
import com.seltavio.common.TrackerLog;
import com.seltavio.analytics.GoogleAnalyticsHelper;
import com.seltavio.drinkwaterpro.R;
import com.seltavio.drinkwaterpro.db.WaterDBManager;
import com.seltavio.drinkwaterpro.model.AlarmSchedule;
import com.seltavio.drinkwaterpro.model.AlarmSchedule2;
import com.seltavio.drinkwaterpro.model.GoogleAccount;
import com.seltavio.drinkwaterpro.model.RangeSchedule;
import com.seltavio.drinkwaterpro.model.ReminderSchedules;
import com.seltavio.drinkwaterpro.model.Schedule;
import com.seltavio.drinkwaterpro.model.ScheduleManager;
import com.seltavio.drinkwaterpro.model.WeightRecord;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared through getInstance, though the public constructor can also build separate instances;
 * every instance opens the same named stores, so values set through one are seen by the others.
 */
public class Preferences {

	/**
	 * Eight drawable ids indexed 0 to 7; addCupImages and changeCupImages below hold the same
	 * count in the same numbered order, so one index picks matching entries from all three arrays.
	 */
	public int[] cupImages= new int[] {R.drawable.cup1, 
			R.drawable.cup2,
			R.drawable.cup3,
			R.drawable.cup4,
			R.drawable.cup5,
			R.drawable.cup6,
			R.drawable.cup7,
			R.drawable.cup8};
	
	int[] addCupImages = new int[]{R.drawable.btn_addcup_1, 
			R.drawable.btn_addcup_2,
			R.drawable.btn_addcup_3,
			R.drawable.btn_addcup_4,
			R.drawable. btn_addcup_5,
			R.drawable.btn_addcup_6,
			R.drawable.btn_addcup_7,
			R.drawable.btn_addcup_8};
	
	int[] changeCupImages = new int[]{R.drawable.btn_changecup01,
			R.drawable.btn_changecup02,
			R.drawable.btn_changecup03,
			R.drawable.btn_changecup04,
			R.drawable. btn_changecup05,
			R.drawable.btn_changecup06,
			R.drawable.btn_changecup07,
			R.drawable.btn_changecup08};
	/**
	 * Context given at construction; for the shared instance this is the one passed to the first
	 * getInstance call, and it is also handed to WaterDBManager, TrackerLog and the analytics
	 * calls.
	 */
	private Context context;
	/**
	 * Private store named by prefsName; most key fields and the generic getString, setString,
	 * setBoolean, setInt, setLong and getInt2 helpers act on it.
	 */
	private SharedPreferences prefs;
	/**
	 * Default store, used for settings-screen values including the date format, sound and
	 * vibration switches, reminder modes, the Fit sync flags and both schedule lists.
	 */
	private SharedPreferences defaultPrefs;
	/**
	 * Created on the first getInstance call and kept for the rest of the process.
	 */
	private static Preferences sInstance;
	
	/**
	 * Name of the private store file; changing it would leave every previously saved value behind
	 * in the old file.
	 */
	private static String prefsName = "finalConstant";
	/**
	 * Key names exactly as written to storage; renaming any string makes existing saved values
	 * unreachable, and restoreSettings copies a saved map back under these same names.
	 */
	private String keyScreenSize = "screensize";
	private String keyScreenDensity = "screendensity";
	private String keyNotificationSoundUrl = "NotificationSoundUrl";
	private String keyDiyNotificationSound = "DIYNotificationSound";
	private String keyCupSequence = "cupsequence";
	private String keyFirstBoot = "firstBoot";
	private String keyShowDefaultTab = "ShowDefaultTab";
	private String keyCupNumber = "cupnumber";
	private String keyTodayFinish = "todayfinish";
	private String keyWidgetProgress = "widgetProgress";//widget display the amount of water you have drunk up to now;
	private String keyCupCount = "cupCount";
	private String keyDate = "date";
	private String keyTime = "time";
	private String keyDefaultWaterYield = "defaultWaterYield";
	private String keyUserWaterYield = "userwateryield";
	private String keyUserInputWaterInfo = "userInputWaterInfo";
	private String keyInputWeight = "inputWeight";
	private String keyShowInputValue = "ShowInputValue";
	private String keyUserWaterInfo = "userWaterInfo";
	private String keyUserWaterUnit = "userWaterUnit";
	private String keyUserLastWaterInfo = "userlastWaterInfo";
	private String keyDefaultWeight = "defaultweight";
	private String keyWeight = "weight";
	private String keyWeightUnit = "weightunit";
	private String keyCurCupDraw = "curcupdraw";
	private String keyCupId = "cupid";
	private String keyListPreferenceDateFormat = "ListPreferenceDateFormat";
	private String keyStartOnBoot = "startonbootkey";
	private String keyAppSoundEnable = "appSoundEnableKey";
	private String keyVibrationEnable = "vibrationEnableKey"; 
	private String keyNotifyDate = "NotifyDate";
	private String keyNotifyTime = "NotifyTime";
	/**
	 * switchedDate is set by saveWeightForDate and compared with CurrentDate in setTodayFinish to
	 * decide whether the widget value follows the finished amount.
	 */
	private String keySwitchedDate = "switchedDate"; 
	private String keyCurrentDate = "CurrentDate"; 
	
	/**
	 * Returns the same object after the first call; the context argument of every later call is
	 * ignored.
	 */
	public static Preferences getInstance(Context context){
		if (sInstance == null)
			sInstance = new Preferences(context);
		return sInstance;
	}
	
	/**
	 * Opens the private store and the default store once; the package-named store used for the
	 * access count is looked up on each access instead.
	 */
	public Preferences(Context context) {
		this.context = context;
		prefs = this.context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	/**
	 * Fallback weight in kilograms, used when no weight is stored and to repair a stored default
	 * weight below 1.
	 */
	private float defaultWeight = 65.0F;
	/**
	 * Fallback daily water target; values pass through string form, so this becomes the text
	 * "2145.0" before NumberFormatter formats it.
	 */
	private float defaultCapacity = 2145.0F;
	
	/**
	 * Builds a fresh list on each call, so callers may change it freely; the codes are upper-case
	 * to match the upper-cased locale country in updateDefaultUnits.
	 */
	public List<String> getCountryCodes(){
		List<String> countryCodesLbs = new ArrayList<String>();
		countryCodesLbs.add("GB");
		countryCodesLbs.add("CA");
		countryCodesLbs.add("AU");
		countryCodesLbs.add("NZ");
		countryCodesLbs.add("IE");
		countryCodesLbs.add("IN");
		countryCodesLbs.add("MY");
		countryCodesLbs.add("LK");
		countryCodesLbs.add("HK");
		countryCodesLbs.add("US");
		
		return countryCodesLbs;
	}
	
	/**
	 * Overwrites both unit settings from the device locale alone, ignoring any unit already
	 * chosen: a US locale gives LBS and OZ, while a German locale, or a locale with no country
	 * whose empty string fails the lookup, gives KG and ML.
	 */
	public void updateDefaultUnits(){
		List<String> countryCodesLbs = getCountryCodes();
		// Locale.ENGLISH keeps the upper-casing free of locale-specific case rules, so a code such
		// as "in" still becomes "IN" on any device.
		String country = Locale.getDefault().getCountry().toUpperCase(Locale.ENGLISH);
		if (countryCodesLbs.contains(country)){
			setWeightUnit("LBS");
			setUserWaterUnit("OZ");
		}
		else{
			setWeightUnit("KG");
			setUserWaterUnit("ML");
		}
	}
	
	/**
	 * Defaults to a sound bundled in the app's raw resources; getNotificationSoundUri puts this
	 * default back when the stored URL cannot be resolved.
	 */
	public String getNotificationSoundUrl(){
		return prefs.getString(keyNotificationSoundUrl, "android.resource://com.seltavio.drinkwaterpro/raw/message2");
	}
	
	public void setNotificationSoundUrl(String value) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(keyNotificationSoundUrl, value);
		editor.apply();
	}
	
	public void setDiyNotificationSound(boolean value) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(keyDiyNotificationSound, value);
		editor.apply();
	}
	
	public void setCupSequence(String strCupSequence) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(keyCupSequence, strCupSequence);
		editor.apply();
	}
	
	/**
	 * True until setFirstBoot(false) is stored; while true, setDefaultWaterYield and
	 * setDefaultWeight also record the first-use capacity and weight, and the weight lookups skip
	 * their analytics warning.
	 */
	public boolean isFirstBoot(){
		return prefs.getBoolean(keyFirstBoot, true);
	}

	public void setFirstBoot(boolean firstBoot){
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(keyFirstBoot, firstBoot);
		editor.apply();
	}
	
	public boolean isShowDefaultTab(){
		return prefs.getBoolean(keyShowDefaultTab, false);
	}
	
	public void setShowDefaultTab(boolean isShow){
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(keyShowDefaultTab, isShow);
		editor.apply();
	}
	
    public boolean isShowCupChooser() {
        return defaultPrefs.getBoolean("ShowCupChooser", true);
    }
	
	public void setCupNumber(int cupId){
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(keyCupNumber, cupId);
		editor.apply();
	}
	
	public String getTodayFinish(){
		return prefs.getString(keyTodayFinish, "0");
	}
	
	/**
	 * Stores the finished amount and, only when the stored current date equals the switched date,
	 * copies it to the widget value too, so editing another day leaves the widget value alone.
	 */
	public void setTodayFinish(String value) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(keyTodayFinish, value);
		// Both getters may seed their date with today on first use, each through its own apply,
		// before this editor applies.
		if (getCurrentDate().equals(getSwitchedDate())){
			editor.putString(keyWidgetProgress, value);
		}
		editor.apply();
	}
	
	public void setWidgetProgress(String value){
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(keyWidgetProgress, value);
		editor.apply();
	}
	
	public int getCupCount(){
		return prefs.getInt(keyCupCount, 0);
	}
	
	public void setCupCount(int value) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(keyCupCount, value);
		editor.apply();
	}
	
	public void setDate(String strDate) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(keyDate, strDate);
		editor.apply();
	}

	public void setTime(String strTime) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(keyTime, strTime);
		editor.apply();
	}
	
	/**
	 * Read as text and formatted by NumberFormatter.formatInteger; with nothing stored the input
	 * is "2145.0".
	 */
	public String getDefaultWaterYield(){
		return NumberFormatter.formatInteger(prefs.getString(keyDefaultWaterYield,  ""+ defaultCapacity));
	}
	
	/**
	 * The double is saved in its Java text form, so 2000 becomes "2000.0".
	 */
	public void setDefaultWaterYield(double defaultWaterYield) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(keyDefaultWaterYield, defaultWaterYield + "");
		editor.apply();
		
		// During first boot the same value is also kept as UserFirstCapacity.
		if (isFirstBoot()){
			setUserFirstCapacity(defaultWaterYield);		
		}
	}

	/**
	 * With no user yield stored, falls back to the already formatted default yield, which is then
	 * formatted a second time.
	 */
	public String getUserWaterYield(){		
		return NumberFormatter.formatInteger(prefs.getString(keyUserWaterYield, getDefaultWaterYield()));
	}
	
	public void setUserWaterYield(double aWaterYield) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(keyUserWaterYield, aWaterYield+"");
		editor.apply();
	}
	
	/**
	 * Reads the raw stored yield, treats it as millilitres, converts it to ounces and keeps one
	 * decimal; Double.valueOf throws NumberFormatException if the stored text is not a number.
	 */
	public String getUserWaterYieldText(){
		Double yield = UnitConversions.mlToOunces(Double.valueOf(prefs.getString(keyUserWaterYield, getDefaultWaterYield())));
		return NumberFormatter.formatOneDecimal(yield + "");
	}

	public String getUserInputWaterInfo() {
		return NumberFormatter.formatInteger(prefs.getString(keyUserInputWaterInfo, "0"));
	}
	public void setUserInputWaterInfo(String value) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(keyUserInputWaterInfo, value);
		editor.apply();
	}
	
	/**
	 * Falls back to getWeight2, which itself falls back to the default weight, so an unset input
	 * weight shows the current weight.
	 */
	public String getInputWeight() {
		return prefs.getString(keyInputWeight, getWeight2());
	}
	
	public void setInputWeight(String value) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(keyInputWeight, value);
		editor.apply();
	}
	
	public String getInputWeightDate() {
		return getString("InputWeightDate", getCurrentDate());
	}
	
	public void setInputWeightDate(String value){
		setString("InputWeightDate", value);
	}
	
	public boolean isShowInputValue(){
		return prefs.getBoolean(keyShowInputValue, false);
	}
	
	public void setShowInputValue(boolean value){
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(keyShowInputValue, value);
		editor.apply();
	}
	
	public String getUserWaterInfo() {
		return NumberFormatter.formatInteger(prefs.getString(keyUserWaterInfo, "0"));
	}
	
	public void setUserWaterInfo(String aWaterInfo) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(keyUserWaterInfo, aWaterInfo);
		editor.apply();
	}
	
	/**
	 * Parses the formatted water info; a NaN or infinite result, or any exception while parsing,
	 * yields 0, so callers get a finite number.
	 */
	public double getUserWaterAmount(){
	    try{
	        double r = Double.valueOf(getUserWaterInfo());
	        if (Double.isInfinite(r) || Double.isNaN(r))
	            r = 0;
	        return r;
	    }
	    catch(java.lang.Exception ex){
	        return 0;
	    }
	}
	
	public String getUserWaterUnit() {
		return prefs.getString(keyUserWaterUnit, "ML");
	}
	
	public void setUserWaterUnit(String aWaterUnit) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(keyUserWaterUnit, aWaterUnit);
		editor.apply();
	}
	
	public String getUserLastWaterInfo() {
		return NumberFormatter.formatInteger(prefs.getString(keyUserLastWaterInfo, "0"));
	}
	
	public void setUserLastWaterInfo(String aLastWaterInfo) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(keyUserLastWaterInfo, aLastWaterInfo);
		editor.apply();
	}
	
	/**
	 * Repairs the stored default before reading it: a value below 1, such as "0" or "0.5", is
	 * replaced by "65.0" through setDefaultWeight, which during first boot also overwrites
	 * UserFirstWeight. The re-read then sees the new text because apply updates the in-memory
	 * store at once. A non-numeric stored value makes Double.valueOf throw NumberFormatException.
	 */
	public String getDefaultWeight(){
		if (Double.valueOf(prefs.getString(keyDefaultWeight, defaultWeight + "")) < 1){
			setDefaultWeight(defaultWeight+"");
		}
		return NumberFormatter.formatOneDecimal(prefs.getString(keyDefaultWeight, defaultWeight+""));
	}
	
	/**
	 * The text is stored before it is parsed, so during first boot a non-numeric argument is saved
	 * and then throws NumberFormatException.
	 */
	public void setDefaultWeight(String defaultweight) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(keyDefaultWeight, defaultweight);
		editor.apply();
		if (isFirstBoot())
		{
			setUserFirstWeight(Double.valueOf(defaultweight));
			
		}
	}
	
	/**
	 * Returns the stored weight to one decimal, as saveWeightForDate writes it (converted to
	 * pounds when the weight unit is LBS), else the default weight in kilograms.
	 */
	public String getWeight2() {
		return NumberFormatter.formatOneDecimal(prefs.getString(keyWeight, getDefaultWeight()));
	}
	
	public void setWeight(String aWeight) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(keyWeight, aWeight);
		editor.apply();
	}
	
	public String getWeightUnit() {
		return prefs.getString(keyWeightUnit, "KG");
	}
	
	public void setWeightUnit(String aWeightUnit) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(keyWeightUnit, aWeightUnit);
		editor.apply();
	}
	
	public String getCupId() {
		return prefs.getString(keyCupId, "8");
	}

	public void setCupId(String cup) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(keyCupId, cup);
		editor.apply();
	}
	
	/**
	 * Stored as text, so 70.5 becomes "70.5"; restoreSettings reads it back with a String cast, so
	 * the stored type must stay String.
	 */
	public void setUserFirstWeight(double value) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("UserFirstWeight", "" + value);
		editor.apply();
	}
	
	public void setUserFirstCapacity(double value){
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("UserFirstCapacity", "" + value);
		editor.apply();
	}
	
	public String getListPreferenceDateFormat(){
		String def = "9";
		return defaultPrefs.getString(keyListPreferenceDateFormat, def);
	}
	
	public boolean isAppSoundEnabled(){
		return defaultPrefs.getBoolean(keyAppSoundEnable, true);
	}
	
	/**
	 * Uses today's mode, which falls back to the general reminder mode when no mode for today is
	 * stored; any non-zero mode counts as on.
	 */
	public boolean isReminderOn(){
		return getTodayReminderMode() != 0;
	}
	
	public boolean isNotificationSoundEnabled(){
		return defaultPrefs.getBoolean("notificationSoundEnableKey", true);
	}

	
	public boolean isVibrationEnabled(){
		return defaultPrefs.getBoolean(keyVibrationEnable, true);
	}

	public boolean isLedEnabled(){
	    return defaultPrefs.getBoolean("LedEnable", false);
    }
	
	/**
	 * An absent or empty date is seeded and persisted as "1970-01-01" on first read, so this
	 * method never returns an empty string.
	 */
	public String getNotifyDate(){
		if (prefs.getString(keyNotifyDate, "").equals(""))
			setNotifyDate("1970-01-01");
		return prefs.getString(keyNotifyDate, "");
	}
	
	public void setNotifyDate(String date) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(keyNotifyDate, date);
		editor.apply();
	}
	
	/**
	 * Seeds an absent or empty time with the current time, so the stored value reflects when this
	 * getter was first called.
	 */
	public String getNotifyTime(){
		if (prefs.getString(keyNotifyTime, "").equals(""))
			setNotifyTime(DateFormatUtil.getCurrentTimeString());
		return prefs.getString(keyNotifyTime, "");
	}
	
	public void setNotifyTime(String time) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(keyNotifyTime, time);
		editor.apply();
	}
	
	/**
	 * Seeds with today's date on first read; saveWeightForDate later overwrites it with the date
	 * passed to it.
	 */
	public String getSwitchedDate(){
		if (prefs.getString(keySwitchedDate, "").equals("")){
			setSwitchedDate(DateFormatUtil.getTodayString());}
		return prefs.getString(keySwitchedDate, "");
	}
	
	public void setSwitchedDate(String date) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(keySwitchedDate, date);
		editor.apply();
	}
	
	public String getCurrentDate(){
		if (prefs.getString(keyCurrentDate, "").equals("")){
			setCurrentDate(DateFormatUtil.getTodayString());}
		return prefs.getString(keyCurrentDate, "");
	}
	
	public void setCurrentDate(String date) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(keyCurrentDate, date);
		editor.apply();
	}
	
	/**
	 * Looks up the record for a date in three steps: the record stored for that date, else the
	 * closest stored record re-labelled for the date with its capacity recomputed by
	 * ReminderHelper, else a default record built from the default weight. Unlike
	 * saveWeightForDate it calls neither insertWeight nor setWeight nor setAdjustmentWater.
	 */
	public WeightRecord getWeightForDate(String date){
	    WeightRecord record = null;
        List<WeightRecord> weightRecords = WaterDBManager.getInstance().getWeightsByDate(context, date);
        // Only the first returned record is used; a null or empty list and a weight below 0.0001
        // are treated alike, so zero-weight rows fall through to the next step.
        if (weightRecords == null || weightRecords.size() <=0 || weightRecords.get(0).getWeight() < 0.0001)
        {
            weightRecords = WaterDBManager.getInstance().getClosestWeight(context, date);
            if (weightRecords == null || weightRecords.size() <=0 || weightRecords.get(0).getWeight() < 0.0001){
            	// The warning is sent only once first boot is over; during setup a missing weight
            	// takes the same default path without it.
            	if (!isFirstBoot())
					GoogleAnalyticsHelper.sendEventToSecondary(context, "Warn", "DefaultWeight", "Application");
                // The default record has the KG unit, the default weight, and a capacity of
                // weightToCapacity of that weight.
                WeightRecord weightRecord = new WeightRecord();
                weightRecord.setDate(date);
                weightRecord.setUnit("KG");
                weightRecord.setWeight(Double.valueOf(getDefaultWeight()));
                weightRecord.setCapacity(UnitConversions.weightToCapacity(weightRecord.getWeight()));
                weightRecord.getTarget().setWeightCapacity(UnitConversions.weightToCapacity(weightRecord.getWeight()));
                record = weightRecord;
            }
            else{
                record = weightRecords.get(0);
                // The borrowed record gets id 0 and the requested date, so callers receive it as
                // that date's record rather than the source date's.
                record.setId(0);
                record.setDate(date);                
                ReminderHelper.computeCapacity(record, context);
            }
        }
        else{
            record = weightRecords.get(0); 
        }
        return record;
	}
	
	/**
	 * Makes a date the switched one and ensures it has a stored weight: the switched date is set
	 * first, then the weight is found the same way as in getWeightForDate. In the two fallback
	 * cases the derived record is inserted for the date; an existing record is used as it is. In
	 * every case the display weight and the adjustment record, and with it the user water yield,
	 * are updated.
	 */
	public void saveWeightForDate(String date){        
        WeightConverter weightConverter = new WeightConverter();
		setSwitchedDate(date);
        WeightRecord weightRecord = null;
        List<WeightRecord> weightRecords = WaterDBManager.getInstance().getWeightsByDate(context, date);
        if (weightRecords == null || weightRecords.size() <=0 || weightRecords.get(0).getWeight() < 0.0001)
        {
            weightRecords = WaterDBManager.getInstance().getClosestWeight(context, date);
            if (weightRecords == null || weightRecords.size() <=0 || weightRecords.get(0).getWeight() < 0.0001){
            	if (!isFirstBoot())
					GoogleAnalyticsHelper.sendEventToSecondary(context, "Warn", "DefaultWeight", "Application");
            	TrackerLog.getInstance(context).logToService(date + "use the default weight");
                weightRecord = new WeightRecord();
                weightRecord.setDate(date);
				weightRecord.setUnit("KG");
				weightRecord.setWeight(Double.valueOf(getDefaultWeight()));
				// The record keeps kilograms, but the displayed weight follows the user's unit:
				// with LBS the default is converted from KG text by WeightConverter, otherwise the
				// kilogram text is stored as is.
				if (getWeightUnit().equalsIgnoreCase("LBS"))
					setWeight(weightConverter.convertText("KG", "LBS", getDefaultWeight(),1));
				else
					setWeight(getDefaultWeight());
                weightRecord.setCapacity(UnitConversions.weightToCapacity(weightRecord.getWeight()));
                weightRecord.getTarget().setWeightCapacity(UnitConversions.weightToCapacity(weightRecord.getWeight()));
            }
            else{
                weightRecord = weightRecords.get(0);
                TrackerLog.getInstance(context).logToService(date + "use the weight of " + weightRecord.getDate()+":" + weightRecord.getWeight());
                double weight = weightRecord.getWeight();
                String strValue = String.valueOf(weight);
                // Database weights are treated as kilograms and converted with kgToLb only for the
                // display value when the unit is LBS; the record itself keeps kilograms.
                if ("LBS".equalsIgnoreCase(getWeightUnit()))
					strValue = String.valueOf(UnitConversions.kgToLb(weight));
				setWeight(strValue);
				weightRecord.setId(0);
                weightRecord.setDate(date);                
                ReminderHelper.computeCapacity(weightRecord, context);
                setAdjustmentWater(weightRecord);
            }
            // Reached by both fallback branches, so the adjustment record and user yield are set
            // before the derived record is inserted.
            setAdjustmentWater(weightRecord);
            // Inserting the derived record means a later call for this date takes the direct
            // branch and skips the fallback search.
            WaterDBManager.getInstance().insertWeight(context, weightRecord);
        }
        else{
            // An existing record is neither re-inserted nor recomputed; only the display weight
            // and adjustment record are refreshed from it.
            weightRecord = weightRecords.get(0);
            double weight = weightRecord.getWeight();
            String strValue = String.valueOf(weight);
			if ("LBS".equalsIgnoreCase(getWeightUnit()))
				strValue = String.valueOf(UnitConversions.kgToLb(weight));
			setWeight(strValue);
			setAdjustmentWater(weightRecord);
            TrackerLog.getInstance(context).logToService(date + "use the weight:" + weightRecord.getWeight());
        }
        // The drunk total is refreshed from the database only for the stored current date, so
        // switching to a past date leaves today's water info untouched; with the OZ unit the total
        // goes through ouncesToMl before being stored.
        if (getCurrentDate().equals(date)){
            double amount  = WaterDBManager.getInstance().getDailyTotal(context, date);
            String strValue = String.valueOf(amount);
            if ("OZ".equalsIgnoreCase(getUserWaterUnit()))
            	strValue = String.valueOf(UnitConversions.ouncesToMl(amount));
			setUserWaterInfo(strValue);
        }                

    }
	
	public boolean isDebug(){
		return defaultPrefs.getBoolean("debug", false);
	}
	
	public Map<String,?> getAllSettings(){
		return prefs.getAll();
	}
	
	/**
	 * Copies a fixed list of keys from a saved map into the private store; keys not listed, or
	 * absent from the map, keep their present values. Each value is cast to the type it was saved
	 * with, so a value of another type throws ClassCastException and a null unboxed into a
	 * primitive throws NullPointerException; both happen before apply, so nothing from that call
	 * is written. A null map does nothing.
	 */
	public void restoreSettings(Map<String, ?> settings){
		if (settings != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (settings.containsKey("DataVersion")){
				editor.putInt("DataVersion", (Integer)settings.get("DataVersion"));
			}
			if (settings.containsKey(keyUserWaterUnit))
			{
				String value = (String)settings.get(keyUserWaterUnit);
				editor.putString(keyUserWaterUnit, value);
			}
			if (settings.containsKey(keyWeightUnit))
			{
				String v = (String)settings.get(keyWeightUnit);
				editor.putString(keyWeightUnit, v);
			}
			if (settings.containsKey(keyFirstBoot))
			{
				boolean v = (boolean)settings.get(keyFirstBoot);
				editor.putBoolean(keyFirstBoot, v);
			}
			if (settings.containsKey("UserFirstWeight"))
			{
				String v = (String)settings.get("UserFirstWeight");
				editor.putString("UserFirstWeight", v);
			}
			if (settings.containsKey("UserFirstCapacity"))
			{
				String v = (String)settings.get("UserFirstCapacity");
				editor.putString("UserFirstCapacity", v);
			}
			if (settings.containsKey(keyDefaultWeight))
			{
				String v = (String)settings.get(keyDefaultWeight);
				editor.putString(keyDefaultWeight, v);
			}
			if (settings.containsKey(keyDefaultWaterYield))
			{
				String v = (String)settings.get(keyDefaultWaterYield);
				editor.putString(keyDefaultWaterYield, v);
			}
			if (settings.containsKey(keyWeight))
			{
				String v = (String)settings.get(keyWeight);
				editor.putString(keyWeight, v);
			}
			if (settings.containsKey(keyUserWaterYield))
			{
				String v = (String)settings.get(keyUserWaterYield);
				editor.putString(keyUserWaterYield, v);
			}
			if (settings.containsKey(keyUserWaterInfo))
			{
				String v = (String)settings.get(keyUserWaterInfo);
				editor.putString(keyUserWaterInfo, v);
			}
			if (settings.containsKey(keyCupCount))
			{
				int v = (Integer)settings.get(keyCupCount);
				editor.putInt(keyCupCount, v);
			}
			if (settings.containsKey(keyUserLastWaterInfo))
			{
				String v = (String)settings.get(keyUserLastWaterInfo);
				editor.putString(keyUserLastWaterInfo, v);
			}
			if (settings.containsKey(keyDate))
			{
				String v = (String)settings.get(keyDate);
				editor.putString(keyDate, v);
			}
			if (settings.containsKey(keyTime))
			{
				String v = (String)settings.get(keyTime);
				editor.putString(keyTime, v);
			}
			if (settings.containsKey(keyCupId))
			{
				String v = (String)settings.get(keyCupId);
				editor.putString(keyCupId, v);
			}
			if (settings.containsKey(keyNotifyDate))
			{
				String v = (String)settings.get(keyNotifyDate);
				editor.putString(keyNotifyDate, v);
			}
			if (settings.containsKey(keyNotifyTime))
			{
				String v = (String)settings.get(keyNotifyTime);
				editor.putString(keyNotifyTime, v);
			}
			if (settings.containsKey(keyCupSequence))
			{
				String v = (String)settings.get(keyCupSequence);
				editor.putString(keyCupSequence, v);
			}
			if (settings.containsKey("ShowWaterAnnual"))
			{
				boolean v = (boolean)settings.get("ShowWaterAnnual");
				editor.putBoolean("ShowWaterAnnual", v);
			}
			if (settings.containsKey("ShowWaterWeek"))
			{
				boolean v = (boolean)settings.get("ShowWaterWeek");
				editor.putBoolean("ShowWaterWeek", v);
			}
			if (settings.containsKey("ShowWeightAnnual"))
			{
				boolean v = (boolean)settings.get("ShowWeightAnnual");
				editor.putBoolean("ShowWeightAnnual", v);
			}
			if (settings.containsKey("AddButtonTip"))
			{
				boolean v = (boolean)settings.get("AddButtonTip");
				editor.putBoolean("AddButtonTip", v);
			}
			if (settings.containsKey("AddButtonLongPress"))
			{
				boolean v = (boolean)settings.get("AddButtonLongPress");
				editor.putBoolean("AddButtonLongPress", v);
			}
			if (settings.containsKey("DrawerTip"))
			{
				boolean v = (boolean)settings.get("DrawerTip");
				editor.putBoolean("DrawerTip", v);
			}
			if (settings.containsKey("SmartReminder"))
			{
				boolean v = (boolean)settings.get("SmartReminder");
				editor.putBoolean("SmartReminder", v);
			}
			if (settings.containsKey("SRK"))
			{
				boolean v = (boolean)settings.get("SRK");
				editor.putBoolean("SRK", v);
			}
			if (settings.containsKey("SSK"))
			{
				boolean v = (boolean)settings.get("SSK");
				editor.putBoolean("SSK", v);
			}
			if (settings.containsKey("AskReminderMode"))
			{
				boolean v = (boolean)settings.get("AskReminderMode");
				editor.putBoolean("AskReminderMode", v);
			}
			if (settings.containsKey("AskSyncWithFit"))
			{
				boolean v = (boolean)settings.get("AskSyncWithFit");
				editor.putBoolean("AskSyncWithFit", v);
			}
			// Accepts either a Long or an Integer, widening the latter; any other type, including
			// null, stores 0.
			if (settings.containsKey("AST"))
			{
				Object  o= settings.get("AST");
				long v = 0;
				if (o instanceof Long)
					v = (long)o;
				else if (o instanceof Integer)
					v = (int)o;
				editor.putLong("AST", v);
			}
			if (settings.containsKey("AlarmCount"))
			{
				int v = (Integer)settings.get("AlarmCount");
				editor.putInt("AlarmCount", v);
			}
			if (settings.containsKey("FixedAlarmCount"))
			{
				int v = (Integer)settings.get("FixedAlarmCount");
				editor.putInt("FixedAlarmCount", v);
			}
			if (settings.containsKey("AlarmList"))
			{
				String v = (String)settings.get("AlarmList");
				editor.putString("AlarmList", v);
			}
			if (settings.containsKey("FiredAlarmList"))
			{
				String v = (String)settings.get("FiredAlarmList");
				editor.putString("FiredAlarmList", v);
			}
			if (settings.containsKey("Errors"))
			{
				String v = (String)settings.get("Errors");
				editor.putString("Errors", v);
			}
			if (settings.containsKey("StartVersion"))
			{
				int v = (Integer)settings.get("StartVersion");
				editor.putInt("StartVersion", v);
			}
			if (settings.containsKey("SystemBootTime"))
			{
				Object  o= settings.get("SystemBootTime");
				long v = 0;
				if (o instanceof Long)
					v = (long)o;
				else if (o instanceof Integer)
					v = (int)o;
				editor.putLong("SystemBootTime", v);
			}
			if (settings.containsKey("NewWaterChart2"))
			{
				boolean v = (boolean)settings.get("NewWaterChart2");
				editor.putBoolean("NewWaterChart2", v);
			}
			if (settings.containsKey("ChartMode"))
			{
				boolean v = (boolean)settings.get("ChartMode");
				editor.putBoolean("ChartMode", v);
			}
			if (settings.containsKey("AB_notification_priority"))
			{
				boolean v = (boolean)settings.get("AB_notification_priority");
				editor.putBoolean("AB_notification_priority", v);
			}
			if (settings.containsKey("AB_notification_priority_v2"))
			{
				boolean v = (boolean)settings.get("AB_notification_priority_v2");
				editor.putBoolean("AB_notification_priority_v2", v);
			}
			if (settings.containsKey("CurrentVersion"))
			{
				int v = (Integer)settings.get("CurrentVersion");
				editor.putInt("CurrentVersion", v);
			}
			if (settings.containsKey("OrderedCupIndexes"))
			{
				String v = (String)settings.get("OrderedCupIndexes");
				editor.putString("OrderedCupIndexes", v);
			}
			// Unlike the other keys this one is guarded, so a value that is not a Float, or is
			// null, is skipped without aborting the restore.
			if (settings.containsKey("WeightSyncWithFit"))
			{
				try {
					Float v = (Float) settings.get("WeightSyncWithFit");
					editor.putFloat("WeightSyncWithFit", v);
				}
				catch (Exception ex){}
			}

			if (settings.containsKey("CupAddTip"))
			{
				boolean v = (boolean)settings.get("CupAddTip");
				editor.putBoolean("CupAddTip", v);
			}
			if (settings.containsKey("CupSettingTip"))
			{
				boolean v = (boolean)settings.get("CupSettingTip");
				editor.putBoolean("CupSettingTip", v);
			}
			if (settings.containsKey("WidgetFeatureNew"))
			{
				boolean v = (boolean)settings.get("WidgetFeatureNew");
				editor.putBoolean("WidgetFeatureNew", v);
			}
			// The sound URL is written on every restore: the saved value when the key is present,
			// otherwise the bundled default, so the current sound is replaced either way.
			String soundUrl = "";
			if (settings.containsKey(keyNotificationSoundUrl)){
				soundUrl = (String)settings.get(keyNotificationSoundUrl);
			}
			else{
				soundUrl = "android.resource://com.seltavio.drinkwaterpro/raw/message2";
			}
			editor.putString(keyNotificationSoundUrl, soundUrl);
			// A single apply publishes every restored key to memory together and writes them to
			// disk in the background.
			editor.apply();

		}
	}
	
	public Map<String,?> getAllDefaultSettings(){
		return defaultPrefs.getAll(); 
	}
	
	/**
	 * Restores the default store in two groups. The first group is always written, using the map
	 * value when present and otherwise a fixed default: 24-hour clock, start on boot, sounds,
	 * notifications and vibration on, date format "9", start hour "10", end hour "21", both
	 * minutes 0 and an empty custom sound. The later keys are written only when present. Casts
	 * follow the saved types, so a mismatched or null value throws before apply and nothing is
	 * written.
	 */
	public void restoreDefaultSettings(Map<String, ?> settings){
		if (settings != null){
			SharedPreferences.Editor editor = defaultPrefs.edit();
			boolean clock24key = true;
			if (settings.containsKey("clock24key")){
				clock24key = (boolean)settings.get("clock24key");
			}
			editor.putBoolean("clock24key", clock24key);
			String interval = "9";
			
			if (settings.containsKey(keyListPreferenceDateFormat))
			{
				interval = (String)settings.get(keyListPreferenceDateFormat);
			}
			editor.putString(keyListPreferenceDateFormat, interval);
			boolean startonboot = true;
			if (settings.containsKey("startonbootkey"))
			{
				startonboot  = (boolean)settings.get("startonbootkey");
			}
			editor.putBoolean("startonbootkey", startonboot);
			boolean appSoundEnableKey = true;
			if (settings.containsKey("appSoundEnableKey"))
			{
				appSoundEnableKey  = (boolean)settings.get("appSoundEnableKey");
			}
			editor.putBoolean("appSoundEnableKey", appSoundEnableKey);
			boolean notificationsEnablekey = true;
			if (settings.containsKey("notificationsEnablekey"))
			{
				notificationsEnablekey = (boolean)settings.get("notificationsEnablekey");
			}
			editor.putBoolean("notificationsEnablekey", notificationsEnablekey);
			boolean notificationSoundEnableKey = true;
			if (settings.containsKey("notificationSoundEnableKey"))
			{
				notificationSoundEnableKey = (boolean)settings.get("notificationSoundEnableKey");
			}
			editor.putBoolean("notificationSoundEnableKey", notificationSoundEnableKey);
			boolean vibrationEnableKey = true;
			if (settings.containsKey("vibrationEnableKey"))
			{
				vibrationEnableKey = (boolean)settings.get("vibrationEnableKey");
			}
			editor.putBoolean("vibrationEnableKey", vibrationEnableKey);
			boolean notification_default_sound_EnableKey = true;
			if (settings.containsKey("notification_default_sound_EnableKey"))
			{
				notification_default_sound_EnableKey = (boolean)settings.get("notification_default_sound_EnableKey");
			}
			editor.putBoolean("notification_default_sound_EnableKey", notification_default_sound_EnableKey);
			
			String preferencescreen_customize_sound = "";
			if (settings.containsKey("preferencescreen_customize_sound"))
			{
				preferencescreen_customize_sound = (String)settings.get("preferencescreen_customize_sound");
			}
			editor.putString("preferencescreen_customize_sound", preferencescreen_customize_sound);
			
			
			
			String ListPreferenceStartTime = "10";
			if (settings.containsKey("ListPreferenceStartTime"))
			{
				ListPreferenceStartTime = (String)settings.get("ListPreferenceStartTime");
			}
			editor.putString("ListPreferenceStartTime", ListPreferenceStartTime);
			
			int StartTimeMinute = 0;
			if (settings.containsKey("StartTimeMinute"))
			{
				StartTimeMinute = (Integer)settings.get("StartTimeMinute");
			}
			editor.putInt("StartTimeMinute", StartTimeMinute);

			String ListPreferenceEndTime = "21";
			if (settings.containsKey("ListPreferenceEndTime"))
			{
				ListPreferenceEndTime = (String)settings.get("ListPreferenceEndTime");
			}
			editor.putString("ListPreferenceEndTime", ListPreferenceEndTime);
			
			int EndTimeMinute = 0;
			if (settings.containsKey("EndTimeMinute"))
			{
				EndTimeMinute = (Integer)settings.get("EndTimeMinute");
			}
			editor.putInt("EndTimeMinute", EndTimeMinute);

			// Keys from here on are copied only when present and otherwise keep their current
			// values; the two schedule lists are copied as their stored Base64 text.
			if (settings.containsKey("debug")){
				editor.putBoolean("debug", (boolean)settings.get("debug"));
			}
			if (settings.containsKey("Language")){
				// Casting an Object with (int) casts to Integer and unboxes, so a Long saved under
				// this key would throw ClassCastException.
				editor.putInt("Language", (int)settings.get("Language"));
			}
			if (settings.containsKey("LedEnable")){
			    editor.putBoolean("LedEnable", (boolean) settings.get("LedEnable"));
            }
			if (settings.containsKey("NotificationInterval")){
				editor.putInt("NotificationInterval", (int)settings.get("NotificationInterval"));
			}
			if (settings.containsKey("EnableNap")){
				editor.putBoolean("EnableNap", (boolean)settings.get("EnableNap"));
			}
			if (settings.containsKey("NoonSleepStartHour")){
				editor.putInt("NoonSleepStartHour", (int)settings.get("NoonSleepStartHour"));
			}
			if (settings.containsKey("NoonSleepStartMinute")){
				editor.putInt("NoonSleepStartMinute", (int)settings.get("NoonSleepStartMinute"));
			}
			if (settings.containsKey("NoonSleepEndHour")){
				editor.putInt("NoonSleepEndHour", (int)settings.get("NoonSleepEndHour"));
			}
			if (settings.containsKey("NoonSleepEndMinute")){
				editor.putInt("NoonSleepEndMinute", (int)settings.get("NoonSleepEndMinute"));
			}
			if (settings.containsKey("DietMode")){
				editor.putBoolean("DietMode", (boolean)settings.get("DietMode"));
			}
			if (settings.containsKey("LunchHour")){
				editor.putInt("LunchHour", (int)settings.get("LunchHour"));
			}
			if (settings.containsKey("LunchMinute")){
				editor.putInt("LunchMinute", (int)settings.get("LunchMinute"));
			}
			if (settings.containsKey("DinnerHour")){
				editor.putInt("DinnerHour", (int)settings.get("DinnerHour"));
			}
			if (settings.containsKey("DinnerMinute")){
				editor.putInt("DinnerMinute", (int)settings.get("DinnerMinute"));
			}
            if (settings.containsKey("TimeSchedules")){
                editor.putString("TimeSchedules", (String)settings.get("TimeSchedules"));
            }
            if (settings.containsKey("FixedTimeSchedules")){
                editor.putString("FixedTimeSchedules", (String)settings.get("FixedTimeSchedules"));
            }
			if (settings.containsKey("LazyReminder")){
				editor.putBoolean("LazyReminder", (boolean)settings.get("LazyReminder"));
			}
			editor.apply();
		}
	}
	
	public int getDataVersion(){
		return prefs.getInt("DataVersion", 0);
	}
	
	public void setDataVersion(int value){
		prefs.edit().putInt("DataVersion", value).apply();
	}

    public boolean isClearData(){
        return prefs.getBoolean("ClearData", false);
    }

    public void setClearData(boolean value){
        prefs.edit().putBoolean("ClearData", value).apply();
    }
	
	public void setDropboxLastBackupTime(Context context, long value){
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("dropbox_last_backup_time", value);
		editor.apply();
	}
	
	public long getDropboxLastBackupTime(Context context){
		return prefs.getLong("dropbox_last_backup_time", 0);
	}
	public void setDropboxLastRestoreTime(Context context, long value){
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("dropbox_last_restore_time", value);
		editor.apply();
	}
	public long getDropboxLastRestoreTime(Context context){
		return prefs.getLong("dropbox_last_restore_time", 0);
	}
	public boolean hasDropbox(Context context){
		return prefs.getBoolean("have_dropbox", true);
	}
	
	/**
	 * -1 marks that no language has been chosen.
	 */
	public int getLanguage(){
		return defaultPrefs.getInt("Language", -1);
	}
	
	public void setLanguage(int value){
		defaultPrefs.edit().putInt("Language", value).apply();
	}

	public boolean isTimeMode(){
		return prefs.getBoolean("TimeMode", true);
	}

	/**
	 * Stores the flag and, when it is turned off, rebuilds the schedule list from default-store
	 * values while keeping the current first schedule, the wake and sleep range, set to all seven
	 * days. The cast assumes the first stored schedule is a RangeSchedule; getTimeSchedules may
	 * itself save a fresh default list first when none is stored.
	 */
	public void setTimeMode(boolean value){
		setBoolean("TimeMode", value);
		if (!value){
			ScheduleManager timeSchedules = createDefaultTimeSchedules();
			RangeSchedule schedule = (RangeSchedule) getTimeSchedules().getSchedules().get(0);
			// 0x7F sets the seven lowest bits, one per weekday, so the range applies every day.
			schedule.setWeekdays(0x7F);
			timeSchedules.getSchedules().set(0, schedule);
			setTimeSchedules(timeSchedules);
		}
	}

	public boolean is24HourClock(){
		return defaultPrefs.getBoolean("clock24key", true);
	}

	public void set24HourClock(boolean value){
		defaultPrefs.edit().putBoolean("clock24key", value).apply();
	}
	
	public boolean isTodayReminderModeOne(){
		return getTodayReminderMode() == 1;
	}
	
	public boolean isTodayReminderModeTwo(){
		return getTodayReminderMode() == 2;
	}
	
	public boolean isReminderActive(){
		return getReminderMode() != 0;
	}
	
	/**
	 * Returns the stored mode, or derives one from the older switches when the stored value is the
	 * sentinel -1: notifications off gives 0, on with LazyReminder gives 2, on without it gives 3.
	 * The derived mode is saved, so later calls read it directly; on a fresh install both defaults
	 * lead to 3.
	 */
	public int getReminderMode(){
		int mode = 0;
		int savedMode = defaultPrefs.getInt("ReminderMode", -1);
		if (savedMode != -1)
			mode = savedMode;
		else{
			// no mode saved yet: derive it from the older notification settings
			boolean on  = defaultPrefs.getBoolean("notificationsEnablekey", true);
			boolean lazy = defaultPrefs.getBoolean("LazyReminder", false);
			if (on)
				mode = lazy ? 2 : 3;
			setReminderMode(mode);
		}
		return mode;
	}

	public void setReminderMode(int value){
		defaultPrefs.edit().putInt("ReminderMode", value).apply();
	}
	
	/**
	 * Falls back to the general mode without saving it, so today's mode follows later changes to
	 * the general mode until a mode for today is stored.
	 */
	public int getTodayReminderMode(){
		return defaultPrefs.getInt("TodayReminderMode", getReminderMode());
	}
	
	public void setTodayReminderMode(int value){
		defaultPrefs.edit().putInt("TodayReminderMode", value).apply();
	}
	
	public int getYesterdayReminderMode(){
		//we keep yesterday with "YReminderModer", notice the spell. 
		return defaultPrefs.getInt("YReminderModer", getReminderMode());
	}
	
	public void setYesterdayReminderMode(int value){
		defaultPrefs.edit().putInt("YReminderModer", value).apply();
	}

	/**
	 * The generic helpers below all act on the private store, so keys kept in the default store
	 * cannot be reached through them.
	 */
	public void setString(String key, String value){
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(key, value);
		editor.apply();
	}

	public String getString(String key, String def){
		return prefs.getString(key, def);
	}

	public void setBoolean(String key, boolean value){
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(key, value);
		editor.apply();
	}

	public boolean getBoolean(String key, boolean def){
		return prefs.getBoolean(key, def);
	}

	public void setInt(String key, int value){
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(key, value);
		editor.apply();
	}

	public long getLong(String key, long def){
		return prefs.getLong(key, def);
	}

	public void setLong(String key, long value){
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(key, value);
		editor.apply();
	}

	public int getInt2(String key, int def){
		return prefs.getInt(key, def);
	}

	/**
	 * Base64-decodes the stored text and parses it with JsonConverter; returns null when nothing
	 * is stored or the decoded text is not valid JSON.
	 */
	public WeightRecord getAdjustmentWater(){
		WeightRecord weightRecord = null;
		String value = prefs.getString("AdjustmentWater", "");
		if (!"".equalsIgnoreCase(value)) {
			value = new String(Base64Helper.decode(value, android.util.Base64.DEFAULT));
			try {
				weightRecord = JsonConverter.jsonToWeightRecord(new JSONObject(value));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return weightRecord;
	}

    /**
     * A null record is ignored. Otherwise the user water yield is set to the record's capacity
     * first, then the record is stored as JsonConverter text; a null conversion stores an empty
     * string, which getAdjustmentWater turns back into null.
     */
    public void setAdjustmentWater(WeightRecord weightRecord){
        if (weightRecord != null) {
            setUserWaterYield(weightRecord.getCapacity());
            String jsonValue = JsonConverter.weightRecordToString(weightRecord);
            if (jsonValue == null)
                jsonValue = "";
            setString("AdjustmentWater", jsonValue);
        }
    }

    /**
     * Reads Base64 JSON from the default store; when it is missing, fails to parse or holds no
     * schedules, a default list is built from the older settings keys and saved, so the result is
     * never null and never empty.
     */
    public ScheduleManager getTimeSchedules(){
        ScheduleManager rs = null;
		String value = defaultPrefs.getString("TimeSchedules", "");
		if (!"".equalsIgnoreCase(value)) {
			value = new String(Base64Helper.decode(value, android.util.Base64.DEFAULT));
			try {
				rs = JsonConverter.jsonToScheduleList(new JSONObject(value));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
        if (rs == null || rs.getSchedules().size() == 0) {
            rs = createDefaultTimeSchedules();
            setTimeSchedules(rs);
        }
        return rs;
    }

    /**
     * Order matters: index 0 is the wake and sleep range that setTimeMode replaces and casts to
     * RangeSchedule, and createFixedTimeSchedules only expands schedules of type 1, which only
     * this first entry has.
     */
    private ScheduleManager createDefaultTimeSchedules() {
        ScheduleManager rs;
        rs = new ScheduleManager();
        rs.getSchedules().add(createWakeupSleepSchedule());
        rs.getSchedules().add(createNoonSleepSchedule());
        rs.getSchedules().add(createLunchSchedule());
        rs.getSchedules().add(createDinnerSchedule());
        return rs;
    }

    /**
     * Dinner entry of type 2 for all seven days, enabled only when DietMode is on, at 18:00 unless
     * DinnerHour or DinnerMinute are stored.
     */
    private AlarmSchedule2 createDinnerSchedule() {
        AlarmSchedule2 schedule;
        schedule = new AlarmSchedule2();
        schedule.setType(2);
        schedule.setName("Dinner");
        schedule.setWeekdays(0x7F);
        schedule.setEnable(defaultPrefs.getBoolean("DietMode", false));
        schedule.setHour(defaultPrefs.getInt("DinnerHour", 18));
        schedule.setMinute(defaultPrefs.getInt("DinnerMinute", 0));
        return schedule;
    }

    /**
     * Lunch entry built the same way as dinner, defaulting to 12:00.
     */
    private AlarmSchedule2 createLunchSchedule() {
        AlarmSchedule2 schedule;
        schedule = new AlarmSchedule2();
        schedule.setType(2);
        schedule.setName("Lunch");
        schedule.setWeekdays(0x7F);
        schedule.setEnable(defaultPrefs.getBoolean("DietMode", false));
        schedule.setHour(defaultPrefs.getInt("LunchHour", 12));
        schedule.setMinute(defaultPrefs.getInt("LunchMinute", 0));
        return schedule;
    }

    /**
     * Nap range of type 3 for all days, enabled by EnableNap, defaulting to 13:00 to 14:00.
     */
    private RangeSchedule createNoonSleepSchedule() {
        RangeSchedule schedule;
        schedule = new RangeSchedule();
        schedule.setType(3);
        schedule.setName("NoonSleep");
        schedule.setWeekdays(0x7F);
        schedule.setEnable(defaultPrefs.getBoolean("EnableNap", false));
        schedule.setStartHour(defaultPrefs.getInt("NoonSleepStartHour", 13));
        schedule.setStartMinute(defaultPrefs.getInt("NoonSleepStartMinute", 0));
        schedule.setEndHour(defaultPrefs.getInt("NoonSleepEndHour", 14));
        schedule.setEndMinute(defaultPrefs.getInt("NoonSleepEndMinute", 0));
        return schedule;
    }

    /**
     * The main range of type 1 is always enabled; its hours come from string list preferences,
     * defaulting to 10:00 and 21:00, and Integer.valueOf throws NumberFormatException if a stored
     * hour is not numeric.
     */
    private RangeSchedule createWakeupSleepSchedule() {
        RangeSchedule schedule;
        schedule = new RangeSchedule();
        schedule.setType(1);
        schedule.setName("Wakeup&Sleep");
        schedule.setEnable(true);
        schedule.setWeekdays(0x7F);
        schedule.setStartHour(Integer.valueOf(defaultPrefs.getString("ListPreferenceStartTime", "10")));
        schedule.setStartMinute(defaultPrefs.getInt("StartTimeMinute", 0));
        schedule.setEndHour(Integer.valueOf(defaultPrefs.getString("ListPreferenceEndTime", "21")));
        schedule.setEndMinute(defaultPrefs.getInt("EndTimeMinute", 0));
        return schedule;
    }

    /**
     * Serializes with Gson, Base64-encodes the bytes taken in the platform default charset and
     * saves to the default store; a null manager is ignored, and any Throwable is logged and
     * reported while the previous value stays in place.
     */
    public void setTimeSchedules(ScheduleManager timeSchedules){
        if (timeSchedules != null) {
            try {
                String jsonValue = new Gson().toJson(timeSchedules);
                String encodedValue = Base64Helper.encode(jsonValue.getBytes(), android.util.Base64.DEFAULT);
                if (encodedValue == null)
                    encodedValue = "";
                SharedPreferences.Editor editor = defaultPrefs.edit();
                editor.putString("TimeSchedules", encodedValue);
                editor.apply();
            } catch (Throwable ex) {
                ex.printStackTrace();
				TrackerLog.reportException(context, ex, false);
            }
        }
    }

    /**
     * Decodes a Gson list of AlarmSchedule; when the text is missing, unreadable or holds no
     * entries, the list is rebuilt from the type 1 ranges of getTimeSchedules and saved, so the
     * result is never null.
     */
    public ReminderSchedules getFixedTimeSchedules(){
        ReminderSchedules rs = null;
        String value = defaultPrefs.getString("FixedTimeSchedules", "");
        if (!"".equalsIgnoreCase(value)) {
            value = new String(Base64Helper.decode(value, android.util.Base64.DEFAULT));
            try {
				// The TypeToken keeps the element type, so Gson builds AlarmSchedule objects
				// rather than generic maps.
				List<AlarmSchedule> schedules = new Gson().fromJson(value, new TypeToken<ArrayList<AlarmSchedule>>(){}.getType());
				if (schedules != null && schedules.size() > 0){
					rs = new ReminderSchedules(schedules);
				}
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (rs == null || rs.getSchedules().size() == 0) {
            rs = createFixedTimeSchedules();
            setFixedTimeSchedules(rs);
        }
        return rs;
    }

    public void setFixedTimeSchedules(ReminderSchedules timeSchedules){
        if (timeSchedules != null) {
            try {
                String jsonValue = new Gson().toJson(timeSchedules.getSchedules());
                String encodedValue = Base64Helper.encode(jsonValue.getBytes(), android.util.Base64.DEFAULT);
                if (encodedValue == null)
                    encodedValue = "";
                SharedPreferences.Editor editor = defaultPrefs.edit();
                editor.putString("FixedTimeSchedules", encodedValue);
                editor.apply();
            } catch (Throwable ex) {
                ex.printStackTrace();
				TrackerLog.reportException(context, ex, false);
            }
        }
    }

    /**
     * May itself save a default time schedule list through getTimeSchedules before expanding;
     * schedules of other types add no reminders.
     */
    private ReminderSchedules createFixedTimeSchedules() {
        ScheduleManager timeSchedules = getTimeSchedules();

        ReminderSchedules schedules = new ReminderSchedules();
        for (Schedule schedule : timeSchedules.getSchedules()) {
            if (schedule.getType() == 1) {
                addFixedReminders(schedules, (RangeSchedule) schedule);
            }
        }
        return schedules;
    }

    // Adds a reminder every interval within the range; a range past midnight continues
    // on the following weekdays.
    private void addFixedReminders(ReminderSchedules reminderSchedules, RangeSchedule rangeSchedule) {
        // restWeekDays records whether the highest day bit is set, so the mask for the following
        // day can wrap that bit around to the lowest one.
        boolean restWeekDays = false;
        // Today's date only serves as a base for the arithmetic; each reminder keeps just the hour
        // and minute, and seconds and milliseconds are cleared so the loops step on whole minutes.
        Calendar alarmTime = Calendar.getInstance();
        alarmTime.set(Calendar.SECOND, 0);
        alarmTime.set(Calendar.MILLISECOND, 0);
        alarmTime.set(Calendar.HOUR_OF_DAY, rangeSchedule.getStartHour());
        alarmTime.set(Calendar.MINUTE, rangeSchedule.getStartMinute());
        Date start = alarmTime.getTime();
        alarmTime.set(Calendar.HOUR_OF_DAY, rangeSchedule.getEndHour());
        alarmTime.set(Calendar.MINUTE, rangeSchedule.getEndMinute());
        boolean crossDay = ReminderHelper.isWrappingRange(rangeSchedule);
		// An end of 00:00 means midnight at the close of the day, and a wrapping range ends on the
		// next day, so the end moves forward one day in both cases; if isWrappingRange reports
		// 22:00 to 02:00 as wrapping, the end becomes 02:00 tomorrow.
		if ((rangeSchedule.getEndHour() == 0 && rangeSchedule.getEndMinute() == 0) || crossDay) {
			alarmTime.add(Calendar.DATE, 1);
		}
        Date end = alarmTime.getTime();

        // Interval in minutes from the default store, 60 if unset; every loop advances by it, so
        // it has to be positive for the loops to finish.
        int interval = defaultPrefs.getInt("NotificationInterval", 60);
        // A do-while adds the start time even when it lies after the end, then steps until the
        // time passes the end, which is itself included. With 10:00 to 21:00 every 60 minutes this
        // gives 12 reminders, 10:00 through 21:00; with 10:00 to 00:00 it gives 15, the last at
        // hour 0.
        if (!crossDay) {
            alarmTime.setTime(start);
            do {
                AlarmSchedule schedule = new AlarmSchedule(alarmTime.get(Calendar.HOUR_OF_DAY), alarmTime.get(Calendar.MINUTE));
                schedule.setType(5);
                schedule.setWeekdays(rangeSchedule.getWeekdays());
                schedule.setEnable(true);
                reminderSchedules.add(schedule);
                alarmTime.add(Calendar.MINUTE, interval);
            } while (!alarmTime.getTime().after(end));

        } else {
            // endDay1 is the midnight that starts the next day, since alarmTime was moved forward
            // a day above. The first loop covers start to that midnight inclusive with the range's
            // own weekdays; for 22:00 to 02:00 every 60 minutes it adds 22:00, 23:00 and 00:00 and
            // leaves alarmTime at 01:00.
            alarmTime.set(Calendar.HOUR_OF_DAY, 0);
            alarmTime.set(Calendar.MINUTE, 0);
            Date endDay1 = alarmTime.getTime();
            alarmTime.setTime(start);
            do {
                AlarmSchedule schedule = new AlarmSchedule(alarmTime.get(Calendar.HOUR_OF_DAY), alarmTime.get(Calendar.MINUTE));
                schedule.setType(5);
                schedule.setWeekdays(rangeSchedule.getWeekdays());
                schedule.setEnable(true);
                reminderSchedules.add(schedule);
                alarmTime.add(Calendar.MINUTE, interval);
            } while (!alarmTime.getTime().after(endDay1));

            // Shifting the mask left moves each day bit to the following day; bit 0x40 would leave
            // the seven bits, so it is masked off and bit 0x01 set instead. For example 0x41
            // shifts to 0x82, masks to 0x02 and becomes 0x03.
            if ((rangeSchedule.getWeekdays() & 0x40) > 0) {
				restWeekDays = true;
			}
			int nextDay = rangeSchedule.getWeekdays() << 1;
			if (restWeekDays) {
				nextDay = nextDay & 0x7F | 0x01;
			}

            // Continues from where the first loop stopped, tagging each time with the next-day
            // mask up to the true end; in the 22:00 to 02:00 example it adds 01:00 and 02:00.
            do {
                AlarmSchedule schedule = new AlarmSchedule(alarmTime.get(Calendar.HOUR_OF_DAY), alarmTime.get(Calendar.MINUTE));
                schedule.setType(5);
                schedule.setWeekdays(nextDay);
                schedule.setEnable(true);
                reminderSchedules.add(schedule);
                alarmTime.add(Calendar.MINUTE, interval);
            } while (!alarmTime.getTime().after(end));
        }
    }

    public boolean isSmartReminder() {
        return prefs.getBoolean("SmartReminder", true);
    }
    
    /**
     * Checks that RingtoneManager can resolve the stored sound; if it returns null, the bundled
     * sound is used, saved as the new URL, and the default-sound switch is turned back on.
     */
    public Uri getNotificationSoundUri(){
    	Uri soundUri = Uri.parse(getNotificationSoundUrl());
    	Ringtone ringTone = RingtoneManager.getRingtone(context, soundUri);
    	if (ringTone == null){
    		String defaultSound = "android.resource://com.seltavio.drinkwaterpro/raw/message2";
			soundUri = Uri.parse(defaultSound);
    		setNotificationSoundUrl(defaultSound);
    		// commit writes synchronously, unlike the apply used elsewhere, so the switch is on
    		// disk before this method returns.
    		defaultPrefs.edit().putBoolean("notification_default_sound_EnableKey", true).commit();
    	}
    	return soundUri;
    }

    /**
     * Stored to the minute in the default time zone with an English-locale pattern, so seconds are
     * lost: 08:30:45 is saved as 08:30. A null date stores an empty string, which getNextAlarmTime
     * turns back into null.
     */
    public void setNextAlarmTime(Date nextAlarmTime) {
		String strValue = "";
    	if (nextAlarmTime != null){
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
			strValue = dateFormat.format(nextAlarmTime);
		}
		setString("NextAlarmTime", strValue);
    }

    /**
     * Returns null when nothing is stored or the text does not parse with the same pattern.
     */
    public Date getNextAlarmTime() {
    	Date rs = null;
		String strValue = prefs.getString("NextAlarmTime", "");
		if (!"".equals(strValue)){
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
			try {
				rs = dateFormat.parse(strValue);
			}
			catch(ParseException ex){
				ex.printStackTrace();
			}

		}
        return rs;
    }
    
    public void resetDefaultSoundEnabled(){
    	defaultPrefs.edit().putBoolean("notification_default_sound_EnableKey", true).apply();
    }
    
    public void setSyncToFit(boolean value){
    	defaultPrefs.edit().putBoolean("SyncToFit", value).apply();
    }

	public void setSyncFromFit(boolean value){
		defaultPrefs.edit().putBoolean("SyncFromFit", value).apply();
	}
    
    /**
     * Both Fit sync flags default to on, while the Always variants below default to off.
     */
    public boolean isSyncToFit(){
    	return defaultPrefs.getBoolean("SyncToFit", true);
    }

	public boolean isSyncFromFit(){
		return defaultPrefs.getBoolean("SyncFromFit", true);
	}
	
	public void setAlwaysSyncToFit(boolean value){
		defaultPrefs.edit().putBoolean("AlwaysSyncToFit", value).apply();
	}

	public void setAlwaysSyncFromFit(boolean value){
		defaultPrefs.edit().putBoolean("AlwaysSyncFromFit", value).apply();
	}
	
	public boolean isAlwaysSyncToFit(){
		return defaultPrefs.getBoolean("AlwaysSyncToFit", false);
	}

	public boolean isAlwaysSyncFromFit(){
		return defaultPrefs.getBoolean("AlwaysSyncFromFit", false);
	}
	
	public int getStartVersion(){
		return prefs.getInt("StartVersion", 0);
	}

	public void saveCurrentVersion(){
		setInt("CurrentVersion", AppUtils.getVersionCode(context));
	}

	/**
	 * Falls back to StartVersion, itself 0 when unset, until saveCurrentVersion stores the running
	 * version code.
	 */
	public int getCurrentVersion(){
		return getInt2("CurrentVersion", getStartVersion());
	}
	
	/**
	 * Returns null, not an empty list, when nothing is stored or the JSON does not parse, so
	 * callers must handle null.
	 */
	public List<Integer> getOrderedCupIndexes(){
		List<Integer> rs = null;
		String value = getString("OrderedCupIndexes", "");
		if (!"".equalsIgnoreCase(value)) {
			value = new String(Base64Helper.decode(value, android.util.Base64.DEFAULT));
			try {
				rs = new Gson().fromJson(value, new TypeToken<ArrayList<Integer>>(){}.getType());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return rs;
	}
	
	/**
	 * Gson writes a null list as the text null, which getOrderedCupIndexes reads back as null.
	 */
	public void setOrderedCupIndexes(List<Integer> value){
		String stringValue = new Gson().toJson(value);
		String encodedValue = Base64Helper.encode(stringValue.getBytes(), android.util.Base64.DEFAULT);
		if (encodedValue == null)
			encodedValue = "";
		setString("OrderedCupIndexes", encodedValue);
		
	}

	public float getWeightSyncWithFit(){
		return prefs.getFloat("WeightSyncWithFit", 0.0f);
	}

	public void setWeightSyncWithFit(float valueKg){
		prefs.edit().putFloat("WeightSyncWithFit", valueKg).apply();
	}

	public boolean isDriveSynced(){
		return getBoolean("DriveSyncStatus", false);
	}

	public void setDriveSynced(boolean value){
		setBoolean("DriveSyncStatus", value);
	}

	public boolean isSyncWithShealth(){
		return getBoolean("sync_with_shealth", false);
	}
	public void setSyncWithShealth(boolean value){
		setBoolean("sync_with_shealth", value);
	}

	public boolean isReadWaterFromShealth(){
		return getBoolean("read_water_intake_from_shealth", false);
	}

	public void setReadWaterFromShealth(boolean value){
		setBoolean("read_water_intake_from_shealth", value);
	}

	public boolean isReadWeightFromShealth(){
		return getBoolean("read_weight_from_shealth", false);
	}

	public void setReadWeightFromShealth(boolean value){
		setBoolean("read_weight_from_shealth", value);
	}

	public boolean isWriteWaterToShealth(){
		return getBoolean("write_water_intake_to_shealth", false);
	}

	public void setWriteWaterToShealth(boolean value){
		setBoolean("write_water_intake_to_shealth", value);
	}

	public boolean isWriteWeightToShealth(){
		return getBoolean("write_weight_to_shealth", false);
	}

	public void setWriteWeightToShealth(boolean value){
		setBoolean("write_weight_to_shealth", value);
	}

	public boolean isDataChanged(){
		return getBoolean("DataChanged", false);
	}

	public void setDataChanged(boolean value){
		setBoolean("DataChanged", value);
	}

	public int getShealthTileType(){
		return getInt2("shealth_tile_type", 0);
	}

	public void setShealthTileType(int value){
		setInt("shealth_tile_type", value);
	}

	/**
	 * Returns null when no account is stored or the decoded text is not valid JSON for
	 * GoogleAccount.
	 */
	public GoogleAccount getGoogleAccount(){
		GoogleAccount rs = null;
		String value = getString("google_account", "");
		if (!"".equalsIgnoreCase(value)) {
			value = new String(Base64Helper.decode(value, android.util.Base64.DEFAULT));
			try {
				rs = new Gson().fromJson(value, new TypeToken<GoogleAccount>(){}.getType());
			}
			catch (Exception ex){
				ex.printStackTrace();
			}
		}
		return rs;
	}

	public int getDrawerOpenTime(){
		return getInt2("DrawerOpenTime", 0);
	}
	public void setDrawerOpenTime(int openTime){
		setInt("DrawerOpenTime", openTime);
	}

	/**
	 * JSON object keys are text, so Gson turns them back into Long keys through the TypeToken;
	 * null is returned when nothing is stored or parsing fails.
	 */
	public HashMap<Long, Boolean> getReminderMap(){
		HashMap<Long, Boolean> rs = null;
		String value = getString("ReminderMap", "");
		if (!"".equalsIgnoreCase(value)) {
			value = new String(Base64Helper.decode(value, android.util.Base64.DEFAULT));
			try {
				rs = new Gson().fromJson(value, new TypeToken<HashMap<Long, Boolean>>(){}.getType());
			}
			catch (Exception ex){
				ex.printStackTrace();
			}
		}
		return rs;
	}
	/**
	 * A null map stores an empty string, which getReminderMap reads back as null.
	 */
	public void setReminderMap(HashMap<Long, Boolean> map){
		if (map == null)
			setString("ReminderMap", "");
		else {
			String value = new Gson().toJson(map);
			String encodedValue = Base64Helper.encode(value.getBytes(), android.util.Base64.DEFAULT);
			if (encodedValue == null)
				encodedValue = "";
			setString("ReminderMap", encodedValue);
		}
	}

	public boolean isDayChangeTrigger(){
		return getBoolean("DayChangeTrigger", false);
	}

	public void setDayChangeTrigger(boolean value){
		setBoolean("DayChangeTrigger", value);
	}

	public boolean isSnoozeTrigger(){
		return getBoolean("SnoozeTrigger", false);
	}

	public void setSnoozeTrigger(boolean value){
		setBoolean("SnoozeTrigger", value);
	}

	/**
	 * Stores the flag in the private store under Actions.newUserKey.
	 */
	public void setFlag(boolean flag){
		setBoolean(Actions.newUserKey, flag);
	}

	public boolean isShowFinishAlert(){
		return defaultPrefs.getBoolean("ShowFinishAlert", true);
	}
	/**
	 * A third store named after the package, separate from both store fields; it is looked up on
	 * each call and in this class holds only the access count.
	 */
	private SharedPreferences getAppPrefs(Context context){
		return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
	}
	public int getAccessCount(){
		return getAppPrefs(context).getInt("ACCESS_COUNT", 0);
	}
	public void setAccessCount(int ac) {
		getAppPrefs(context).edit().putInt("ACCESS_COUNT", ac).apply();
	}


}
