/*
 * Runs a first-launch setup screen that writes default preferences, then lets the user pick a
 * water unit (ml or oz), a weight unit and a weight, and a daily reminder window. onCreate calls
 * initDefaultSettings first, which also copies the first stored schedule into the start and end
 * fields, and only then builds the views from those fields. The time pickers, the am/pm labels and
 * validateEndTime all update the shared fields startHour, startMinute, endHour, endMinute and
 * amPmOffset, which saveReminderTime writes back into the first schedule. Skip stores a fixed
 * 10:00 to 21:00 window, OK first requires a weight of 1 to 500 kg, and both then open
 * SplashActivity and close this screen.
 */
package com.seltavio.drinkwaterpro.guide;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;

import com.seltavio.analytics.GoogleAnalyticsHelper;
import com.seltavio.common.TrackerLog;
import com.seltavio.common.AppInfo;
import com.seltavio.common.AppUtils;
import com.seltavio.drinkwaterpro.BaseActivity;
import com.seltavio.drinkwaterpro.R;
import com.seltavio.drinkwaterpro.SplashActivity;
import com.seltavio.drinkwaterpro.db.WaterDBManager;
import com.seltavio.drinkwaterpro.developer.UsageTimes;
import com.seltavio.drinkwaterpro.dialog.SimpleTimePickerDialog;
import com.seltavio.drinkwaterpro.model.RangeSchedule;
import com.seltavio.drinkwaterpro.model.ScheduleManager;
import com.seltavio.drinkwaterpro.util.DateFormatUtil;
import com.seltavio.drinkwaterpro.util.Preferences;
import com.seltavio.drinkwaterpro.util.NumberFormatter;
import com.seltavio.drinkwaterpro.util.UnitConversions;
import com.seltavio.drinkwaterpro.util.WeightConverter;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class GuideActivity extends BaseActivity {


    private TextInputLayout weightInputLayout;
    private EditText weightEdit;
    private TextView weightUnitView;
    /**
     * Mirrors the kg radio; it starts false, so any stored weight unit other than KG counts as
     * pounds. It is flipped only after convertWeightDisplay has run, because that method reads the
     * old unit.
     */
    private boolean isKg;
    /**
     * Holds the weight in whichever unit is on screen, not always kg: the text watcher stores the
     * typed number as is, and convertWeightDisplay converts it on a unit switch.
     */
    private double weight;
    /**
     * Mirrors the ml radio and decides the water unit written on OK; any stored unit other than ml
     * leaves it false, which means oz.
     */
    private boolean isMl;

    private RadioButton mlRadio;
    private RadioButton ozRadio;
    private RadioButton lbsRadio;
    private RadioButton kgRadio;
    private Button okButton;
    private TextView startTimeView;
    private TextView endTimeView;

    /**
     * The start and end fields hold hour and minute as returned by the picker or read from the
     * stored schedule, hours 0 to 23; endHour never includes amPmOffset, which is added only when
     * the end is checked or saved.
     */
    private int startHour;
    private int startMinute;
    private int endMinute;
    private int endHour;
    // 0 for am, 12 for pm; added to the picked end hour
    private int amPmOffset;

    private TextView amTextView;
    private TextView pmTextView;

    private Preferences settings;
    private LinearLayout amLayout;
    private LinearLayout pmLayout;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TrackerLog.getInstance(this).logToService("Enter Guide page");
        setContentView(R.layout.guide_dialog);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.welcome));
        // initDefaultSettings must run before initSettings: it fills the time fields that
        // setupTimeViews formats, and it stores the units that the setup methods read back.
        initDefaultSettings();
        initSettings();
    }

    private void initSettings() {
        settings = new Preferences(this);
        // setupWeightUnit runs before setupWeightInput, while weightEdit is still null. This works
        // only because the radios are checked before their listeners are attached, so
        // convertWeightDisplay cannot fire during setup. The text watcher uses okButton, but it is
        // attached after the first setText, so it cannot run before setupButtons assigns okButton.
        setupCapacityUnit();
        setupWeightUnit();
        setupWeightInput();
        setupTimeViews();
        setupButtons();
    }

    private void setupButtons() {
        Button skipButton = (Button) findViewById(R.id.skip_button);
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoogleAnalyticsHelper.sendEvent(GuideActivity.this, "Event", "Guide",
                        "Skip");
                TrackerLog.getInstance(GuideActivity.this).logToService("User touched skip");
                // Skip ignores the typed weight and the radio choices: it stores the fixed window
                // and converts cups to the water unit already in preferences, not the one selected
                // on screen.
                resetDefaults();
                saveUnitSettings();
                finishGuide();
            }
        });
        okButton = (Button) findViewById(R.id.ok_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoogleAnalyticsHelper.sendEvent(GuideActivity.this, "Event", "Guide",
                        "Ok");
                TrackerLog.getInstance(GuideActivity.this).logToService("User touched ok");
                // OK leaves the screen only if validateAndSaveWeight succeeds; on failure the
                // field shows an error and the user stays here.
                onOkClicked();
            }
        });

    }

    /**
     * Writes no unit itself: it logs the stored units and converts the stored cups to the stored
     * water unit, so it reflects what initDefaultSettings left rather than the radios.
     */
    private void saveUnitSettings() {
        TrackerLog.getInstance(this).logToService("init Unit:" +settings.getUserWaterUnit() + " "+settings.getWeightUnit());
        WaterDBManager.getInstance().convertCupUnits(this, settings.getUserWaterUnit());
    }

    /**
     * Clearing amPmOffset matters because saveReminderTime adds it to the end hour; a leftover pm
     * offset would turn 21 into 33 % 24 = 9.
     */
    private void resetDefaults() {
        startHour = 10;
        startMinute = 0;
        endHour = 21;
        amPmOffset = 0;
        endMinute = 0;
        saveReminderTime();

    }

    private void onOkClicked() {
        boolean isSaved = validateAndSaveWeight();
        if (!isSaved) {
            return;
        }
        finishGuide();
    }

    private void finishGuide() {
        // Marks the launch with a GuideFinish extra of true; calling finish() right after closes
        // the guide, so it is not left beneath the splash screen.
        UsageTimes.getInstance().recordStartUse(this);
        Intent intent = new Intent(GuideActivity.this, SplashActivity.class);
        intent.putExtra("GuideFinish", true);
        startActivity(intent);
        finish();
    }

    private void setupCapacityUnit() {

        mlRadio = (RadioButton) findViewById(R.id.CapacityImageML);
        ozRadio = (RadioButton) findViewById(R.id.CapacityImageOZ);

        // Case is ignored, so "ml" or "ML" both select millilitres, and any other stored value
        // selects oz. The checked state is set before the listeners exist, so this setup fires
        // none of them.
        if (settings.getUserWaterUnit().equalsIgnoreCase("ml")) {
            mlRadio.setChecked(true);
            ozRadio.setChecked(false);
            isMl = true;
        } else {
            ozRadio.setChecked(true);
            mlRadio.setChecked(false);
        }

        // The two radios are kept exclusive by hand: checking one unchecks the other, whose own
        // listener then sees isChecked false and does nothing.
        ozRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mlRadio.setChecked(false);
                    isMl = false;
                }
            }
        });

        mlRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    ozRadio.setChecked(false);
                    isMl = true;
                }
            }
        });

    }

    private void setupWeightUnit() {

        lbsRadio = (RadioButton) findViewById(R.id.weightImageLbs);
        kgRadio = (RadioButton) findViewById(R.id.weightImageKg);
        if (settings.getWeightUnit().equalsIgnoreCase("KG")) {
            kgRadio.setChecked(true);
            lbsRadio.setChecked(false);
            isKg = true;
        } else {
            lbsRadio.setChecked(true);
            kgRadio.setChecked(false);
        }

        lbsRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // kg is unchecked before the conversion. By the time the setText in
                    // convertWeightDisplay triggers the text watcher, lbsRadio.isChecked() already
                    // matches the new unit, so the converted value is range-checked correctly.
                    kgRadio.setChecked(false);
                    convertWeightDisplay();
                    isKg = false;
                }
            }
        });

        kgRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Unchecking lbs first matters: the text watcher tests lbsRadio, so the new kg
                    // text is range-checked without a second pound-to-kg conversion.
                    lbsRadio.setChecked(false);
                    convertWeightDisplay();
                    isKg = true;
                }
            }
        });
    }

    // Called before isKg is switched, so it converts from the previous unit
    private void convertWeightDisplay() {
        if (isKg) {
            weight = UnitConversions.kgToLb(weight);
        } else {
            weight = UnitConversions.lbToKg(weight);
        }
        // Setting the text fires the text watcher, which parses the formatted string back into
        // weight and reruns the range check, so weight ends up as whatever formatDecimal rendered.
        weightEdit.setText(NumberFormatter.formatDecimal(weight + "", false));
        // isKg still holds the old unit here, so the label is chosen inversely: an old kg setting
        // shows lbs.
        weightUnitView.setText(isKg ? getString(R.string.lbs) : getString(R.string.kg));

    }

    private void setupWeightInput() {

        weightInputLayout = (TextInputLayout) findViewById(R.id.weight_text_input_layout);
        weightUnitView = (TextView) findViewById(R.id.weightUnit);

        if (settings.getWeightUnit().equalsIgnoreCase("LBS")) {
            weightUnitView.setText(getString(R.string.lbs));
        } else {
            weightUnitView.setText(getString(R.string.kg));
        }
        weightEdit = weightInputLayout.getEditText();
        // The stored weight string must parse as a number; nothing here catches the
        // NumberFormatException that Double.valueOf would throw.
        weight = Double.valueOf(settings.getWeight2());
        weightEdit.setText(NumberFormatter.formatDecimal(weight + "", false));
        // Validates on every keystroke. Blank text or exactly "0" disables OK with an error before
        // any parsing. Otherwise the text is parsed and stored in weight, converted to kg if
        // pounds are selected, and passed to checkWeightRange, which enables or disables OK.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                weightInputLayout.setErrorEnabled(false);
                // Only the literal "0" is caught here; "0.0" or "00" reach parsing and are
                // rejected by the range check instead, since they are below 1 kg.
                if (s.toString().trim().equals("") || s.toString().trim().equals("0")) {
                    weightInputLayout.setErrorEnabled(true);
                    weightInputLayout.setError(getString(R.string.number_invalid));
                    okButton.setEnabled(false);
                    return;
                }

                okButton.setEnabled(true);
                String body = s.toString().trim();
                if (body.equals("")) {
                    return;
                }
                // A trailing dot is stripped along with every other dot, so "70." reads as 70
                // and "1.5." as 15.
                if (body.indexOf(".") != -1) {
                    if (body.endsWith(".")) {
                        body = body.replace(".", "");
                        if (body == "") {
                            return;
                        }
                    }
                }
                double userWeight;
                try {
                    userWeight = Double.valueOf(body);
                } catch (Exception e) {
                    // An unparsable entry such as "7a" is reported by a range check on 0, which is
                    // below 1 and so always fails; weight keeps its last parsed number.
                    checkWeightRange(0);
                    return;
                }
                // Only the local copy is converted. For example, 150 with lbs checked is checked
                // as about 68 kg and passes, while 1200 lbs is above 500 kg and disables OK.
                weight = userWeight;
                if (lbsRadio.isChecked())
                    userWeight = UnitConversions.lbToKg(userWeight);
                checkWeightRange(userWeight);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        weightEdit.addTextChangedListener(textWatcher);

    }



    /**
     * Repeats the watcher's parsing on the final text, but tests isKg rather than the lbs radio to
     * decide on conversion; both agree once a radio listener has run. On success it writes both
     * units, the weight, the kg value as first weight, and converts the stored cups; every failure
     * path returns false before any write.
     */
    private boolean validateAndSaveWeight() {
        String body = weightEdit.getText().toString().trim();
        double userWeight;
        if (!body.equals("")) {
            if (body.indexOf(".") != -1) {
                if (body.endsWith(".")) {
                    body = body.replace(".", "");
                    if (body == "") {
                        weightInputLayout.setError(getString(R.string.number_invalid));
                        weightInputLayout.setErrorEnabled(true);
                        weightEdit.requestFocus();
                        return false;
                    }
                }
            }

            try {
                userWeight = Double.valueOf(body);
            } catch (Exception e) {
                weightInputLayout.setError(getString(R.string.number_invalid));
                weightInputLayout.setErrorEnabled(true);
                weightEdit.requestFocus();
                return false;
            }

            // The range rule is always applied in kg: a pound entry is converted first, so 250 lbs
            // is checked as about 113 kg.
            if (!isKg) {
                userWeight = UnitConversions.lbToKg(userWeight);
            }
            boolean isValidWeight = checkWeightRange(userWeight);
            if (!isValidWeight) {
                return false;
            }
            settings.setWeightUnit(isKg ? "KG" : "LBS");
            settings.setUserWaterUnit(isMl ? "ML" : "OZ");
            TrackerLog.getInstance(GuideActivity.this).
                    logToService("init Unit:" + (isKg ?"KG" : "LBS") + " "+(isMl? "ML" : "OZ"));
            // The weight is saved as the text in the shown unit, with its dots removed if it ended
            // in one, while the default and first weights get the kg value.
            settings.setWeight(body);
            String currentDate = settings.getCurrentDate();
            String switchedDate = settings.getSwitchedDate();
            // The default weight is replaced only when the stored current date equals the switched
            // date; otherwise only the first weight is recorded.
            if (currentDate.equals(switchedDate)) {
                settings.setDefaultWeight(userWeight+"");
            }
            settings.setUserFirstWeight(userWeight);
            TrackerLog.getInstance(this).logToService("init weight:" +userWeight);
            // Runs after setUserWaterUnit, so the cups are converted to the unit just chosen.
            WaterDBManager.getInstance().convertCupUnits(this, settings.getUserWaterUnit());
            return true;

        } else {
            // Empty text fails with its own message and writes nothing.
            weightInputLayout.setError(getString(R.string.weightnotnull));
            return false;
        }
    }

    // Weight in kg must be between 1 and 500
    private boolean checkWeightRange(double userWeight) {
        // Both bounds are inclusive: exactly 1 and exactly 500 pass. A failure also moves focus to
        // the field and disables OK, and a pass enables it again, so the most recent check decides
        // the button state.
        if (userWeight > 500 || userWeight < 1) {
            weightEdit.requestFocus();
            weightInputLayout.setErrorEnabled(true);
            weightInputLayout.setError(getString(R.string.number_invalid));
            okButton.setEnabled(false);
            return false;
        } else {
            weightInputLayout.setErrorEnabled(false);
            okButton.setEnabled(true);
            return true;
        }
    }



    /**
     * Writes first-run defaults into the Preferences instance and seeds the four time fields from
     * the stored schedule.
     */
    private void initDefaultSettings() {
        Preferences preferences = Preferences.getInstance(this);
        AppInfo.setTag("FTB");
        preferences.updateDefaultUnits();
        preferences.setTimeMode(false);
        preferences.setCupId("1");
        // The stored weight is the default weight converted from KG to LBS when the weight unit is
        // LBS, so it matches the unit shown later.
        if (preferences.getWeightUnit().equalsIgnoreCase("LBS")) {
            String weight = new WeightConverter().convertText("KG", "LBS", preferences.getDefaultWeight(), 1);
            preferences.setWeight(weight);
        } else {
            preferences.setWeight(preferences.getDefaultWeight());
        }
        preferences.setDate(DateFormatUtil.getTodayString());
        preferences.setTime(DateFormatUtil.getCurrentTimeString());
        preferences.setInt("StartVersion", AppUtils.getVersionCode(this));
        // The first schedule must be a RangeSchedule, or the cast throws ClassCastException.
        RangeSchedule schedule = (RangeSchedule) preferences.getTimeSchedules().getSchedules().get(0);
        startHour = schedule.getStartHour();
        startMinute = schedule.getStartMinute();
        endHour = schedule.getEndHour();
        endMinute = schedule.getEndMinute();
        // Stores the system 24-hour setting; the pickers and end label below read the separate
        // clock24key default preference, whose fallback is true.
        preferences.set24HourClock(DateFormat.is24HourFormat(this));
        TrackerLog.getInstance(this).logToService("System 24-hour format:" + (DateFormat.is24HourFormat(this) ? "24hrs" : "12hrs"));
        preferences.setNotificationSoundUrl("android.resource://com.seltavio.drinkwaterpro/raw/message2");
        preferences.resetDefaultSoundEnabled();
        preferences.setBoolean("ShowWaterWeek", false);
        preferences.setBoolean("ChooseDefaultCup", true);
        preferences.setBoolean("WidgetFeatureNew", false);
        preferences.setFlag(true);

    }

    private void setupTimeViews() {
        startTimeView = (TextView) findViewById(R.id.guide_start_time);
        startTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showStartTimePicker();
            }
        });
        updateStartTimeText();

        endTimeView = (TextView) findViewById(R.id.guide_end_time);
        endTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEndTimePicker();
            }
        });
        updateEndTimeText();

        amTextView = (TextView) findViewById(R.id.am_textview);
        pmTextView = (TextView) findViewById(R.id.pm_textview);
        // In a ColorStateList the first matching state wins, so selected labels are nav_green and
        // all others gray_c8.
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_selected},
                new int[]{-android.R.attr.state_selected}
        };

        int[] colors = new int[]{
                getResources().getColor(R.color.nav_green),
                getResources().getColor(R.color.gray_c8)
        };

        ColorStateList myList = new ColorStateList(states, colors);
        amTextView.setTextColor(myList);
        pmTextView.setTextColor(myList);

        // Index 0 of the locale's am/pm strings is the morning marker and index 1 the afternoon
        // marker.
        String[] amPmStrings = DateFormatSymbols.getInstance(getResources().getConfiguration().locale).getAmPmStrings();

        amTextView.setText(amPmStrings[0]);
        pmTextView.setText(amPmStrings[1]);
        amLayout = (LinearLayout) findViewById(R.id.am_layout);
        pmLayout = (LinearLayout) findViewById(R.id.pm_layout);
        // The listener waits until amTextView reports a nonzero measured width, then sizes both
        // layouts and removes itself, so the resize happens once; returning true lets every draw
        // go ahead.
        amLayout.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        // Size the am/pm layouts to their labels once they are measured
                        if (amTextView.getMeasuredWidth() != 0) {
                            ViewGroup.LayoutParams layoutParams = amLayout.getLayoutParams();
                            layoutParams.width = amTextView.getMeasuredWidth();
                            layoutParams.height = amTextView.getMeasuredHeight();
                            amLayout.setLayoutParams(layoutParams);

                            layoutParams = pmLayout.getLayoutParams();
                            layoutParams.width = pmTextView.getMeasuredWidth();
                            layoutParams.height = pmTextView.getMeasuredHeight();
                            pmLayout.setLayoutParams(layoutParams);
                            amLayout.getViewTreeObserver().removeOnPreDrawListener(this);
                        }
                        return true;
                    }
                }
        );


    }

    /**
     * Only hour and minute are set on the current date; the time format prints just the time.
     */
    private void updateStartTimeText() {
        Locale locale = getResources().getConfiguration().locale;
        Calendar c = Calendar.getInstance(locale);
        c.set(Calendar.HOUR_OF_DAY, startHour);
        c.set(Calendar.MINUTE, startMinute);
        startTimeView.setText(DateFormat.getTimeFormat(this).format(c.getTime()));
    }

    private void updateEndTimeText() {
        Locale locale = getResources().getConfiguration().locale;
        Calendar c = Calendar.getInstance(locale);
        c.set(Calendar.HOUR_OF_DAY, endHour);
        c.set(Calendar.MINUTE, endMinute);
        boolean is24h = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
                "clock24key", true);
        // The 12-hour "hh:mm" pattern, with no am/pm marker, is used only when clock24key is false
        // and both hours lie in 1 to 12. That is the case in which updateAmPmSelection shows the
        // am/pm labels. The text shows the picked hour without amPmOffset, so an end of 9 reads
        // 09:00 whichever half is selected.
        if (is24h || !isValidHour(startHour) || !isValidHour(endHour)) {
            endTimeView.setText(DateFormat.getTimeFormat(this).format(c.getTime()));
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat("hh:mm");
            endTimeView.setText(sdf.format(c.getTime()));
        }

    }

    /**
     * Accepts 1 to 12 inclusive, so midnight (0) and every hour from 13 on fail, while noon (12)
     * passes; the am/pm logic applies only when both start and end pass.
     */
    private boolean isValidHour(int hour) {
        return hour > 0 && hour < 13;
    }

    protected void showEndTimePicker() {
        boolean is24Hour = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
                "clock24key", true);
        SimpleTimePickerDialog dialog = new SimpleTimePickerDialog(this,
                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view,
                                          int hourOfDay, int minute) {
                        endHour = hourOfDay;
                        endMinute = minute;
                        updateEndTimeText();
                        // A newly picked end starts from offset 0, so validateEndTime judges the
                        // raw hour before it may switch to pm.
                        amPmOffset = 0;
                        validateEndTime(true);
                    }
                }, endHour, endMinute, is24Hour);
        dialog.setTitle(getString(R.string.end));
        showDialog(dialog);
    }


    protected void showStartTimePicker() {
        boolean is24Hour = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
                "clock24key", true);
        SimpleTimePickerDialog dialog = new SimpleTimePickerDialog(this,
                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view,
                                          int hourOfDay, int minute) {
                        startHour = hourOfDay;
                        startMinute = minute;
                        updateStartTimeText();
                        // The end label is refreshed as well, because its 12-hour format depends
                        // on startHour.
                        updateEndTimeText();
                        // A start change keeps the current am/pm offset while both hours lie in 1
                        // to 12; otherwise validateEndTime clears it first.
                        validateEndTime(true);
                    }
                }, startHour, startMinute, is24Hour);
        dialog.setTitle(getString(R.string.start));
        showDialog(dialog);
    }


    // True if the start time lies after the end time; an end of 00:00 counts as the next day
    private boolean isTimeBefore(int startHour, int startMin, int endHour, int endMin) {
        // Both times are set on the same Calendar, so date, seconds and milliseconds match and
        // only hour and minute decide. For example, 22:00 to 00:00 moves the end to tomorrow and
        // returns false, while 22:00 to 06:00 stays on the same day and returns true.
        Calendar c = Calendar.getInstance(Locale.getDefault());
        c.set(Calendar.HOUR_OF_DAY, startHour);
        c.set(Calendar.MINUTE, startMin);
        Date start = c.getTime();
        c.set(Calendar.HOUR_OF_DAY, endHour);
        c.set(Calendar.MINUTE, endMin);
        if (endHour == 0 && endMin == 0) {
            c.add(Calendar.DATE, 1);
        }
        Date end = c.getTime();
        return start.after(end);
    }

    /**
     * Shown when the end fails the check. Only its OK button saves the current fields, so
     * dismissing it leaves the previously saved window in place.
     */
    private void showNightNotifyDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.wakeup_sleep));
        builder.setMessage(getString(R.string.night_notify_tip));
        builder.setPositiveButton(R.string.btnOK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                GoogleAnalyticsHelper.sendEventWithDebug(GuideActivity.this, "Time", "NotificationTime",
                        "Night", 0L);
                GoogleAnalyticsHelper.sendEventWithDebug(GuideActivity.this, "Time", "NotificationTime",
                        startHour + ":" + startMinute + "-" + endHour + ":" + endMinute, 0L);
                saveReminderTime();
            }
        });
        showDialog(builder.create());
    }


    /**
     * With changeAmPm true (from a picker), an offset survives only while both hours lie in 1 to
     * 12, and a passing range calls updateAmPmSelection(false), which forces pm when both hours
     * are 12-hour values. For example, start 8:00 with end 9:00 passes and is saved as 21:00,
     * while start 10:00 with end 8:00 fails, selects am and waits for the dialog. With false (from
     * the am/pm labels), the chosen offset is only checked and saved.
     */
    private boolean validateEndTime(boolean changeAmPm) {
        int startHour = this.startHour;
        int startMinute = this.startMinute;
        if (changeAmPm && !(isValidHour(startHour) && isValidHour(this.endHour))) {
            amPmOffset = 0;
        }
        // The effective end hour: 12 with pm gives 24 % 24 = 0, which isTimeBefore treats as
        // midnight of the next day when the minute is 0.
        int endHour = (this.endHour + amPmOffset) % 24;
        int endMinute = this.endMinute;
        if (changeAmPm) {
            // && binds tighter than ||, so the second test means equal hours above 13. For
            // example, 14:00 to 14:30 is rejected even though the end is later, while 9:00 to 9:30
            // passes.
            if (isTimeBefore(startHour, startMinute, endHour, endMinute) || startHour == endHour && startHour > 13) {
                showNightNotifyDialog();
                // On failure the am label is selected when shown, and nothing is saved unless the
                // dialog is confirmed.
                updateAmPmSelection(true);
                return false;
            }
        } else {
            // From the labels, any equal start and effective end hours fail, not only hours above
            // 13.
            if (isTimeBefore(startHour, startMinute, endHour, endMinute) || startHour == endHour) {
                showNightNotifyDialog();
                return false;
            }
        }


        GoogleAnalyticsHelper.sendEventWithDebug(this, "Time", "NotificationTime",
                startHour + ":" + startMinute + "-" + endHour + ":" + endMinute, 0L);
        if (changeAmPm) {
            updateAmPmSelection(false);
        }
        saveReminderTime();
        return true;
    }


    /**
     * Does something only when both raw hours are 12-hour values; it then shows both labels, sets
     * the offset to 0 for am or 12 for pm, and marks the matching label selected. Otherwise it
     * clears the offset, hides the labels and removes their click handlers.
     */
    private void updateAmPmSelection(boolean isAM) {
        if (isValidHour(startHour) && isValidHour(endHour)) {
            GoogleAnalyticsHelper.sendEventToSecondary(this, "Error", "User",
                    "TimeBefore13");
            amTextView.setVisibility(View.VISIBLE);
            pmTextView.setVisibility(View.VISIBLE);
            if (isAM) {
                amPmOffset = 0;
                amTextView.setSelected(true);
                pmTextView.setSelected(false);
            } else {
                amPmOffset = 12;
                TrackerLog.getInstance(this).logToService("Force change end time "+(this.endHour + amPmOffset) % 24);
                amTextView.setSelected(false);
                pmTextView.setSelected(true);
            }
            // The click listeners are replaced on every call. Each one acts only when its own
            // label is not already selected, then rechecks with changeAmPm false, which neither
            // resets nor reselects the offset.
            amLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!amTextView.isSelected()) {
                        TrackerLog.getInstance(GuideActivity.this).logToService("user change end time to am");
                        amPmOffset = 0;
                        amTextView.setSelected(true);
                        pmTextView.setSelected(false);
                        validateEndTime(false);
                    }
                }
            });

            pmLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!pmTextView.isSelected()) {
                        TrackerLog.getInstance(GuideActivity.this).logToService("user change end time to pm");
                        amPmOffset = 12;
                        amTextView.setSelected(false);
                        pmTextView.setSelected(true);
                        validateEndTime(false);
                    }
                }
            });
        } else {
            amPmOffset = 0;
            amTextView.setVisibility(View.GONE);
            pmTextView.setVisibility(View.GONE);
            amLayout.setOnClickListener(null);
            pmLayout.setOnClickListener(null);
        }
    }


    /**
     * Edits the first RangeSchedule of the stored manager in place and writes the whole manager
     * back; the stored start has no offset.
     */
    private void saveReminderTime() {
        Preferences preferences = Preferences.getInstance(this);
        ScheduleManager manager = preferences.getTimeSchedules();
        RangeSchedule schedule = (RangeSchedule) manager.getSchedules().get(0);
        schedule.setStartHour(startHour);
        schedule.setStartMinute(startMinute);
        // Only the end gets the offset, wrapped to 0 to 23: end 9 with pm is stored as 21, and end
        // 12 with pm as 0.
        int endHour = (this.endHour + amPmOffset) % 24;
        int endMinute = this.endMinute;
        schedule.setEndHour((endHour));
        schedule.setEndMinute(endMinute);
        preferences.setTimeSchedules(manager);
        TrackerLog.getInstance(this).logToService(String.format("Init reminder start and end time: %02d:%02d~ %02d:%02d",
                            startHour, startMinute,endHour,endMinute));

    }

    @Override
    protected void onStart() {
        // Sends the screen view on every start, so each return to the activity is counted again.
        super.onStart();
        GoogleAnalyticsHelper.sendScreenViewWithDebug(GuideActivity.this, "Guide");
    }
}
