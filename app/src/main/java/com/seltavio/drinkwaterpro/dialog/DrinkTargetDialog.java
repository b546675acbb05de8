/*
 * Shows a full-screen breakdown of the daily water target kept in Preferences: the total, the
 * weight-based amount, a manual adjustment, and hot-day and sports extras, in ml or oz according
 * to the user's water unit. Tapping a row dismisses the dialog and forwards the choice to
 * OnTargetActionListener. The hot and sports check boxes instead change the stored target on the
 * spot: each toggle updates the WeightRecord, recomputes its capacity through
 * ReminderHelper.computeCapacity, saves it back and calls initViews again to redraw every value.
 * Tapping the background or Cancel cancels the dialog, which reports onDismissed.
 */
package com.seltavio.drinkwaterpro.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.seltavio.drinkwaterpro.R;
import com.seltavio.drinkwaterpro.model.WeightRecord;
import com.seltavio.drinkwaterpro.util.NumberFormatter;
import com.seltavio.drinkwaterpro.util.Preferences;
import com.seltavio.drinkwaterpro.util.ReminderHelper;
import com.seltavio.drinkwaterpro.util.UnitConversions;

public class DrinkTargetDialog extends BaseDialog {

    /**
     * Actions the host handles after the dialog has dismissed itself; onDismissed comes from the
     * cancel listener.
     */
    public interface OnTargetActionListener {
        void onTotalClicked();
        void onWeightClicked();
        void onAdjustmentClicked();
        void onHotClicked();
        void onSportsClicked();
        void onOkClicked();
        void onDeleteClicked();
        void onDismissed();
    }

    private Preferences settings;

    /**
     * Target record loaded from Preferences in initViews; the check-box handlers change it and
     * save it back.
     */
    private WeightRecord dailyWater;

    private OnTargetActionListener listener;

    /**
     * Decides in setupActionButtons whether the delete button is shown and clickable.
     */
    private boolean showDeleteButton;

