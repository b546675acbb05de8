/*
 * Lets the user change the amount of one drink record, either by typing it or by a four-step
 * slider of fractions of the record's amount. It also offers copy, delete and time actions through
 * Listener. The slider writes into the text field, and the text watcher validates that text into
 * capacity and enables or disables OK. save copies capacity into the DrinkRecord that was passed
 * in, changing that object in place before calling onRecordSaved. The OK button is only known once
 * the dialog has been shown, so validation before that updates the error text but not the button.
 */
package com.seltavio.drinkwaterpro.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.seltavio.common.DrawableLoader;
import com.seltavio.drinkwaterpro.R;
import com.seltavio.drinkwaterpro.model.DrinkRecord;
import com.seltavio.drinkwaterpro.util.DateFormatUtil;
import com.seltavio.drinkwaterpro.util.Preferences;
import com.seltavio.drinkwaterpro.util.ReminderHelper;
import com.seltavio.drinkwaterpro.util.UnitConversions;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Dialog to edit a drink intake record.
 */
public class RecordEditorDialog extends BaseDialog {
    private Button okButton;
    private ImageView copyButton;
    private ImageView deleteButton;
    private TextView timeText;
    private TextView capacityUnitText;
    private EditText capacityEdit;
    private SeekBar capacitySeekBar;
    private TextInputLayout capacityLayout;
    /**
     * Holds the last amount that passed validation, in the user's unit as typed rather than
     * converted to ml. It starts as the record's amount.
     */
    private double capacity;
    private DrinkRecord record;
    private boolean showCopyButton = true;
    /**
     * The slider step last applied. Starting at 4 (the full amount) means a first report of step 4
     * does not rewrite the text.
     */
    private int lastProgress = 4;
    private Listener listener;

    public RecordEditorDialog(Context context, DrinkRecord record, Listener listener, boolean showCopyButton) {
        super(context);
        this.record = record;
        this.listener = listener;
        this.showCopyButton = showCopyButton;
    }

    @Override
    int layoutId() {
        return R.layout.record_editor_dialog;
    }

    @Override
    void initViews() {
        initTimeAndButtons();
        initCapacityEdit();
        initCapacitySeekBar();
    }

