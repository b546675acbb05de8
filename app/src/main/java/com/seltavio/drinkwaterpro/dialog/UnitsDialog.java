/*
 * Shows a dialog that cannot be cancelled, with two radio pairs: kg or lbs for body weight and ml
 * or oz for water, each preset from Preferences. initViews loads the settings and then wires each
 * pair so that checking one button unchecks its partner. OK runs saveUnits, which writes the
 * chosen units. For each unit that differs from the one loaded at open, it converts the stored
 * weight or water values, the cup table and the wear copy. It then logs the change and calls the
 * listener's onUnitsChanged.
 */
package com.seltavio.drinkwaterpro.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.seltavio.common.TrackerLog;
import com.seltavio.analytics.GoogleAnalyticsHelper;
import com.seltavio.drinkwaterpro.R;
import com.seltavio.drinkwaterpro.db.WaterDBManager;
import com.seltavio.drinkwaterpro.util.Preferences;
import com.seltavio.drinkwaterpro.util.UnitConversions;
import com.seltavio.drinkwaterpro.util.WearSync;

import java.util.Locale;

public class UnitsDialog extends BaseDialog {

	public UnitsDialog(Context context, UnitsDialogListener listener) {
		super(context);
		this.listener = listener;
		// Cancelling is turned off here and again in onCreate, so the user can leave only through
		// OK, which runs saveUnits.
		setCancelable(false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCancelable(false);
	}

	@Override
	int layoutId() {
		return R.layout.units_dialog;
	}

	@Override
	void initViews() {
		settings = new Preferences(getContext());
		setupWeightRadios();
		setupCapacityRadios();
	}

	private void setupCapacityRadios() {
		mlRadio = (RadioButton) findViewById(R.id.CapacityImageML);
		ozRadio = (RadioButton) findViewById(R.id.CapacityImageOZ);
		// Any stored water unit other than ml (case ignored) is shown as oz. mlSelected keeps the
		// unit as it was at open, and saveUnits compares against it to decide whether to convert.
		if (settings.getUserWaterUnit().equalsIgnoreCase("ml")) {
			mlRadio.setChecked(true);
			ozRadio.setChecked(false);
			mlSelected = true;
		} else {
			ozRadio.setChecked(true);
			mlRadio.setChecked(false);
		}
		// These two listeners keep the pair exclusive: checking oz unchecks ml, and the reverse.
		// Unchecking a button fires a change with isChecked false, which does nothing, so the
		// calls do not loop.
		ozRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					mlRadio.setChecked(false);
				}
			}
		});

		mlRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					ozRadio.setChecked(false);
				}
			}
		});
	}

	private void setupWeightRadios() {
		lbsRadio = (RadioButton) findViewById(R.id.weightImageLbs);
		kgRadio = (RadioButton) findViewById(R.id.weightImageKg);
		// Any weight unit other than KG selects lbs. kgSelected records the opening unit for
		// saveUnits.
		if (settings.getWeightUnit().equalsIgnoreCase("KG")) {
			kgRadio.setChecked(true);
			kgSelected = true;
		} else {
			lbsRadio.setChecked(true);
		}

		lbsRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					kgRadio.setChecked(false);
				}
			}
		});

		kgRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					lbsRadio.setChecked(false);
				}
			}
		});
	}

	@Override
	void setupButtons() {

		String btnOKValue = getContext().getString(R.string.btnOK);
		setButton(DialogInterface.BUTTON_POSITIVE, btnOKValue,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						saveUnits();
					}
				});
	}

	/**
	 * Weights are converted only when the unit changes. Opening with KG (kgSelected true) and
	 * saving with lbs checked runs kgToLb on both the shown weight and the cached input weight;
	 * saving KG again leaves both as they are. Double.valueOf throws NumberFormatException if
	 * either stored string is not a number.
	 */
	private void saveUnits() {
		if (lbsRadio.isChecked()) {
			settings.setWeightUnit("LBS");
			if (kgSelected) {
	    		double weightPounds = UnitConversions.kgToLb(Double.valueOf(settings
	    				.getWeight2()));
	    		settings.setWeight("" + weightPounds);
	    		double dbWeightPounds = UnitConversions.kgToLb(Double.valueOf(settings
	    				.getInputWeight()));
	    		settings.setInputWeight("" + dbWeightPounds);
			}

		} else {
			settings.setWeightUnit("KG");
			if (!kgSelected) {
	    		double weightPounds = UnitConversions.lbToKg(Double.valueOf(settings
	    				.getWeight2()));
	    		settings.setWeight("" + weightPounds);
	    		double dbWeightPounds = UnitConversions.lbToKg(Double.valueOf(settings
	    				.getInputWeight()));
	    		settings.setInputWeight("" + dbWeightPounds);
			}
		}

		// The unit is written before convertCupUnits, which reads it back through
		// getUserWaterUnit, so the cup table is converted to the new unit. Wear sync follows the
		// conversion so it sends the converted cups.
		if (mlRadio.isChecked()) {
			settings.setUserWaterUnit("ML");
			if (!mlSelected) {
				double water_info = Double.valueOf(settings.getUserWaterInfo());
				water_info = UnitConversions.ouncesToMl(water_info);
				settings.setUserWaterInfo("" + water_info);
				double user_last_water_info = Double.valueOf(settings
						.getUserLastWaterInfo());
				user_last_water_info = UnitConversions
						.ouncesToMl(user_last_water_info);
				settings.setUserLastWaterInfo("" + user_last_water_info);
				WaterDBManager dbManager = WaterDBManager.getInstance();
				dbManager.convertCupUnits(getContext(), settings.getUserWaterUnit());
				WearSync.syncCupList(getContext());
			}
		} else {
			settings.setUserWaterUnit("OZ");
			if (mlSelected) {
				double water_info = Double.valueOf(settings.getUserWaterInfo());
				water_info = UnitConversions.mlToOunces(water_info);
				settings.setUserWaterInfo("" + water_info);
				double user_last_water_info = Double.valueOf(settings
						.getUserLastWaterInfo());
				user_last_water_info = UnitConversions
						.mlToOunces(user_last_water_info);
				settings.setUserLastWaterInfo("" + user_last_water_info);
				WaterDBManager dbManager = WaterDBManager.getInstance();
				dbManager.convertCupUnits(getContext(), settings.getUserWaterUnit());
				WearSync.syncCupList(getContext());
			}
		}

		// Outside first boot, this flag makes WeightDialog.setupWeightInput restore the cached
		// input weight, which was converted above if the weight unit changed.
		if (!settings.isFirstBoot()) {
			settings.setShowInputValue(true);
		}

		// The analytics event carries the water unit as its action and the default locale as its
		// label. The weight unit reaches only the tracker log below.
		GoogleAnalyticsHelper.sendEventWithDebug(getContext(), "Unit", settings.getUserWaterUnit(),
				Locale.getDefault().toString(), 0L);

		TrackerLog.getInstance(getContext()).logToService("Change unit to " + settings.getWeightUnit() + " " + settings.getUserWaterUnit());
		
		listener.onUnitsChanged();
	}

	private boolean kgSelected;
	private boolean mlSelected;
	private RadioButton lbsRadio;
	private RadioButton kgRadio;
	private RadioButton mlRadio;
	private RadioButton ozRadio;
	private Preferences settings;
	private UnitsDialogListener listener;

	public interface UnitsDialogListener {
		void onUnitsChanged();
	}
}