    public DrinkTargetDialog(Context context, OnTargetActionListener listener, boolean showDeleteButton) {
        super(context, R.style.dialog_theme_transparent);
        this.listener = listener;
        this.showDeleteButton = showDeleteButton;
        settings = Preferences.getInstance(context);

        // The window fills the screen, and the soft keyboard is kept hidden.
        this.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    int layoutId() {
        return R.layout.drink_target_dialog;
    }

    @Override
    void initViews() {
        // initViews runs again after each toggle, so the buttons and every listener below are set
        // again each time.
        setupActionButtons();

        RelativeLayout rootLayout = (RelativeLayout) findViewById(R.id.root_layout);
        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // cancel() runs the OnCancelListener set in setupActionButtons, so a background
                // tap ends in onDismissed.
                cancel();
            }
        });

        // Re-read on every initViews, so after a toggle the values come from the record just
        // saved.
        dailyWater = Preferences.getInstance(getContext()).getAdjustmentWater();

        final TextView totalWater = (TextView) findViewById(R.id.total_water);
        LinearLayout totalLayout = (LinearLayout) findViewById(R.id.total_layout);
        totalLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.onTotalClicked();
                }
            }
        });

        LinearLayout weightLayout = (LinearLayout) findViewById(R.id.weight_layout);
        weightLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.onWeightClicked();
                }
            }
        });

        // The label is kg when the setting is "kg" in any case, otherwise lbs; the number from
        // getWeight2 is joined to it with no space.
        String weightUnit = settings.getWeightUnit().equalsIgnoreCase("kg") ?
                getContext().getString(R.string.kg) : getContext().getString(R.string.lbs);
        ((TextView) findViewById(R.id.weight_text)).
                setText(settings.getWeight2() + weightUnit);

        final TextView weightBaseWater = (TextView) findViewById(R.id.weight_base_water);

        LinearLayout adjustmentLayout = (LinearLayout) findViewById(R.id.adjustment_layout);
        adjustmentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.onAdjustmentClicked();
                }
            }
        });

        final TextView adjustmentWater = (TextView) findViewById(R.id.adjustment_water);

        CheckBox hotCheckBox = (CheckBox) findViewById(R.id.checkbox_hot_day);
        hotCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateHot(isChecked);
            }
        });
        LinearLayout hotLayout = (LinearLayout) findViewById(R.id.hot_layout);
        hotLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                listener.onHotClicked();
            }
        });

        final TextView hotDayWater = (TextView) findViewById(R.id.hot_day_water);

        CheckBox sportsCheckBox = (CheckBox) findViewById(R.id.checkbox_sports);
        sportsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                updateSports(isChecked);
            }
        });
        LinearLayout sportsLayout = (LinearLayout) findViewById(R.id.sports_layout);
        sportsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                listener.onSportsClicked();
            }
        });

        final TextView sportsWater = (TextView) findViewById(R.id.sports_water);
        // The sports amount text is also clickable and acts like its row.
        sportsWater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                listener.onSportsClicked();
            }
        });

        // CompoundButton notifies only when its state changes, so restoring the stored state here
        // calls no update, and re-running initViews after a toggle does not toggle again.
        hotCheckBox.setChecked(dailyWater.getTarget().isHot());
        sportsCheckBox.setChecked(dailyWater.getTarget().isSports());

        // Values are stored in ml; ML shows whole numbers, while any other unit converts with
        // mlToOunces and shows one decimal.
        if (settings.getUserWaterUnit().equalsIgnoreCase("ML")) {
            String unit = getContext().getString(R.string.ml);
            totalWater.setText(NumberFormatter.formatInteger("" + dailyWater.getCapacity())
                    + " " + unit);
            weightBaseWater.setText(NumberFormatter.formatInteger("" + dailyWater.getTarget().getWeightCapacity())
                    + " " + unit);
            // Zero and positive adjustments get a "+" sign; negative ones already carry their
            // minus.
            if (dailyWater.getTarget().getAdjustment() >= 0) {
                adjustmentWater.setText("+" + NumberFormatter.formatInteger("" + dailyWater.getTarget().getAdjustment())
                        + " " + unit);
            } else {
                adjustmentWater.setText(NumberFormatter.formatInteger("" + dailyWater.getTarget().getAdjustment())
                        + " " + unit);
            }
            if (dailyWater.getTarget().isHot()) {
                // The hot extra is the weight-based amount times getHotPercent, so 2000 ml times
                // 0.1 shows "+200 ml"; unchecked shows "+0".
                hotDayWater.setText("+" + NumberFormatter.formatInteger(
                        "" + (dailyWater.getTarget().getWeightCapacity() *
                                dailyWater.getTarget().getHotPercent())) + " " + unit);
            } else {
                hotDayWater.setText("+0 " + unit);
            }
            if (dailyWater.getTarget().isSports()) {
                // The sports extra follows the same rule with getSportPercent.
                sportsWater.setText("+" + NumberFormatter.formatInteger("" + (dailyWater.getTarget().getWeightCapacity()
                        * dailyWater.getTarget().getSportPercent())) + " " + unit);
            } else {
                sportsWater.setText("+0 " + unit);
            }
        } else {
            String unit = getContext().getString(R.string.oz);
            totalWater.setText(NumberFormatter.formatOneDecimal("" + UnitConversions.mlToOunces(
                    dailyWater.getCapacity())) + " " + unit);
            weightBaseWater.setText(NumberFormatter.formatOneDecimal("" + UnitConversions.mlToOunces(
                    dailyWater.getTarget().getWeightCapacity())) + " " + unit);
            // In oz, zero is written as a literal "+0 oz" instead of going through the formatter.
            if (dailyWater.getTarget().getAdjustment() > 0) {
                adjustmentWater.setText("+" + NumberFormatter.formatOneDecimal("" + UnitConversions.mlToOunces(
                        dailyWater.getTarget().getAdjustment())) + " " + unit);
            } else if (dailyWater.getTarget().getAdjustment() == 0) {
                adjustmentWater.setText("+0 " + unit);
            } else {
                adjustmentWater.setText(NumberFormatter.formatOneDecimal("" + UnitConversions.mlToOunces(
                        dailyWater.getTarget().getAdjustment())) + " " + unit);
            }
            if (dailyWater.getTarget().isHot()) {
                hotDayWater.setText("+" + NumberFormatter.formatOneDecimal("" + UnitConversions.mlToOunces(
                        dailyWater.getTarget().getWeightCapacity()
                                * dailyWater.getTarget().getHotPercent())) + " " + unit);
            } else {
                hotDayWater.setText("+0 " + unit);
            }
            if (dailyWater.getTarget().isSports()) {
                sportsWater.setText("+" + NumberFormatter.formatOneDecimal("" + UnitConversions.mlToOunces(
                        dailyWater.getTarget().getWeightCapacity()
                                * dailyWater.getTarget().getSportPercent())) + " " + unit);
            } else {
                sportsWater.setText("+0 " + unit);
            }
        }

        ImageView editIcon = (ImageView) findViewById(R.id.total_edit_icon);
        // SRC_IN keeps the icon's shape and replaces its colour with the fixed tint.
        editIcon.setColorFilter(Color.parseColor("#A8E7B6"), PorterDuff.Mode.SRC_IN);
    }

    /**
     * Both toggle handlers follow one order: change the flag, recompute the record's capacity,
     * store it, then rebuild the views from the store.
     */
    protected void updateSports(boolean isChecked) {
        dailyWater.getTarget().setSports(isChecked);
        ReminderHelper.computeCapacity(dailyWater, getContext());
        Preferences.getInstance(getContext()).setAdjustmentWater(dailyWater);
        initViews();
    }

    protected void updateHot(boolean isChecked) {
        dailyWater.getTarget().setHot(isChecked);
        ReminderHelper.computeCapacity(dailyWater, getContext());
        Preferences.getInstance(getContext()).setAdjustmentWater(dailyWater);
        initViews();
    }

    /**
     * Wires the layout's own OK, Cancel and delete buttons, and the cancel listener shared by
     * every cancel path.
     */
    void setupActionButtons() {
        Button okButton = (Button) findViewById(R.id.btn_ok);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                listener.onOkClicked();
            }
        });

        Button cancelButton = (Button) findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                cancel();
            }
        });

        Button deleteButton = (Button) findViewById(R.id.delete_all);
        for (Drawable drawable : deleteButton.getCompoundDrawables()) {
            if (drawable != null) {
                // mutate() gives this button its own drawable state, so the alpha of 127 out of
                // 255 does not change other users of the same drawable.
                drawable.mutate().setAlpha(127);
            }
        }

        if (showDeleteButton) {
            deleteButton.setVisibility(View.VISIBLE);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    if (listener != null) {
                        listener.onDeleteClicked();
                    }
                }
            });
        } else {
            // INVISIBLE hides the button but keeps its space in the layout.
            deleteButton.setVisibility(View.INVISIBLE);
        }

        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                listener.onDismissed();
            }
        });
    }

    /**
     * No dialog-level buttons; the layout's buttons are set up in setupActionButtons.
     */
    @Override
    void setupButtons() {

    }
}
