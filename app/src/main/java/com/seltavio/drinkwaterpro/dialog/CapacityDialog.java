/*
 * Lets the user type a water capacity in their chosen unit, ml or oz, and keeps it in ml.
 * initViews loads the adjustment WeightRecord from the shared Preferences instance and fills the
 * field with either a previously typed value or the stored yield, converted to ounces when the
 * unit is OZ. Each edit is parsed, converted back to ml and range-checked: a valid value is
 * written into the record and enables OK, while an invalid one shows an error and disables OK. OK
 * saves the record, the unit button stores the typed text for the next showing, and cancel reports
 * back through a posted callback.
 */
package com.seltavio.drinkwaterpro.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.seltavio.drinkwaterpro.R;
import com.seltavio.drinkwaterpro.model.WeightRecord;
import com.seltavio.drinkwaterpro.util.Preferences;
import com.seltavio.drinkwaterpro.util.ReminderHelper;
import com.seltavio.drinkwaterpro.util.UnitConversions;

public class CapacityDialog extends BaseDialog {

    private WeightRecord waterData;
    private TextInputLayout inputLayout;
    private EditText editText;
    private TextView unitText;
    private Button okButton;

    private CapacityDialogListener listener;

    /**
     * A separate Preferences instance made in the constructor, while the record itself is read and
     * saved through Preferences.getInstance.
     */
    private Preferences settings;

    public CapacityDialog(Context context, CapacityDialogListener listener) {
        super(context);
        settings = new Preferences(context);
        this.listener = listener;
    }

    @Override
    int layoutId() {
        return R.layout.capacity_dialog;
    }

    @Override
    void initViews() {
        waterData = Preferences.getInstance(getContext()).getAdjustmentWater();
        bindInput();
        // The flag is cleared only after bindInput has read it. A value stored by
        // commitCapacityText is therefore shown once, and later showings start from the stored
        // yield unless the flag is set again.
        settings.setShowInputValue(false);
    }

