/*
 * Lets the user change the signed water adjustment of the stored weight record and previews the
 * resulting daily total before saving. The record is loaded from Preferences in initViews. The
 * radio group picks the sign and the text field the magnitude, and each change goes through
 * applyAdjustment, which writes the signed value to the record and recomputes its capacity with
 * ReminderHelper. Amounts sit on the record in ml and are converted to and from ounces for display
 * when the user's unit is OZ. OK saves the record back to Preferences and notifies the listener;
 * cancelling notifies it through onCancel2.
 */
package com.seltavio.drinkwaterpro.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.seltavio.drinkwaterpro.R;
import com.seltavio.drinkwaterpro.model.WeightRecord;
import com.seltavio.drinkwaterpro.util.NumberFormatter;
import com.seltavio.drinkwaterpro.util.Preferences;
import com.seltavio.drinkwaterpro.util.ReminderHelper;
import com.seltavio.drinkwaterpro.util.UnitConversions;

public class AdjustmentDialog extends BaseDialog {

    /**
     * Working copy of the record: it changes as the user types but is persisted only in confirm.
     */
    private WeightRecord weightRecord;
    private AdjustmentListener listener;
    private TextView totalText;
    private RadioGroup radioGroup;
    private EditText adjustmentEdit;
    /**
     * Set only in the show listener, so validation and error display that touch it must run after
     * the dialog is shown.
     */
    private Button okButton;
    private TextInputLayout adjustmentLayout;
    private RadioButton negativeButton;
    private RadioButton positiveButton;

