/*
 * Lets the user edit one Cup's capacity in the cup's own unit, showing its image and current
 * value. initViews fills the views and adds a text watcher that enables OK and warns while typing.
 * setupButtons wires Cancel directly and OK only once the dialog is shown, because okButton is
 * fetched in onShow. On OK, saveCapacity checks the text again, writes the parsed number into the
 * passed Cup, dismisses and calls onCapacitySaved; every cancel path hides the keyboard and calls
 * onCancelled. isValidCapacity is the one check used both while typing and on save.
 */
package com.seltavio.drinkwaterpro.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.seltavio.drinkwaterpro.R;
import com.seltavio.drinkwaterpro.model.Cup;
import com.seltavio.drinkwaterpro.util.NumberFormatter;
import com.seltavio.drinkwaterpro.util.ResourceHelper;
import com.seltavio.drinkwaterpro.util.UnitConversions;

public class CupCapacityDialog extends BaseDialog {

    /**
     * Receives the edited Cup after a successful save, or onCancelled when the dialog is
     * cancelled.
     */
    public interface OnCapacityChangeListener {
        void onCapacitySaved(Cup cup);
        void onCancelled();
    }

    private EditText capacityEdit;

    /**
     * The Cup being edited; saveCapacity changes its capacity in place and hands the same object
     * to the listener.
     */
    private Cup drinkLog;

    /**
     * Positive button, assigned only in onShow; the text watcher enables and disables it.
     */
    private Button okButton;

    private OnCapacityChangeListener listener;

    public CupCapacityDialog(Context context, Cup drinkLog, OnCapacityChangeListener listener) {
        super(context);
        this.drinkLog = drinkLog;
        this.listener = listener;
    }

    @Override
    int layoutId() {
        return R.layout.cup_capacity_edit_dialog;
    }

    @Override
    void initViews() {
        ImageView image = ((ImageView) findViewById(R.id.cup_image));
        image.setImageResource(ResourceHelper.getDrawableId(getContext(), drinkLog.getImage()));

        capacityEdit = (EditText) findViewById(R.id.cup_capacity_edit);
        // The current capacity is shown with one decimal through NumberFormatter.
        capacityEdit.setText(NumberFormatter.formatOneDecimal("" + drinkLog.getCapacity()));

        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty text or a lone "0" disables OK with no warning; text such as "0.0" or "00"
                // does not match and goes on to validation.
                if (s.toString().trim().equals("") || s.toString().trim().equals("0")) {
                    okButton.setEnabled(false);
                } else {
                    okButton.setEnabled(true);
                    String str = s.toString().trim();
                    if (str.equals("")) {
                        return;
                    }
                    // A trailing dot is still being typed; validate the digits only
                    if (str.indexOf(".") != -1) {
                        if (str.endsWith(".")) {
                            // Every dot is removed, so "12." is checked as 12, and "1.2." is
                            // checked as 12.
                            str = str.replace(".", "");
                            if (str.equals("")) {
                                return;
                            }
                        }
                    }
                    // A value that fails here only shows a toast; OK stays enabled and
                    // saveCapacity repeats the check on click.
                    if (!isValidCapacity(str)) {
                        Toast.makeText(getContext(), getContext().getString(R.string.number_invalid),
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        capacityEdit.addTextChangedListener(textWatcher);

        TextView capacityUnit = (TextView) findViewById(R.id.capacity_unit);
        // The unit label is the cup's unit in lower case, so "OZ" shows as "oz".
        capacityUnit.setText(drinkLog.getUnit().toLowerCase());

        configureSoftInput();
    }

    @Override
    void setupButtons() {
        setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(R.string.btnCancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // cancel() also runs the cancel listener below, which is where onCancelled
                        // is reported.
                        hideKeyboard();
                        cancel();
                    }
                });

        // The OK click is set on the button in onShow, so that a rejected value keeps the dialog
        // open.
        setButton(DialogInterface.BUTTON_POSITIVE, getContext().getString(R.string.btnOK),
                (DialogInterface.OnClickListener) null);

        setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                okButton = getButton(BUTTON_POSITIVE);
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideKeyboard();
                        saveCapacity();
                    }
                });
            }
        });

        // Runs whenever the dialog is cancelled, including through the Cancel button.
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                hideKeyboard();
                listener.onCancelled();
            }
        });
    }

    private void configureSoftInput() {
        // Requests the soft keyboard to be visible when the dialog window appears, so the capacity
        // field can be typed in at once.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // Uses the edit field's window token, so initViews must have run first.
        imm.hideSoftInputFromWindow(capacityEdit.getWindowToken(), 0);
    }

    protected void saveCapacity() {
        // The raw text is checked, not the dot-stripped form used while typing, so "12." parses as
        // 12 here but "1.2." is rejected.
        if (!isValidCapacity(capacityEdit.getText().toString())) {
            capacityEdit.requestFocus();
            Toast.makeText(getContext(), getContext().getString(R.string.number_invalid),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            // The text has just passed the same parse; the catch still keeps the dialog open with
            // a toast if it fails.
            double capacity = Double.valueOf(capacityEdit.getText().toString());
            drinkLog.setCapacity(capacity);
            // Dismiss comes before the callback, so the listener sees the dialog closed and the
            // Cup already updated.
            dismiss();
            listener.onCapacitySaved(drinkLog);
        } catch (Exception ex) {
            Toast.makeText(getContext(), getContext().getString(R.string.number_invalid),
                    Toast.LENGTH_SHORT).show();
            capacityEdit.requestFocus();
        }
    }

    // Parses the input and rejects values above the maximum cup size
    private boolean isValidCapacity(String str) {
        try {
            double capacity = Double.valueOf(str);
            // Ounce input is converted with ouncesToMl first, so both units are compared with the
            // same limit; the unit match ignores case.
            if ("OZ".equalsIgnoreCase(drinkLog.getUnit())) {
                capacity = UnitConversions.ouncesToMl(capacity);
            }
            // Only values above weightToCapacity(500.0) fail; zero or negative numbers pass this
            // check.
            if (capacity > UnitConversions.weightToCapacity(500.0)) {
                return false;
            }
        } catch (Exception e) {
            // Parse failures, such as empty text or "1.2.", return false.
            return false;
        }
        return true;
    }

}
