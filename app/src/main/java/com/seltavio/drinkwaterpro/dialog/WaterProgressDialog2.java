/*
 * Lets the user add an activity bonus, as a percent of the target's weight-based capacity, to the
 * daily water amount. initViews loads the adjustment record from Preferences, sets the seek bar
 * from the target's sport percent and marks the target as sports. The bar can be moved directly or
 * through one of four level rows that jump it to 0, 10, 20 or 40. Each move sets the percent to
 * progress over 100, recomputes the capacity through ReminderHelper.computeCapacity and refreshes
 * both texts. Changes live only in the loaded record until OK saves it, and cancel only notifies
 * the listener.
 */
package com.seltavio.drinkwaterpro.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.seltavio.common.DrawableLoader;
import com.seltavio.drinkwaterpro.R;
import com.seltavio.drinkwaterpro.model.WeightRecord;
import com.seltavio.drinkwaterpro.util.NumberFormatter;
import com.seltavio.drinkwaterpro.util.Preferences;
import com.seltavio.drinkwaterpro.util.ReminderHelper;
import com.seltavio.drinkwaterpro.util.UnitConversions;

public class WaterProgressDialog2 extends BaseDialog {

    private WeightRecord waterData;
    private SeekBar seekBar;
    private WaterProgressListener listener;
    private TextView percentText, totalText;

    public WaterProgressDialog2(Context context, WaterProgressListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    int layoutId() {
        return R.layout.water_progress_dialog;
    }

    @Override
    void initViews() {
        waterData = Preferences.getInstance(getContext()).getAdjustmentWater();
        percentText = (TextView)findViewById(R.id.percent_text);
        totalText = (TextView)findViewById(R.id.total_text);
        initSeekBar();
        bindLevelViews();
        updateTotalText();
    }

    private void initSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.water_seekbar);
        if (waterData.getTarget().isSports()) {
            // A percent of 0.25 gives progress 25. The value is rounded to the nearest step.
            seekBar.setProgress((int) Math.round(100 * waterData.getTarget().getSportPercent()));
        } else {
            // A target not in sports mode starts at 0%. Like every target, it is then marked as
            // sports below, so OK saves sports mode even at 0%.
            waterData.getTarget().setSportPercent(0);
            seekBar.setProgress(0);
        }
        waterData.getTarget().setSports(true);