    public AdjustmentDialog(Context context, AdjustmentListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    int layoutId() {
        return R.layout.adjustment_dialog;
    }

    @Override
    void initViews() {
        // Every later step reads and changes this record, so it must be loaded before the radio
        // group and text field are set up.
        weightRecord = Preferences.getInstance(getContext()).getAdjustmentWater();
        totalText = (TextView) findViewById(R.id.total_text);
        setupRadioGroup();
        setupEditText();
    }

    private void setupRadioGroup() {
        radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
        negativeButton = (RadioButton) findViewById(R.id.negtive_btn);
        positiveButton = (RadioButton) findViewById(R.id.positive_btn);
        // The initial sign comes from the stored adjustment, and zero counts as positive.
        if (weightRecord.getTarget().getAdjustment() < 0) {
            radioGroup.check(negativeButton.getId());
        } else {
            radioGroup.check(positiveButton.getId());
        }
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                refreshAdjustment();
            }
        });
    }

    /**
     * Re-applies the magnitude already held on the record under the sign now selected, so flipping
     * the radio from positive to negative turns an adjustment of 200 into -200. Nothing is applied
     * when the field's text is invalid.
     */
    protected void refreshAdjustment() {
        if (validateInput()) {
            applyAdjustment(Math.abs(weightRecord.getTarget().getAdjustment()));
        }
    }

    private void setupEditText() {
        TextView unitText = (TextView) findViewById(R.id.water_unit);
        // Any unit other than ml, ignoring case, is labelled as ounces.
        String waterUnit = Preferences.getInstance(getContext()).getUserWaterUnit().equalsIgnoreCase("ml") ?
                getContext().getString(R.string.ml) : getContext().getString(R.string.oz);
        unitText.setText(waterUnit);
        adjustmentLayout = (TextInputLayout) findViewById(R.id.adjustment_edit_layout);
        adjustmentEdit = adjustmentLayout.getEditText();
        Preferences preferences = Preferences.getInstance(getContext());
        double adjustment = Math.abs(weightRecord.getTarget().getAdjustment());
        // The field shows only the magnitude, and the sign is carried by the radio group.
        if (preferences.getUserWaterUnit().equalsIgnoreCase("OZ")) {
            adjustment = UnitConversions.mlToOunces(adjustment);
        }
        adjustmentEdit.setText(NumberFormatter.formatOneDecimal("" + adjustment));
        // Registered after the initial setText, so filling the field does not itself trigger an
        // adjustment.
        TextWatcher textWatcher = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String text = s.toString().trim();
                if (!text.equals("")) {
                    // A trailing dot removes every dot, so "5." becomes "5". A lone "."
                    // becomes empty and sets the adjustment to 0.
                    if (text.indexOf(".") != -1 && text.endsWith(".")) {
                        text = text.replace(".", "");
                        if (text.equals("")) {
                            applyAdjustment(0);
                            return;
                        }
                    }
                    double adjustment;
                    try {
                        // Unparsable text shows the error and leaves the record as it was.
                        adjustment = Double.valueOf(text);
                    } catch (Exception e) {
                        showInputError();
                        return;
                    }
                    if (validateInput()) {
                        Preferences preferences = Preferences.getInstance(getContext());
                        if (preferences.getUserWaterUnit().equalsIgnoreCase("OZ")) {
                            adjustment = UnitConversions.ouncesToMl(adjustment);
                        }
                        applyAdjustment(adjustment);
                    }
                } else {
                    // An empty field means no adjustment, applied under the current sign.
                    applyAdjustment(0);
                }
            }

            public void afterTextChanged(Editable s) {

            }
        };
        adjustmentEdit.addTextChangedListener(textWatcher);
        // Focusing selects the whole value, so typing replaces it.
        adjustmentEdit.setSelectAllOnFocus(true);
        adjustmentEdit.requestFocus();
        setInputModeResize();
    }

    private void setInputModeResize() {
        // Asks for the soft keyboard to be shown along with the dialog.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    private void hideKeyboard() {
        try {
            InputMethodManager manager = (InputMethodManager) getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            // Any exception, for example when no view has focus, is swallowed so that closing the
            // dialog carries on.
            manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_IMPLICIT_ONLY);
        }catch (Exception ioe){

        }
    }

    /**
     * Expects a non-negative magnitude in ml. The checked radio button decides the sign written to
     * the record, and the capacity is recomputed before the total is shown.
     */
    protected void applyAdjustment(double adjustment) {
        if (radioGroup.getCheckedRadioButtonId() == positiveButton.getId()) {
            weightRecord.getTarget().setAdjustment(adjustment);
        } else {
            weightRecord.getTarget().setAdjustment(-adjustment);
        }
        ReminderHelper.computeCapacity(weightRecord, getContext());
        updateTotalText(weightRecord.getCapacity());
    }

    private void updateTotalText(double capacity) {
        // Capacity arrives in ml and is converted only for OZ users.
        double total = "OZ".equalsIgnoreCase(Preferences.getInstance(getContext()).getUserWaterUnit())
                ? UnitConversions.mlToOunces(capacity) : capacity;
        String unit = Preferences.getInstance(getContext()).getUserWaterUnit().equalsIgnoreCase("ml")
                ? getContext().getString(R.string.ml) : getContext().getString(R.string.oz);
        totalText.setText(getContext().getString(R.string.total) + NumberFormatter.formatOneDecimal("" + total)
                + " " + unit);
    }

    /**
     * Tries the typed value on the record to compute and show the total, then restores the
     * original adjustment, so the record is unchanged on return. Totals below 0 or above
     * UnitConversions.weightToCapacity(500) are rejected, as is unparsable text; an invalid value
     * disables OK.
     */
    private boolean validateInput() {
        boolean valid = true;
        try {
            double originAdjustment = weightRecord.getTarget().getAdjustment();
            // The field's text is read in the user's unit and converted to ml before the trial.
            double newAdjustment = Double.valueOf(adjustmentEdit.getText().toString());
            if (Preferences.getInstance(getContext()).getUserWaterUnit().equalsIgnoreCase("OZ")) {
                newAdjustment = UnitConversions.ouncesToMl(newAdjustment);
            }
            if (radioGroup.getCheckedRadioButtonId() == negativeButton.getId()) {
                weightRecord.getTarget().setAdjustment(-newAdjustment);
            } else {
                weightRecord.getTarget().setAdjustment(newAdjustment);
            }
            ReminderHelper.computeCapacity(weightRecord, getContext());
            double newTotal = weightRecord.getCapacity();
            updateTotalText(newTotal);
            weightRecord.getTarget().setAdjustment(originAdjustment);
            ReminderHelper.computeCapacity(weightRecord, getContext());
            // The bounds are checked against the trial total computed above, after the record has
            // already been restored.
            if (newTotal > UnitConversions.weightToCapacity(500) || newTotal < 0) {
                showInputError();
                valid = false;
            } else {
                okButton.setEnabled(true);
                adjustmentLayout.setErrorEnabled(false);
            }
        } catch (Exception e) {
            showInputError();
            valid = false;
        }
        return valid;
    }

    private void showInputError() {
        okButton.setEnabled(false);
        adjustmentLayout.setErrorEnabled(true);
        adjustmentLayout.setError(getContext().getString(R.string.number_invalid));
    }

    @Override
    protected void setupButtons() {
        super.setButton(BUTTON_POSITIVE, getContext().getString(R.string.btnOK),
                new OnClickListener() {

                    public void onClick(
                            DialogInterface dialog,
                            int which) {
                        hideKeyboard();
                        dismiss();
                        // Saving happens only here, after the keyboard is hidden and the dialog
                        // dismissed.
                        confirm();
                    }
                });
        super.setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(R.string.btnCancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog,
                                        final int which) {
                        hideKeyboard();
                        dismiss();
                        // cancel() fires the cancel listener below, so both this button and a back
                        // press end in onCancel2.
                        AdjustmentDialog.this.cancel();
                    }
                });
        super.setOnCancelListener(new OnCancelListener() {

            public void onCancel(DialogInterface dialogInterface) {
                hideKeyboard();
                dismiss();
                // The listener call is posted to the current thread's handler, so it runs after
                // this cancel callback has returned.
                Handler handler = new Handler();
                handler.post(new Runnable() {
                    public void run() {
                        listener.onCancel2();
                    }
                });

            }
        });
        super.setOnShowListener(new OnShowListener() {
            public void onShow(DialogInterface dialog) {
                // Buttons exist only once the dialog is shown. The initial refresh then validates
                // the prefilled text and shows its total.
                okButton = getButton(BUTTON_POSITIVE);
                refreshAdjustment();
            }
        });

    }

    protected void confirm() {
        Preferences.getInstance(getContext()).setAdjustmentWater(weightRecord);
        // The listener is optional on this path.
        if (listener != null) {
            listener.onConfirm();
        }

    }

    /**
     * Callbacks for the owner: onConfirm after the record has been saved, onCancel2 after
     * cancellation.
     */
    public interface AdjustmentListener {
        void onConfirm();

        void onCancel2();
    }
}