    private void initTimeAndButtons() {
        timeText = (TextView) findViewById(R.id.time_textView);
        copyButton = (ImageView) findViewById(R.id.btn_copy);
        deleteButton = (ImageView) findViewById(R.id.btn_delete);
        // GONE rather than INVISIBLE, so a hidden copy button takes no space in the layout.
        if (showCopyButton) {
            copyButton.setVisibility(View.VISIBLE);
        } else {
            copyButton.setVisibility(View.GONE);
        }

        // Sets the delete icon's drawable to full opacity.
        deleteButton.getDrawable().setAlpha(255);

        timeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismisses first. A valid typed amount is then written into the caller's record
                // before onTimeClicked, so the record holds it; an invalid amount leaves the
                // record's amount unchanged.
                RecordEditorDialog.this.dismiss();
                if (validateCapacity()) {
                    record.setCapacity(capacity);
                }
                if (listener != null) {
                    listener.onTimeClicked();
                }
            }
        });

        // 24-hour display is the default when the clock24key preference is absent.
        boolean is24H = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("clock24key", true);
        try {
            Calendar c = Calendar.getInstance();
            // The stored time is expected as HH:mm. If it fails to parse, the catch below shows
            // the raw string as is.
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            c.setTime(sdf.parse(record.getTime()));
            if (is24H) {
                timeText.setText(DateFormatUtil.formatTime(c.getTime(), Locale.ENGLISH));
            } else {
                timeText.setText(DateFormatUtil.format12HourTime(c.getTime(), Locale.ENGLISH));
            }
        } catch (ParseException e) {
            e.printStackTrace();
            timeText.setText(record.getTime());
        }
        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RecordEditorDialog.this.dismiss();
                if (listener != null) {
                    listener.onCopyClicked();
                }
            }
        });
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RecordEditorDialog.this.dismiss();
                if (listener != null) {
                    listener.onDeleteClicked();
                }
            }
        });
    }

    private void initCapacitySeekBar() {
        capacitySeekBar = (SeekBar) findViewById(R.id.capacity_seekbar);
        DrawableLoader.styleSeekBar(getContext(), capacitySeekBar);

        capacitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Step 0 is not allowed and is pushed back to 1. The change event for step 1 then
                // sets one third of the amount.
                if (progress == 0) {
                    seekBar.setProgress(1);
                } else {
                    // Repeated reports of the same step are ignored, so the text is rewritten only
                    // on a real step change.
                    if (progress != lastProgress) {
                        lastProgress = progress;
                        Log.d("RecordEditor", "Progress:" + progress);
                        updateCapacity(progress);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    protected void updateCapacity(int progress) {
        // Each step is a fraction of the record's amount, which stays fixed until a save or a time
        // click. With 300, step 1 gives 100, step 2 gives 150, step 3 gives 200 and step 4 gives
        // 300. Any other step leaves capacity as it was.
        switch(progress) {
            case 1:
                capacity = record.getCapacity() / 3;
                break;
            case 2:
                capacity = record.getCapacity() / 2;
                break;
            case 3:
                capacity = record.getCapacity() * 2.0 / 3;
                break;
            case 4:
                capacity = record.getCapacity();
                break;
        }
        String pointless = ReminderHelper.parseWeightText("" + capacity, getContext());
        Log.d("RecordEditor", "Progress:" + progress + " Capcity:" + capacity + " Pointless:" + pointless);
        // Setting the text fires the text watcher, which validates it and overwrites capacity with
        // the parsed text value.
        capacityEdit.setText(pointless);
    }

    private void initCapacityEdit() {
        // Starting from the record's amount lets OK save the record unchanged when nothing was
        // edited.
        capacity = record.getCapacity();
        String pointless = ReminderHelper.parseWeightText("" + record.getCapacity(), getContext());

        capacityUnitText = (TextView) findViewById(R.id.capacity_unit_textview);
        String capacityUnit;
        // Any unit other than ml gets the oz label here, while validateCapacity converts only when
        // the unit is OZ.
        if (Preferences.getInstance(getContext()).getUserWaterUnit().equalsIgnoreCase("ml")) {
            capacityUnit = getContext().getString(R.string.ml);
        } else {
            capacityUnit = getContext().getString(R.string.oz);
        }
        capacityUnitText.setText(capacityUnit);

        capacityLayout = (TextInputLayout) findViewById(R.id.capacity_edit_layout);
        capacityEdit = capacityLayout.getEditText();
        capacityEdit.setVisibility(View.VISIBLE);
        // This text is set before the watcher below is attached, so the first value shown is not
        // validated.
        capacityEdit.setText(pointless);
        capacityEdit.setSelectAllOnFocus(true);
        capacityEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                validateCapacity();
                // Returning false leaves the editor action to its default handling once validation
                // has run.
                return false;
            }
        });
        capacityEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // Validates only when focus leaves the field, not when it arrives.
                if (!b) {
                    validateCapacity();
                }
            }
        });
        capacityEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                validateCapacity();
            }

        });
        capacityEdit.clearFocus();
    }

    @Override
    void setupButtons() {
        // OK goes through save, which changes nothing while the amount is invalid.
        setButton(BUTTON_POSITIVE, getContext().getString(R.string.btnOK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                save();
            }
        });
        setButton(BUTTON_NEGATIVE, getContext().getString(R.string.btnCancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Cancel only forwards to clickListener when one is set. It never writes capacity
                // into the record.
                if (clickListener != null) {
                    clickListener.onClick(dialog, whichButton);
                }
            }
        });
        setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(DialogInterface dialog) {
                // Keep the OK button so validation can enable or disable it
                okButton = getButton(BUTTON_POSITIVE);
            }
        });
    }


    /**
     * Disable the OK button and show an error message
     */
    private void showInvalidState() {
        showErrorMessage();
        // okButton stays null until the show listener has run, so this check is needed for early
        // validation.
        if (okButton != null) {
            okButton.setEnabled(false);
        }
    }

    private void showValidState() {
        if (okButton != null) {
            okButton.setEnabled(true);
        }
        // Removes the error that showErrorMessage set on the field.
        capacityLayout.setErrorEnabled(false);
    }

    private void showErrorMessage() {
        capacityLayout.setErrorEnabled(true);
        capacityLayout.setError(getContext().getString(R.string.number_invalid));
    }

    protected void save() {
        // On an invalid amount the record keeps its old amount and onRecordSaved is not called.
        if (validateCapacity()) {
            record.setCapacity(capacity);
            if (listener != null) {
                listener.onRecordSaved(record);
            }
            dismiss();
        }
    }

    /**
     * Empty or non-numeric text throws and is treated as invalid. In OZ mode the value is
     * converted to ml for the range check. It must exceed 0.000001 and not exceed
     * UnitConversions.weightToCapacity(500). On failure, capacity keeps its previous value.
     */
    private boolean validateCapacity() {
        boolean result = false;
        try {
            double d = Double.valueOf(capacityEdit.getText().toString());
            double mlValue;
            if ("OZ".equalsIgnoreCase(Preferences.getInstance(getContext()).getUserWaterUnit())) {
                mlValue = UnitConversions.ouncesToMl(d);
            } else {
                mlValue = d;
            }
            if ((mlValue < 0.000001) ||
                    (mlValue > UnitConversions.weightToCapacity(500))) {
                showInvalidState();
            } else {
                // Keeps the typed value d, not mlValue. In OZ mode, typing 10 is checked as 10
                // ounces in ml but stored as 10.
                capacity = d;
                showValidState();
                result = true;
            }
        } catch (Exception e) {
            showInvalidState();
        }
        return result;
    }

    /**
     * Callbacks for the dialog's four actions. Every call site checks for null, so the listener
     * may be null.
     */
    public interface Listener {
        void onRecordSaved(DrinkRecord r);
        void onCopyClicked();
        void onDeleteClicked();
        void onTimeClicked();
    }
}