        DrawableLoader.styleView(getContext(), seekBar);
        // The listener is attached after the initial progress is set, so opening the dialog does
        // not recompute the capacity; updateTotalText in initViews draws the starting text
        // instead.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser is ignored, so taps on the level rows, which call setProgress, take the
                // same path as drags.
                applyProgress(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekbar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekbar) {

            }
        });
    }

    private void bindLevelViews() {
        String userUnit = Preferences.getInstance(getContext()).getUserWaterUnit();
        String unitText;
        if (userUnit.equalsIgnoreCase("ML")) {
            unitText = getContext().getString(R.string.ml);
        } else {
            unitText = getContext().getString(R.string.oz);
        }

        // Level amounts are fractions of the target's weight capacity. For 2000 ml the rows show
        // 0, 200, 400 and 800 ml, matching progress 0, 10, 20 and 40.
        double capacity = waterData.getTarget().getWeightCapacity();
        if (userUnit.equalsIgnoreCase("OZ")) {
            capacity = UnitConversions.mlToOunces(capacity);
        }

        // Holds only a space and the unit label, which are appended after each number.
        String capacityText = " " + unitText;

        RelativeLayout level1 = (RelativeLayout) findViewById(R.id.level1_layout);
        level1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each row only moves the bar, and the seek bar listener does the recomputing.
                seekBar.setProgress(0);
            }
        });
        ((TextView)findViewById(R.id.level1_title)).setText(R.string.inactive);
        ((TextView)findViewById(R.id.level1_intake)).setText("0" + capacityText);

        RelativeLayout level2 = (RelativeLayout) findViewById(R.id.level2_layout);
        level2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                seekBar.setProgress(10);
            }
        });

        ((TextView)findViewById(R.id.level2_title)).setText(R.string.normal);
        ((TextView)findViewById(R.id.level2_intake)).setText(formatIntake(0.1 * capacity, unitText) + capacityText);

        RelativeLayout level3 = (RelativeLayout) findViewById(R.id.level3_layout);
        level3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                seekBar.setProgress(20);
            }
        });
        ((TextView)findViewById(R.id.level3_title)).setText(R.string.active);
        ((TextView)findViewById(R.id.level3_intake)).setText(formatIntake(0.2 * capacity, unitText) + capacityText);

        RelativeLayout level4 = (RelativeLayout) findViewById(R.id.level4_layout);
        level4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                seekBar.setProgress(40);
            }
        });
        ((TextView)findViewById(R.id.level4_title)).setText(R.string.very_active);
        ((TextView)findViewById(R.id.level4_intake)).setText(formatIntake(0.4 * capacity, unitText) + capacityText);
    }

    private String formatIntake(double intake, String unitText) {
        // The format is chosen from the displayed unit label, not the preference. A label equal to
        // ML, ignoring case, gets a whole number, and any other label gets one decimal.
        String format;
        if (unitText.equalsIgnoreCase("ML")) {
            format = NumberFormatter.formatInteger("" + intake);
        } else {
            format = NumberFormatter.formatOneDecimal("" + intake);
        }
        return format;
    }

    protected void applyProgress(int progress) {
        // Progress 25 becomes a sport percent of 0.25 before the capacity is recomputed from it.
        waterData.getTarget().setSportPercent(progress / 100.0);
        ReminderHelper.computeCapacity(waterData, getContext());
        updateTotalText();
    }

    private void updateTotalText() {
        percentText.setText(buildProgressText());
        // Shows the recomputed total capacity, not only the bonus: in ml as a whole number, or in
        // oz with one decimal after converting from ml.
        double capacity = waterData.getCapacity();
        String unitText;
        String unit = Preferences.getInstance(getContext()).getUserWaterUnit();
        if (unit.equalsIgnoreCase("ML"))
            unitText = getContext().getString(R.string.ml);
        else
            unitText = getContext().getString(R.string.oz);
        if (("OZ").equalsIgnoreCase(Preferences.getInstance(getContext()).getUserWaterUnit())) {
            double ounce = UnitConversions.mlToOunces(capacity);
            totalText.setText(getContext().getString(R.string.total)
                    + NumberFormatter.formatOneDecimal("" + ounce) + " " + unitText);
        } else {
            totalText.setText(getContext().getString(R.string.total)
                    + NumberFormatter.formatInteger("" + capacity) + " " + unitText);
        }
    }

    /**
     * Builds text such as "+20% (400 ml)" for a 2000 ml capacity at 20%. The percent is rounded
     * to an int.
     */
    private String buildProgressText() {
        StringBuilder text = new StringBuilder();
        text.append("+");
        text.append((int) Math.round(waterData.getTarget().getSportPercent() * 100));
        text.append("%");
        text.append(" (");
        if (("OZ").equalsIgnoreCase(Preferences.getInstance(getContext()).getUserWaterUnit())) {
            // The bonus is computed in ml from the weight capacity and percent, then converted, so
            // the ounce figure carries one decimal.
            double percentOfOunce = UnitConversions.mlToOunces(waterData.getTarget().getWeightCapacity()
                    * waterData.getTarget().getSportPercent());
            text.append(NumberFormatter.formatOneDecimal("" + percentOfOunce));
            text.append(" ").append(getContext().getString(R.string.oz));
        } else {
            text.append(NumberFormatter.formatInteger("" + waterData.getTarget().getWeightCapacity()
                    * waterData.getTarget().getSportPercent()));
            text.append(" ").append(getContext().getString(R.string.ml));
        }
        text.append(")");
        return text.toString();
    }

    @Override
    void setupButtons() {
        setButton(DialogInterface.BUTTON_POSITIVE, getContext().getString(R.string.btnOK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Saving happens only when a listener is set, and sports mode is set again before
                // the record is written.
                if (listener != null) {
                    waterData.getTarget().setSports(true);
                    saveAndNotify();
                }
            }
        });

        setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(R.string.btnCancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onCancelled();
                }
            }
        });

        // A cancel, such as the back key, reports onCancelled like the Cancel button, and neither
        // one saves the record.
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (listener != null) {
                    listener.onCancelled();
                }
            }
        });
    }

    protected void saveAndNotify() {
        // The record is written before onSaved, so a listener that reads Preferences sees the new
        // values.
        Preferences.getInstance(getContext()).setAdjustmentWater(waterData);
        if (listener != null) {
            listener.onSaved();
        }
    }

    /**
     * Callbacks for saving and for cancelling by button or back.
     */
    public interface WaterProgressListener {
        public void onSaved();
        public void onCancelled();
    }
}
