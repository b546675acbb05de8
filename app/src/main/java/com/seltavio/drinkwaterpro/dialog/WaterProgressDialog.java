/*
 * Lets the user add a hot-weather percentage on top of the day's water target, with a slider in
 * whole-percent steps or four preset rows. The day's WeightRecord is read from Preferences when
 * the views are built and changed in memory as the slider moves. Each slider change stores
 * progress / 100 as the hot percent, calls ReminderHelper.computeCapacity on the day, then
 * refreshes the percent and total labels. OK writes the record back and reports onConfirmed; any
 * cancel reports onCancelled.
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

public class WaterProgressDialog extends BaseDialog {

    /**
     * Required: both callbacks are called without a null check.
     */
    private Listener listener;

    public WaterProgressDialog(Context context, Listener listener) {
        super(context);
        this.listener = listener;
    }

    private TextView percentText;
    private TextView totalText;
    /**
     * The adjustment record loaded in initViews. Its target's hot percent changes as the slider
     * moves.
     */
    private WeightRecord day;
    private SeekBar waterSeekBar;

    @Override
    int layoutId() {
        return R.layout.water_progress_dialog;
    }

    @Override
    void initViews() {
        // Loaded first because the seek bar, the preset rows and the labels all read it.
        day = Preferences.getInstance(getContext()).getAdjustmentWater();
        percentText = findViewById(R.id.percent_text);
        totalText = findViewById(R.id.total_text);
        setupSeekBar();
        setupLevels();
        updateLabels();
    }

    private void setupSeekBar() {
        waterSeekBar = findViewById(R.id.water_seekbar);
        if (day.getTarget().isHot()) {
            // The stored percent is a fraction, so 0.10 becomes progress 10. The value is
            // rounded: 0.29 * 100 is 28.999999999999996 in double, which rounds to 29.
            waterSeekBar.setProgress((int) Math.round(day.getTarget().getHotPercent() * 100));
        } else {
            // When hot mode was off, the stored percent is reset so the dialog opens at zero.
            day.getTarget().setHotPercent(0);
            // Progress is set before the listener is attached, so it does not call
            // updateHotPercent. initViews refreshes the labels afterwards.
            waterSeekBar.setProgress(0);
        }
        // Hot mode is switched on as soon as the dialog opens, whatever it was before.
        day.getTarget().setHot(true);
        DrawableLoader.styleSeekBar(getContext(), waterSeekBar);
        waterSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updateHotPercent(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    private void setupLevels() {
        String unit = Preferences.getInstance(getContext()).getUserWaterUnit();
        String mUnit;
        if (unit.equalsIgnoreCase("ML")) {
            mUnit = getContext().getString(R.string.ml);
        } else {
            mUnit = getContext().getString(R.string.oz);
        }
        // Preset amounts are fractions of the target's weight capacity, converted to ounces first
        // in OZ mode. With 2000 ml, the cold, warm and hot rows show 100, 200 and 400 ml.
        double mCapacity = day.getTarget().getWeightCapacity();
        if (unit.equalsIgnoreCase("OZ")) {
            mCapacity = UnitConversions.mlToOunces(mCapacity);
        }

        final String append = " " + mUnit;
        RelativeLayout level1Btn = findViewById(R.id.level1_layout);
        level1Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Presets only move the slider (cold 5, normal 0, warm 10, hot 20), and the slider
                // listener then applies the new percent.
                waterSeekBar.setProgress(5);
            }
        });
        TextView level1TitleText = findViewById(R.id.level1_title);
        level1TitleText.setText(R.string.cold);
        TextView level1IntakeText = findViewById(R.id.level1_intake);
        level1IntakeText.setText(formatIntake(mCapacity * 0.05, mUnit) + append);

        RelativeLayout level2Btn = findViewById(R.id.level2_layout);
        level2Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                waterSeekBar.setProgress(0);
            }
        });
        TextView level2TitleText = findViewById(R.id.level2_title);
        level2TitleText.setText(R.string.weather_normal);
        TextView level2IntakeText = findViewById(R.id.level2_intake);
        // Normal weather adds nothing, so its amount is a fixed 0.
        level2IntakeText.setText("0" + append);

        RelativeLayout level3Btn = findViewById(R.id.level3_layout);
        level3Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                waterSeekBar.setProgress(10);
            }
        });
        TextView level3TitleText = findViewById(R.id.level3_title);
        level3TitleText.setText(R.string.warm);
        TextView level3IntakeText = findViewById(R.id.level3_intake);
        level3IntakeText.setText(formatIntake(mCapacity * 0.10, mUnit) + append);

        RelativeLayout level4Btn = findViewById(R.id.level4_layout);
        level4Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                waterSeekBar.setProgress(20);
            }
        });
        TextView level4TitleText = findViewById(R.id.level4_title);
        level4TitleText.setText(R.string.hot);
        TextView level4IntakeText = findViewById(R.id.level4_intake);
        level4IntakeText.setText(formatIntake(mCapacity * 0.20, mUnit) + append);

    }

    private String formatIntake(double capacity, String unit) {
        // The unit argument is the displayed label, compared with ML ignoring case. It selects
        // whole numbers for ml and one decimal otherwise.
        if (unit.equalsIgnoreCase("ML")) {
            return NumberFormatter.formatInteger("" + capacity);
        } else {
            return NumberFormatter.formatOneDecimal("" + capacity);
        }
    }

    protected void updateHotPercent(int progress) {
        // Progress 15 becomes 0.15. The recompute runs before updateLabels so the total that
        // updateLabels reads follows the new percent.
        day.getTarget().setHotPercent(progress / 100.0);
        ReminderHelper.computeCapacity(day, getContext());
        updateLabels();
    }

    private void updateLabels() {
        percentText.setText(buildHotSummary());
        // The day's capacity is read in ml and converted to ounces only for display in OZ mode.
        double capacity = day.getCapacity();
        String mUnit;
        if (Preferences.getInstance(getContext()).getUserWaterUnit().equalsIgnoreCase("ML")) {
            mUnit = getContext().getString(R.string.ml);
        } else {
            mUnit = getContext().getString(R.string.oz);
        }

        if ("OZ".equalsIgnoreCase(Preferences.getInstance(getContext()).getUserWaterUnit())) {
            double ouncesCapacity = UnitConversions.mlToOunces(capacity);
            totalText.setText(getContext().getString(R.string.total) + NumberFormatter.formatOneDecimal("" + ouncesCapacity) + " " + mUnit);
        } else {
            totalText.setText(getContext().getString(R.string.total) + NumberFormatter.formatInteger("" + capacity) + " " + mUnit);
        }
    }

    private String buildHotSummary() {
        StringBuilder hotBuilder = new StringBuilder();
        hotBuilder.append("+");
        // Rounded the same way as the seek bar, so both show the same whole percent. With a 2000
        // ml target at 0.10, this builds "+10% (", then the formatted 2000 * 0.10, a space, the ml
        // label and ")".
        hotBuilder.append((int) Math.round(day.getTarget().getHotPercent() * 100));
        hotBuilder.append("%");
        hotBuilder.append(" (");
        if ("OZ".equalsIgnoreCase(Preferences.getInstance(getContext()).getUserWaterUnit())) {
            hotBuilder.append(NumberFormatter.formatOneDecimal("" + UnitConversions.mlToOunces(day.getTarget().getWeightCapacity() * day.getTarget().getHotPercent())));
            hotBuilder.append(" ");
            hotBuilder.append(getContext().getString(R.string.oz));
        } else {
            hotBuilder.append(NumberFormatter.formatInteger("" + day.getTarget().getWeightCapacity() * day.getTarget().getHotPercent()));
            hotBuilder.append(" ");
            hotBuilder.append(getContext().getString(R.string.ml));
        }
        hotBuilder.append(")");
        return hotBuilder.toString();
    }

    @Override
    void setupButtons() {
        setButton(BUTTON_POSITIVE, getContext().getString(R.string.btnOK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Hot mode is stored as on, even when the percent is 0.
                WaterProgressDialog.this.day.getTarget().setHot(true);
                WaterProgressDialog.this.saveChanges();
            }
        });
        setButton(BUTTON_NEGATIVE, getContext().getString(R.string.btnCancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                WaterProgressDialog.this.cancel();
            }
        });

        // Any cancel, including the Cancel button above, reaches onCancelled, and
        // setAdjustmentWater is not called on that path.
        this.setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                listener.onCancelled();
            }
        });
    }

    protected void saveChanges() {
        // The only place the edited record is written back to preferences.
        Preferences.getInstance(getContext()).setAdjustmentWater(day);
        listener.onConfirmed();
    }

    public interface Listener {
        void onConfirmed();

        void onCancelled();
    }
}