    private void bindInput() {
        inputLayout = (TextInputLayout) findViewById(R.id.capacity_edit_layout);
        editText = inputLayout.getEditText();
        unitText = (TextView) findViewById(R.id.capacity_unit);

        double capacity;
        // Both stored values are kept in ml, so each branch converts to ounces only for display
        // when the unit is OZ.
        if (settings.isShowInputValue()) {
            capacity = Double.valueOf(settings.getUserInputWaterInfo());
            if (("OZ").equalsIgnoreCase(settings.getUserWaterUnit()))
                capacity = UnitConversions.mlToOunces(capacity);
        } else {
            capacity = Double.valueOf(settings.getUserWaterYield());
            if (("OZ").equalsIgnoreCase(settings.getUserWaterUnit()))
                capacity = UnitConversions.mlToOunces(capacity);
        }

        // The double becomes text such as "2000.0" before ReminderHelper.parseWeightText formats
        // it. The text is set before the watcher is added, so filling the field does not run
        // validation.
        editText.setText(ReminderHelper.parseWeightText("" + capacity, getContext()));
        // Dark gray marks the prefilled value until the field gains focus, when the focus listener
        // switches it to black.
        editText.setTextColor(Color.DKGRAY);

        // Any unit other than ML, ignoring case, is labelled oz.
        unitText.setText((settings.getUserWaterUnit()).equalsIgnoreCase("ML")
                ? getContext().getString(R.string.ml) : getContext().getString(R.string.oz));

        TextWatcher inputTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String enteredText = s.toString().trim();
                try {
                    // Empty text or a lone "." throws here and lands in the catch, which marks the
                    // input invalid.
                    double capacity = Double.valueOf(enteredText);
                    if (("OZ").equalsIgnoreCase(settings.getUserWaterUnit())) {
                        capacity = UnitConversions.ouncesToMl(capacity);
                    }

                    // The check runs in ml after conversion: the ceiling is
                    // UnitConversions.weightToCapacity(500), and the floor of 0.0001 rejects zero
                    // and negatives. On invalid input the record keeps its last valid capacity.
                    if (capacity > UnitConversions.weightToCapacity(500) || capacity < 0.0001) {
                        showInvalidInput();
                    } else {
                        applyCapacity(capacity);
                        clearInvalidInput();
                    }
                } catch (Exception e) {
                    showInvalidInput();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };

        editText.addTextChangedListener(inputTextWatcher);
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (editText.hasFocus()) {
                    editText.setTextColor(Color.BLACK);
                }
            }
        });
        // Selecting all on focus lets the first keystroke replace the prefilled value, and the
        // keyboard is then requested visible for the focused field.
        editText.setSelectAllOnFocus(true);
        editText.requestFocus();
        setSoftInputMode2();
    }

    private void showInvalidInput() {
        showErrorMessage();
        okButton.setEnabled(false);
    }

    private void clearInvalidInput() {
        okButton.setEnabled(true);
        inputLayout.setErrorEnabled(false);
    }

    private void showErrorMessage() {
        inputLayout.setErrorEnabled(true);
        inputLayout.setError(getContext().getString(R.string.number_invalid));
    }

    private void setSoftInputMode2() {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    private void hideKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
        } catch (Exception e) {
            // ignored, e.g. when no view has focus
        }
    }

    @Override
    void setupButtons() {
        setButton(DialogInterface.BUTTON_POSITIVE, getContext().getString(R.string.btnOK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                hideKeyboard();
                // onSaved is called only after saveCapacity has written the record, so a listener
                // reading Preferences sees the new value.
                saveCapacity();
                if (listener != null) {
                    listener.onSaved();
                }
            }
        });

        setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(R.string.choose_unit), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                hideKeyboard();
                // Stores the typed value in ml before onUnitChosen, without saving the record.
                commitCapacityText();
                if (listener != null) {
                    listener.onUnitChosen();
                }
            }
        });

        setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // The positive button is looked up once the dialog is shown, after the buttons set
                // above exist; until then okButton is null.
                okButton = getButton(DialogInterface.BUTTON_POSITIVE);
            }
        });

        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                hideKeyboard();
                // Posting defers onCancelled to a later message on the current thread's looper,
                // after the cancel handling here has returned.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onCancelled();
                        }
                    }
                });
            }
        });
    }

    protected void saveCapacity() {
        Preferences.getInstance(getContext()).setAdjustmentWater(waterData);
        // The default yield follows the new capacity only when the current date equals the
        // switched date. On first boot the capacity is also kept as the user's first capacity.
        if (settings.getCurrentDate().equals(settings.getSwitchedDate())) {
            settings.setDefaultWaterYield(waterData.getCapacity());
        }
        if (settings.isFirstBoot())
            settings.setUserFirstCapacity(waterData.getCapacity());
    }

    private void applyCapacity(double capacity) {
        waterData.setCapacity(capacity);
        // The record is changed on every valid keystroke and then handed to
        // ReminderHelper.extractAdjustment; nothing is persisted until saveCapacity.
        ReminderHelper.extractAdjustment(waterData, getContext());
    }

    /**
     * Stores the typed value, in ml, for the next showing. A trailing dot is removed, so "12."
     * becomes "12". A lone "." falls back to the stored yield.
     */
    protected void commitCapacityText() {
        String enteredText = editText.getText().toString().trim();
        // Empty text skips this block and then fails to parse below, so it also falls back to the
        // stored yield.
        if (!enteredText.equals("") && enteredText.indexOf(".") != -1) {
            if (enteredText.endsWith(".")) {
                enteredText = enteredText.replace(".", "");
                if (enteredText.equals("")) {
                    settings.setUserInputWaterInfo(settings.getUserWaterYield());
                    return;
                }
            }
        }

        double capacity = 0.0;
        try {
            capacity = Double.valueOf(enteredText);
        } catch (Exception e) {
            settings.setUserInputWaterInfo(settings.getUserWaterYield());
            showInvalidInput();
            return;
        }

        if (("OZ").equalsIgnoreCase(settings.getUserWaterUnit())) {
            capacity = UnitConversions.ouncesToMl(capacity);
        }

        // Uses the same ml range as the text watcher, and out-of-range text stores the yield
        // instead of the typed value.
        if (capacity > UnitConversions.weightToCapacity(500) || capacity < 0.0001) {
            showInvalidInput();
            settings.setUserInputWaterInfo(settings.getUserWaterYield());
        } else {
            settings.setUserInputWaterInfo(capacity + "");
        }
    }

    /**
     * Callbacks for the three ways the dialog closes: OK, the unit button and cancel.
     */
    public interface CapacityDialogListener {
        public void onSaved();
        public void onUnitChosen();
        public void onCancelled();
    }
}
