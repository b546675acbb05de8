/*
 * Shows a time picker whose choice can be capped at a latest hour and minute. The constructor
 * holds the starting time, setMaxTime lowers it to the cap, and initTimePicker copies it into the
 * picker, so setMaxTime changes the starting time only when called before the views are built.
 * Every picker change runs validateTime, which disables OK and shows the tip view past the cap,
 * and OK checks again before passing hour and minute to the listener. Saved instance state carries
 * the picker's hour, minute and 24-hour mode.
 */
package com.seltavio.drinkwaterpro.dialog;

import android.annotation.TargetApi;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.TimePicker;

import com.seltavio.common.DrawableLoader;
import com.seltavio.drinkwaterpro.R;

import java.util.Calendar;

public class SimpleTimePickerDialog extends BaseDialog
        implements TimePicker.OnTimeChangedListener {

    private TimePickerDialog.OnTimeSetListener timeSetListener;
    private TimePicker timePicker;
    private int hour;
    private int minute;
    private String positiveText;
    private String negativeText;
    /**
     * The default cap of 23:59 lets every time of day pass validateTime until setMaxTime is
     * called.
     */
    private int maxHour = 23;
    private int maxMinute = 59;
    private boolean is24Hour;

    private Button okButton;
    private TextView tipView;

    public SimpleTimePickerDialog(Context context, TimePickerDialog.OnTimeSetListener timeSetListener,
                                  int hour, int minute, boolean is24Hour) {
        super(context);
        this.timeSetListener = timeSetListener;
        this.hour = hour;
        this.minute = minute;
        this.is24Hour = is24Hour;
    }

    public void setMaxTime(int maxHour, int maxMinute) {
        this.maxHour = maxHour;
        this.maxMinute = maxMinute;
        // Both calendars share today's date, so only hour and minute decide the order. With a
        // 22:00 cap, a start of 23:15 becomes 22:00, while 21:40 is kept.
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

    /**
     * Resolved at once and read by setupButtons. If left unset or empty, the button shows the OK
     * or Cancel string.
     */
    public SimpleTimePickerDialog setPositiveText(int positiveResId) {
        positiveText = getContext().getString(positiveResId);
        return this;
    }
    public SimpleTimePickerDialog setNegativeText(int negativeResId) {
        negativeText = getContext().getString(negativeResId);
        return this;
    }

    @Override
    int layoutId() {
        return R.layout.time_picker_dialog;
    }

    @Override
    void initViews() {
        initTimePicker();
        initTipView();
    }

    private void initTipView() {
        tipView = (TextView) findViewById(R.id.tip);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void initTimePicker() {
        timePicker = (TimePicker) findViewById(R.id.dialog_time);
        timePicker.setIs24HourView(is24Hour);
        timePicker.setCurrentHour(hour);
        timePicker.setCurrentMinute(minute);
        timePicker.setOnTimeChangedListener(this);
        // Extra styling from DrawableLoader is applied only on Honeycomb and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            DrawableLoader.styleView(getContext(), timePicker);
        }
    }

    @Override
    void setupButtons() {
        String oKString = getContext().getString(R.string.btnOK);
        setButton(DialogInterface.BUTTON_POSITIVE, TextUtils.isEmpty(positiveText)? oKString: positiveText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (timeSetListener != null) {
                    // Clearing focus lets a value still being typed into the picker be committed
                    // before it is read.
                    timePicker.clearFocus();
                    // An over-cap time returns without calling the listener, and with no listener
                    // OK does nothing here.
                    if (!validateTime(timePicker.getCurrentHour(), timePicker.getCurrentMinute()))
                        return;

                    timeSetListener.onTimeSet(timePicker, timePicker.getCurrentHour(), timePicker.getCurrentMinute());
                }
            }
        });

        String cancelString = getContext().getString(R.string.btnCancel);
        setButton(DialogInterface.BUTTON_NEGATIVE, TextUtils.isEmpty(negativeText)? cancelString: negativeText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel does nothing itself and forwards to clickListener only when it is set.
                if (clickListener != null) {
                    clickListener.onClick(dialog, which);
                }
            }
        });

        setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Until this runs okButton is null, and validateTime skips it.
                okButton = getButton(DialogInterface.BUTTON_POSITIVE);
            }
        });
    }

    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        validateTime(hourOfDay, minute);
    }

    private boolean validateTime(int hour, int minute) {
        boolean valid = true;
        // With a 22:30 cap, 22:31 and 23:00 fail while 22:30 and 21:59 pass.
        if (hour > maxHour || (hour == maxHour && minute > maxMinute))
            valid = false;

        // okButton is set only on show and tipView only in initViews, so either may still be null
        // when this runs.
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
        // The keys hold the picker's current values rather than the constructor's, so a restored
        // dialog shows what the user had chosen.
        state.putInt("hour", timePicker.getCurrentHour());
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
}
