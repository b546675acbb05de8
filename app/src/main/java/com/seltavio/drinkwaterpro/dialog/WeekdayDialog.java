/*
 * Builds a multi-choice AlertDialog listing the locale's seven weekday names and tracks the
 * checked days as a bit mask, where bit i stands for the i-th name. The constructor creates the
 * builder and the list. Custom button labels must be set before create(), which adds the buttons
 * and builds the dialog. Each tap flips one bit, and the positive button is disabled while no day
 * is checked. OK reports the mask, and Cancel calls onCancelled.
 */
package com.seltavio.drinkwaterpro.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.widget.Button;

import com.seltavio.drinkwaterpro.R;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.List;

public class WeekdayDialog {
    private Context context;
    private WeekdayDialogListener listener;
    private AlertDialog.Builder builder;
    /**
     * The constructor replaces this value with its argument before any use.
     */
    private int selectedDays = 0x7f;
    private Button positiveButton;
    private String positiveText;
    private String negativeText;
    private AlertDialog dialog;

    public WeekdayDialog(Context context, int selectedDays, WeekdayDialogListener listener) {
        this.context = context;
        builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.select_weekdays);
        this.selectedDays = selectedDays;
        this.listener = listener;
        buildWeekdays();
    }

    public WeekdayDialog setPositiveText(int id) {
        positiveText = context.getString(id);
        return this;
    }

    public WeekdayDialog setNegativeText(int id) {
        negativeText = context.getString(id);
        return this;
    }

    /**
     * The positive button is looked up on show because AlertDialog creates its buttons only then.
     * From that point its enabled state matches the starting mask.
     */
    public Dialog create() {
        setupButtons();
        dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			
			@Override
			public void onShow(DialogInterface dialog) {
				updatePositiveEnabled();
			}
		});
        return dialog;
    }
    
	private void updatePositiveEnabled() {
        positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        positiveButton.setEnabled(selectedDays != 0);
	}

	private void buildWeekdays() {
        // getWeekdays returns an empty entry at index 0 followed by Sunday through Saturday, so
        // skipping empty strings leaves seven names in that order, and bit 0 means Sunday.
        String[] localWeekdays = new DateFormatSymbols(
                context.getResources().getConfiguration().locale).getWeekdays();
        List<String> weekdays = new ArrayList<String>();
        for (String str : localWeekdays) {
            if (str.equals("")) {
                continue;
            }
            weekdays.add(str);
        }
        String[] weekdaysArray = new String[7];
        boolean[] booleanSelected = new boolean[7];
        for (int i = 0; i < booleanSelected.length; i++) {
            // Bit i of the mask checks item i: mask 5 (binary 101) checks Sunday and Tuesday.
            booleanSelected[i] = (((selectedDays >> i) & 1)) == 1;
        }
        builder.setMultiChoiceItems(weekdays.toArray(weekdaysArray), booleanSelected,
                new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        toggleDay(which);
                    }
                });
    }

    private void setupButtons() {
        {
            String text = context.getString(R.string.btnOK);
            // An unset or empty custom label falls back to the default OK text; the negative
            // button below follows the same rule.
            if (!TextUtils.isEmpty(positiveText)) {
                text = positiveText;
            }
            builder.setPositiveButton(text, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (listener != null) {
                                listener.onDaysChosen(selectedDays);
                            }
                        }
                    });
        }
        {
            String text = context.getString(R.string.btnCancel);
            if (!TextUtils.isEmpty(negativeText)) {
                text = negativeText;
            }
            builder.setNegativeButton(text, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (listener != null) {
                                listener.onCancelled();
                            }
                        }
                    });
        }
    }

    /**
     * Called from the list click handler, which runs only while the dialog is shown, after
     * positiveButton has been set on show. A clear bit is set with OR, and a set bit is cleared
     * with XOR. For example, mask 5 with day 2 gives 5 ^ 4 = 1, and a second tap gives 1 | 4 = 5.
     */
    protected void toggleDay(int day) {
        if (((selectedDays >> day) & 1) == 0) {
            selectedDays |= (1 << day);
        } else {
            selectedDays ^= (1 << day);
        }
        // An empty mask disables OK, so OK cannot report a mask of 0.
        if (selectedDays == 0) {
            positiveButton.setEnabled(false);
        } else {
            positiveButton.setEnabled(true);
        }
    }

    public interface WeekdayDialogListener {
        public void onDaysChosen(int days);

        public void onCancelled();
    }
}
