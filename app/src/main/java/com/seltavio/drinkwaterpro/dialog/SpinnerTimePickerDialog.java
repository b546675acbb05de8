/*
 * Shows a spinner time picker whose minutes move in steps of minuteStep, optionally capped at a
 * latest time. Inside the dialog, minutes are kept as step indexes: the constructor and setMaxTime
 * divide by the step, adjustMinutePicker makes the platform minute spinner show only step
 * multiples, and OK multiplies the index back before calling the listener. validateTime compares
 * hour and index with the cap, disabling OK and showing the tip view past it. If the minute
 * spinner cannot be adjusted, the dialog turns its index values back into plain minutes and sets
 * the step to 1.
 */
package com.seltavio.drinkwaterpro.dialog;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.seltavio.common.DrawableLoader;
import com.seltavio.drinkwaterpro.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SpinnerTimePickerDialog extends BaseDialog
    implements TimePicker.OnTimeChangedListener {

    private TimePickerDialog.OnTimeSetListener timeSetListener;
    private TimePicker timePicker;
    private int hour;
    private int minute;
    private String okText;
    private String cancelText;
    /**
     * Minutes per spinner position; the minute values are divided by it, so a step of 5 maps
     * minute 37 to index 7.
     */
    private int minuteStep = 5;
    private int maxHour = 23;
    private int maxMinute = 59;
    private boolean is24Hour;

    private int hourAnchor = -1, minuteAnchor = -1;

    private Button okButton;
    private TextView tipView;

    public SpinnerTimePickerDialog(Context context, TimePickerDialog.OnTimeSetListener timeSetListener,
                             int hour, int minute, int minuteInterval, boolean is24Hour) {
        super(context);
        this.timeSetListener = timeSetListener;
        this.hour = hour;
        this.minuteStep = minuteInterval;
        this.minute = minute / minuteStep;
        this.is24Hour = is24Hour;
    }

    public void setMaxTime(int maxHour, int maxMinute) {
        this.maxHour = maxHour;
        // The cap is stored as an index too, so a cap of 22:59 with step 5 becomes hour 22 and
        // index 11. The calendar comparison below therefore weighs indexes against indexes rather
        // than real minutes.
        this.maxMinute = maxMinute / minuteStep;
        Calendar maxTime = Calendar.getInstance();
        Calendar currTime = Calendar.getInstance();
        maxTime.set(Calendar.HOUR_OF_DAY, this.maxHour);
        maxTime.set(Calendar.MINUTE, this.maxMinute);
        currTime.set(Calendar.HOUR_OF_DAY, hour);
        currTime.set(Calendar.MINUTE, minute);
        if (currTime.after(maxTime)) {
            hour = this.maxHour;
            minute = this.maxMinute;
        }
    }

    @Override
    int layoutId() {
        return R.layout.spinner_time_picker_dialog;
    }

    @Override
    void initViews() {
        initTimePicker();
        initTipView();
    }

    private void initTipView() {
        tipView = (TextView) findViewById(R.id.tip);
    }

    private void initTimePicker() {
        timePicker = (TimePicker) findViewById(R.id.dialog_time);
        timePicker.setIs24HourView(is24Hour);
        timePicker.setCurrentHour(hour);
        timePicker.setCurrentMinute(minute);
        timePicker.setOnTimeChangedListener(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // The spinner is narrowed only for steps above 1 and on Honeycomb or later; otherwise
            // the picker keeps its own minute range.
            if (minuteStep > 1) {
                adjustMinutePicker();
            }
            DrawableLoader.styleView(getContext(), timePicker);
        }
    }

    @Override
    void setupButtons() {
        String oKString = getContext().getString(R.string.btnOK);
        setButton(DialogInterface.BUTTON_POSITIVE, TextUtils.isEmpty(okText)? oKString: okText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (timeSetListener != null) {
                    timePicker.clearFocus();
                    if (!validateTime(timePicker.getCurrentHour(), timePicker.getCurrentMinute()))
                        return;

                    // Turns the index back into minutes, so index 7 with step 5 reports 35. After
                    // a failed adjustMinutePicker the step is 1, so the plain minute passes
                    // through.
                    timeSetListener.onTimeSet(timePicker, timePicker.getCurrentHour(),
                            timePicker.getCurrentMinute() * minuteStep);
                }
            }
        });

        String cancelString = getContext().getString(R.string.btnCancel);
        setButton(DialogInterface.BUTTON_NEGATIVE, TextUtils.isEmpty(cancelText)? cancelString: cancelText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (clickListener != null) {
                    clickListener.onClick(dialog, which);
                }
            }
        });

        setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                okButton = getButton(DialogInterface.BUTTON_POSITIVE);
            }
        });
    }

    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        validateTime(hourOfDay, minute);
    }

    /**
     * Here minute arrives as a spinner index and maxMinute holds an index, so the two compare
     * directly. With a cap at hour 22 and index 6, index 7 at hour 22 fails.
     */
    private boolean validateTime(int hour, int minute) {
        boolean valid = true;
        if (hour > maxHour || (hour == maxHour && minute > maxMinute))
            valid = false;

        // okButton is set only on show and tipView only in initViews, so either may be null here.
        if (okButton != null) {
            if (valid) {
                okButton.setEnabled(true);
            } else {
                okButton.setEnabled(false);
            }
        }
        if (tipView != null) {
            if (valid) {
                tipView.setVisibility(View.GONE);
            } else {
                tipView.setVisibility(View.VISIBLE);
            }
        }

        return valid;
    }

    @Override
    public Bundle onSaveInstanceState() {
        Bundle state = super.onSaveInstanceState();
        state.putInt("hour", timePicker.getCurrentHour());
        // The saved minute is the spinner index, and restore puts that index straight back into
        // the picker.
        state.putInt("minute", timePicker.getCurrentMinute());
        state.putBoolean("is24hour", timePicker.is24HourView());
        return state;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        int hour = savedInstanceState.getInt("hour");
        int minute = savedInstanceState.getInt("minute");
        timePicker.setIs24HourView(savedInstanceState.getBoolean("is24hour"));
        timePicker.setCurrentHour(hour);
        timePicker.setCurrentMinute(minute);
    }

    // Limits the platform's internal minute spinner to multiples of minuteStep.
    public void adjustMinutePicker() {
        try {
            // Finds the platform's internal minute NumberPicker by its id through reflection. Any
            // failure, such as a missing field or a different widget, is caught and printed.
            // The spinner then keeps its platform range and the dialog falls back to plain minutes.
            Class<?> classForid = Class.forName("com.android.internal.R$id");
            Field field = classForid.getField("minute");
            NumberPicker mMinuteSpinner = (NumberPicker) timePicker.findViewById(field.getInt(null));
            // With step 5 the spinner runs from 0 to 11 and shows the labels 00, 05 and so on up
            // to 55, one per index.
            mMinuteSpinner.setMinValue(0);
            mMinuteSpinner.setMaxValue((60 / minuteStep) - 1);
            List<String> displayedValues = new ArrayList<String>();
            for (int i = 0; i < 60; i += minuteStep) {
                displayedValues.add(String.format("%02d", i));
            }
            mMinuteSpinner.setDisplayedValues(displayedValues.toArray(new String[displayedValues.size()]));
        } catch (Exception e) {
            e.printStackTrace();
            // Falls back to plain minutes by multiplying the cap index and the picker's index
            // back, so index 7 becomes 35. The step of 1 then stops OK from scaling again.
            maxMinute = maxMinute * minuteStep;
            timePicker.setCurrentMinute(timePicker.getCurrentMinute() * minuteStep);
            minuteStep = 1;
        }
    }
}
