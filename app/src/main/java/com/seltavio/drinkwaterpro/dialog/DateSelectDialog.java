/*
 * Shows a date picker that starts at the given year, month and day and accepts only dates up to
 * the end of today. The picker reports each change to onDateChanged, which enables OK only while
 * isDateValid passes. OK checks again and then passes the picker's values to the supplied
 * OnDateSetListener. okButton is fetched in onShow, so it is null before the dialog is first
 * shown. The picker's date is saved and restored across instance state.
 */
package com.seltavio.drinkwaterpro.dialog;

import android.annotation.TargetApi;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.Toast;

import com.seltavio.common.DrawableLoader;
import com.seltavio.drinkwaterpro.R;

import java.util.Calendar;
import java.util.Date;

public class DateSelectDialog extends BaseDialog implements DatePicker.OnDateChangedListener {

    private Button okButton;

    private DatePicker datePicker;

    private final DatePickerDialog.OnDateSetListener dateSetListener;

    /**
     * Starting date for the picker; month is zero-based, as DatePicker uses it.
     */
    private int year;

    private int month;

    private int day;

    public DateSelectDialog(Context context,
                            DatePickerDialog.OnDateSetListener dateSetListener, int year,
                            int month, int day) {
        super(context);
        this.dateSetListener = dateSetListener;
        this.year = year;
        this.month = month;
        this.day = day;
    }

    @Override
    int layoutId() {
        return R.layout.date_picker_dialog;
    }

    @Override
    void setupButtons() {
        setButton(BUTTON_POSITIVE, getContext().getString(R.string.btnOK),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // An invalid date only gets a toast; the listener is not told.
                        if (!isDateValid()) {
                            Toast.makeText(getContext(), R.string.invalidate_date, Toast.LENGTH_SHORT).show();
                            return;
                        } else {
                            notifyDateSet();
                        }
                    }
                });
        setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(R.string.btnCancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // clickListener comes from BaseDialog; Cancel just forwards to it when it
                        // is set.
                        if (clickListener != null) {
                            clickListener.onClick(dialog, which);
                        }
                    }
                });

        setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                okButton = getButton(BUTTON_POSITIVE);
            }
        });
    }

    @Override
    void initViews() {
        initDatePicker();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void initDatePicker() {
        datePicker = (DatePicker) findViewById(R.id.datePicker);
        // Registers this dialog as the change listener, so every picker change goes to
        // onDateChanged.
        datePicker.init(year, month, day, this);
        // setCalendarViewShown and setMaxDate need API 11, which the TargetApi annotation covers.
        if (Build.VERSION.SDK_INT >= 11) {
            datePicker.setCalendarViewShown(false);
            Calendar c = Calendar.getInstance();
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.MILLISECOND, 0);
            // Midnight today plus one day minus one minute gives 23:59 today: from 14:30 it
            // becomes 00:00 today, then 00:00 tomorrow, then 23:59 today; seconds are not reset.
            c.add(Calendar.DAY_OF_YEAR, 1);
            c.add(Calendar.MINUTE, -1);
            datePicker.setMaxDate(c.getTimeInMillis());

            if (Build.VERSION.SDK_INT < 20) {
                // DrawableLoader.fixDatePicker is applied only below API 20.
                DrawableLoader.fixDatePicker(getContext(), datePicker);
            }
        }
    }

    // The selected date is valid up to the last minute of today
    protected boolean isDateValid() {
        // Same steps as the picker's max date: today at 23:59.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.MINUTE, -1);
        Date today = c.getTime();

        // The same Calendar is reused, so the selected day keeps the 23:59 time; picking today
        // gives an equal Date and passes, while tomorrow lands one day later and fails.
        c.set(Calendar.YEAR, datePicker.getYear());
        c.set(Calendar.MONTH, datePicker.getMonth());
        c.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());
        Date selectedDate = c.getTime();

        return !today.before(selectedDate);
    }

    private void notifyDateSet() {
        if (dateSetListener != null) {
            // clearFocus ends any pending text edit in the picker before its values are read.
            datePicker.clearFocus();
            dateSetListener.onDateSet(datePicker, datePicker.getYear(),
                    datePicker.getMonth(), datePicker.getDayOfMonth());
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public Bundle onSaveInstanceState() {
        Bundle state = super.onSaveInstanceState();
        // The keys "year", "month" and "day" must match those read in onRestoreInstanceState.
        state.putInt("year", datePicker.getYear());
        state.putInt("month", datePicker.getMonth());
        state.putInt("day", datePicker.getDayOfMonth());
        return state;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        int year = savedInstanceState.getInt("year");
        int month = savedInstanceState.getInt("month");
        int day = savedInstanceState.getInt("day");
        // Re-initialising also re-attaches this dialog as the change listener.
        datePicker.init(year, month, day, this);
    }

    @Override
    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // init resets the picker to the reported date and keeps this listener attached.
        datePicker.init(year, monthOfYear, dayOfMonth, this);
        // okButton is null until onShow, so a change before the dialog is shown skips the button
        // update.
        if (okButton != null) {
            if (!isDateValid()) {
                okButton.setEnabled(false);
            } else {
                okButton.setEnabled(true);
            }
        }
    }
}
