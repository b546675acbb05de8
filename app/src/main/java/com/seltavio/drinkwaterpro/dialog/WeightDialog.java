/*
 * Lets the user enter a body weight, optionally for a date chosen with month buttons and a
 * horizontal date picker, and hands the saved record to a listener. WeightRecord holds weights in
 * kg, and the dialog converts to and from the preferred unit (kg or lbs) when it shows or reads
 * the field. A text watcher checks each edit against a 1..500 kg range and toggles the save
 * button, which is fetched on show. Choosing a unit caches the typed value and its date in
 * Preferences and closes the dialog. When isShowInputValue is set, setupWeightInput restores that
 * cache instead of the stored weight. An optional Fit sync switch reports toggles to the listener.
 */
package com.seltavio.drinkwaterpro.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.seltavio.drinkwaterpro.R;
import com.seltavio.drinkwaterpro.model.WeightRecord;
import com.seltavio.drinkwaterpro.util.NumberFormatter;
import com.seltavio.drinkwaterpro.util.Preferences;
import com.seltavio.drinkwaterpro.util.UnitConversions;
import com.seltavio.widget.HorizontalDatePicker;
import com.seltavio.widget.picker.OnDateChangeListener;

public class WeightDialog extends BaseDialog {

	private WeightDialog(Context context) {
		super(context);
		settings = new Preferences(context);
	}

	public WeightDialog(Context context, boolean allowEdit,
						boolean monthMode, WeightDialogListener listener) {
		this(context);
		this.allowEdit = allowEdit;
		this.monthMode = monthMode;
		this.listener = listener;
		// The dialog opens on the switched date, read as yyyy-MM-dd; parse throws if the stored
		// string does not match that pattern.
		selectedMonth = org.joda.time.LocalDate.parse(settings.getSwitchedDate(), dateFormat);

        Context sContext = getContext();
        com.seltavio.drinkwaterpro.util.Preferences prefs =
                com.seltavio.drinkwaterpro.util.Preferences.getInstance(sContext);
        // Building any weight dialog sets the ShowUpdateWeight preference to false, so later reads
        // of that key see false.
        boolean showDialog = prefs.getBoolean("ShowUpdateWeight", true);
        if (showDialog) {
            prefs.setBoolean("ShowUpdateWeight", false);
        }
	}

	@Override
	int layoutId() {
		return R.layout.weight_dialog;
	}

	@Override
	void initViews() {
		// setupWeightInput must run before setShowInputValue(false). It reads that flag to decide
		// whether to use the cached input, and clearing it afterwards means the cache is restored
		// only once.
		setupWeightInput();
		setupDatePicker();
		settings.setShowInputValue(false);
		setupFitSync();
	}

	private void setupDatePicker() {
		LinearLayout monthLayout = (LinearLayout) findViewById(R.id.month_layout);
		datePicker = (HorizontalDatePicker) findViewById(R.id.weight_date_picker);
		// Outside month mode the date controls are hidden and selectedMonth stays on the switched
		// date, so saving applies to that date.
		if (monthMode) {
			monthLayout.setVisibility(View.VISIBLE);
			datePicker.setVisibility(View.VISIBLE);
			prevMonthButton = (ImageView) findViewById(R.id.pre_month_btn);
			nextMonthButton = (ImageView) findViewById(R.id.next_month_btn);
            if (Build.VERSION.SDK_INT >= 19) {
				prevMonthButton.getDrawable().setAutoMirrored(true);
				nextMonthButton.getDrawable().setAutoMirrored(true);
            }
			monthLabel = (TextView) findViewById(R.id.month_text);
			prevMonthButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Steps stay inside minMonth..maxMonth: a step that would fall before minMonth
					// (or, for next, after maxMonth) does nothing. Each accepted step moves the
					// picker, relabels, and reloads the weight and switch for the new date.
					if (!selectedMonth.minusMonths(1).isBefore(minMonth)) {
						selectedMonth = selectedMonth.minusMonths(1);
						datePicker.setSelectedDate(selectedMonth);
						updateMonthLabel();
						refreshFitSync();
					}
				}
			});
			nextMonthButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (!selectedMonth.plusMonths(1).isAfter(maxMonth)) {
						selectedMonth = selectedMonth.plusMonths(1);
						datePicker.setSelectedDate(selectedMonth);
						updateMonthLabel();
						refreshFitSync();
					}
				}
			});
			datePicker.setSelectedDateChangeListener(new OnDateChangeListener() {

                @Override
                public void onDateChanged(org.joda.time.LocalDate oldDate, org.joda.time.LocalDate newDate) {
                    // Picker changes follow the same path as the buttons: update selectedMonth,
                    // relabel, then reload the weight text and the switch.
                    if (selectedMonth != newDate) {
                        selectedMonth = newDate;
                        updateMonthLabel();
                        refreshFitSync();
                    }
                }
            });
			updateMonthLabel();

			org.joda.time.LocalDate now = org.joda.time.LocalDate.parse(settings.getCurrentDate(), dateFormat);
			// The range runs from the first day of the month two years before the app's current
			// date to four days after it. The picker is also capped at tomorrow by the device
			// clock.
			minMonth = now.minusYears(2).withDayOfMonth(1);
			maxMonth = now.plusDays(4);
			datePicker.setDateRange(now.minusYears(2).withDayOfMonth(1), now.plusDays(4));
            datePicker.setMaxDate(new org.joda.time.LocalDate().plusDays(1));
			datePicker.setSelectedDate(selectedMonth);
		} else {
			monthLayout.setVisibility(View.GONE);
			datePicker.setVisibility(View.GONE);
		}
	}
	
	private void updateMonthLabel() {
        monthLabel.setText(monthFormat.print(selectedMonth));

		org.joda.time.LocalDate thisMonth = new org.joda.time.LocalDate();
		// Next is disabled when the span from the selected date to one month later minus one day
		// ends after today on the device clock.
		if (selectedMonth.plusMonths(1).minusDays(1).isAfter(thisMonth)) {
			nextMonthButton.setEnabled(false);
		} else {
			nextMonthButton.setEnabled(true);
		}
    }
	
	private boolean showFitSync;
	/**
	 * This can be called before or after initViews. Before, only the flag is stored (fitSyncLayout
	 * is still null) and setupFitSync reads it later; after, the layout is shown or hidden at
	 * once.
	 */
	public void setFitSyncVisible(boolean visible) {
		this.showFitSync = visible;
		
		if (fitSyncLayout != null) {
			if (showFitSync) {
				fitSyncLayout.setVisibility(View.VISIBLE);
			} else {
				fitSyncLayout.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Reloads the weight for selectedMonth. syncListening is false while the switch is set from
	 * Preferences, so restoring the stored state does not fire onFitSyncToggled.
	 */
	public void refreshFitSync() {
		updateWeightText();
		if (fitSyncSwitch != null) {
			syncListening = false;
			fitSyncSwitch.setChecked(Preferences.getInstance(getContext()).getBoolean(
					"SyncWithFit", false));
			syncListening = true;
		}
	}
	
	private void updateWeightText() {
		// For the app's current date the record comes from getAdjustmentWater, and other dates use
		// getWeightForDate. The record's weight is in kg and is converted with kgToLb for display
		// when lbs is the unit.
		if (dateFormat.print(selectedMonth).equals(settings.getCurrentDate())) {
			currentEntry = settings.getAdjustmentWater();
		} else {
			currentEntry = settings.getWeightForDate(dateFormat.print(selectedMonth));
		}
		double w = currentEntry.getWeight();
		double displayWeight;
		if (settings.getWeightUnit().equalsIgnoreCase("LBS")) {
			displayWeight = UnitConversions.kgToLb(w);
		} else {
			displayWeight = w;
		}
		weightInput.setText(NumberFormatter.formatDecimal("" + displayWeight, false));
	}

	private boolean syncListening = true;
	private void setupFitSync() {
		fitSyncLayout = (RelativeLayout) findViewById(R.id.fit_sync_layout);
		if (showFitSync) {
			fitSyncLayout.setVisibility(View.VISIBLE);
			fitSyncSwitch = (SwitchCompat) findViewById(R.id.fit_sync_checkbox);
			fitSyncSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (listener != null && syncListening) {
						listener.onFitSyncToggled(isChecked);
					}
				}
			});
			syncListening = false;
			fitSyncSwitch.setChecked(Preferences.getInstance(getContext()).getBoolean(
					"SyncWithFit", false));
			syncListening = true;
		} else {
			fitSyncLayout.setVisibility(View.GONE);
		}
	}
	
	private void setupWeightInput() {
		inputLayout = (TextInputLayout) findViewById(R.id.weight_input_layout);
		weightInput = inputLayout.getEditText();
		unitLabel = (TextView) findViewById(R.id.weightUnit);

		// The cached string is already in the display unit, so it is shown as it is and converted
		// back to kg for the record. Under LBS, a cached 160 sets the record to lbToKg(160).
		if (settings.isShowInputValue()) {
			// Use the input value cached earlier.
			currentEntry = settings.getWeightForDate(settings.getInputWeightDate());
			String dbWeight = settings.getInputWeight();
			double w = Double.valueOf(dbWeight);
			weightInput.setText(NumberFormatter.formatDecimal("" + w, false));
			
			if (settings.getWeightUnit().equalsIgnoreCase("LBS")) {
				currentEntry.setWeight(UnitConversions.lbToKg(w));
			} else {
				currentEntry.setWeight(w);
			}
		} else {
			// Use the stored weight of the selected date.
			updateWeightText();
		}
		if (settings.getWeightUnit().equalsIgnoreCase("LBS")) {
			unitLabel.setText(getContext().getString(R.string.lbs));
		} else {
			unitLabel.setText(getContext().getString(R.string.kg));
		}

		// Tapping the unit label does what the neutral choose-unit button does: cache the input,
		// close, and ask the listener for the unit chooser.
		unitLabel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cacheWeightInput();
				dismiss();
				if (listener != null) {
					listener.onUnitChooserRequested();
				}
			}
		});

		TextWatcher watcher = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				inputLayout.setErrorEnabled(false);
				// An empty field or exactly "0" shows the error and disables save without parsing;
				// other text is parsed and range-checked in kg.
				if (s.toString().trim().equals("") || s.toString().trim().equals("0")) {
					inputLayout.setErrorEnabled(true);
					inputLayout.setError(getContext().getString(R.string.number_invalid));
					if (saveButton != null) {
						saveButton.setEnabled(false);
					}
				} else {
					if (saveButton != null) {
						saveButton.setEnabled(true);
					}

					String number = s.toString().trim();
					if (!number.equals("")) {
						// A trailing dot is removed by deleting every dot: "72." becomes "72".
						if (number.indexOf(".") != -1
								&& number.endsWith(".")) {
							number = number.replace(".", "");
							if (number.equals("")) {
								return;
							}
						}
						double w;
						try {
							w = Double.valueOf(number);
						} catch (Exception e) {
							isValidWeight(0);
							return;
						}
						// Under LBS the typed value is converted first, so the 1..500 limit is
						// always checked in kg; under KG, typing 600 is above 500 and is flagged.
						double kgWeight = w;
						if (settings.getWeightUnit()
								.equalsIgnoreCase("LBS")) {
							kgWeight = UnitConversions.lbToKg(w);
						}
						isValidWeight(kgWeight);
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		};

		weightInput.addTextChangedListener(watcher);
	}

	@Override
	void setupButtons() {
		String btnOKValue = getContext().getString(R.string.save);
		setButton(DialogInterface.BUTTON_POSITIVE, btnOKValue,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The keyboard is hidden before saveWeight, which may dismiss the dialog.
						hideKeyboard();
						saveWeight();
					}
				});
		String btnCancelValue = getContext().getString(R.string.btnCancel);
		setButton(DialogInterface.BUTTON_NEGATIVE,
				btnCancelValue, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						hideKeyboard();
						if (listener != null) {
							listener.onCancelled();
						}
					}
				});
		setButton(DialogInterface.BUTTON_NEUTRAL, getContext().getString(
				R.string.choose_unit), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				cacheWeightInput();
				hideKeyboard();
				dismiss();
				if (listener != null) {
					listener.onUnitChooserRequested();
				}
			}
		});

		setOnShowListener(new OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				// The positive button exists only once the dialog is shown, so saveButton is null
				// until then; the text watcher checks for that.
				saveButton = getButton(DialogInterface.BUTTON_POSITIVE);
			}
		});
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				hideKeyboard();
				// onCancelled is posted to the current thread's message queue, so it runs after
				// this cancel callback returns rather than inside it.
				Handler handler = new Handler();
				handler.post(new Runnable() {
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

	/**
	 * Any exception, for example from getCurrentFocus returning null, is ignored so the button
	 * action goes on.
	 */
	private void hideKeyboard() {
		try {
			InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
					Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_IMPLICIT_ONLY);
		} catch (Exception e) {
		}
	}

	/**
	 * Parses the same way as the text watcher: trailing-dot handling, then conversion to kg. Empty
	 * text shows a message instead, and text that does not parse shows the field error and keeps
	 * focus on the field.
	 */
	private void saveWeight() {
		String weight = weightInput.getText().toString().trim();
		if (!weight.equals("")) {
			if (weight.indexOf(".") != -1
					&& weight.endsWith(".")) {
				weight = weight.replace(".", "");
				if (weight.equals("")) {
					inputLayout.setErrorEnabled(true);
					inputLayout.setError(getContext().getString(
							R.string.number_invalid));
					weightInput.requestFocus();
					return;
				}
			}
			double w;
			try {
				w = Double.valueOf(weight);
			} catch (Exception e) {
				inputLayout.setErrorEnabled(true);
				inputLayout.setError(getContext().getString(
						R.string.number_invalid));
				weightInput.requestFocus();
				return;
			}
			double kgWeight= w;
			if (settings.getWeightUnit().equalsIgnoreCase("LBS")) {
				kgWeight = UnitConversions.lbToKg(w);
			}
			
			// On success the record gets the kg value. The typed string, in the display unit, goes
			// to setWeight only when the selected date is the switched date. The kg value becomes
			// the default weight only for the app's current date. The listener gets the same
			// record object that was just updated.
			if (isValidWeight(kgWeight)) {
				currentEntry.setWeight(kgWeight);
				if (dateFormat.print(selectedMonth).equals(settings.getSwitchedDate())) {
					settings.setWeight(weight);
				}
				if (dateFormat.print(selectedMonth).equals(settings.getCurrentDate())) {
					// Save weight into preference.
					settings.setDefaultWeight("" + kgWeight);
				}
				dismiss();
				
				if (listener != null) {
					listener.onWeightSaved(currentEntry);
				}
			}
		} else {
			MessageDialog.show(getContext(), getContext().getString(
					R.string.weightnotnull));
		}
	}

	private boolean isValidWeight(double weight) {
		boolean flag = false;
		// The range is in kg and inclusive: 1 and 500 pass, while 0.9 and 500.1 fail. Each call
		// also sets the error text, focus and save button state to match.
		if ((weight > 500) || (weight < 1)) {
			inputLayout.setErrorEnabled(true);
			inputLayout.setError(getContext().getString(
					R.string.number_invalid));
			weightInput.requestFocus();
			saveButton.setEnabled(false);
		} else {
			inputLayout.setErrorEnabled(false);
			saveButton.setEnabled(true);
			flag = true;
		}
		return flag;
	}

	/**
	 * Stores the selected date and a display-unit weight string for setupWeightInput to restore.
	 * The typed text is kept if it parses and lies within 1..500 kg. Otherwise the record's
	 * current weight, converted to the display unit, is stored. For example, under KG, typing 700
	 * stores the record's weight instead.
	 */
	private void cacheWeightInput() {
		String weight = weightInput.getText().toString().trim();
		String today = dateFormat.print(selectedMonth);
		settings.setInputWeightDate(today);
		double w = currentEntry.getWeight();
		double weightPounds = w;
		if (settings.getWeightUnit().equalsIgnoreCase("LBS")) {
			weightPounds = UnitConversions.kgToLb(w);;
		}
		String validString =
                NumberFormatter.formatDecimal("" + weightPounds, false);
		if (!weight.equals("")) {
			if (weight.indexOf(".") != -1
					&& weight.endsWith(".")) {
				weight = weight.replace(".", "");
                if (weight.equals("")) {
                    settings.setInputWeight(validString);
                    return;

                }
            }
            double inputWeight;
            try {
                inputWeight = Double.valueOf(weight);
            } catch (Exception e) {
                settings.setInputWeight(validString);
                return;
            }

            double kgWeight = inputWeight;
            if (settings.getWeightUnit().equalsIgnoreCase("LBS")) {
                kgWeight = UnitConversions.lbToKg(inputWeight);
            }

            if ((kgWeight > 500) || (kgWeight < 1)) {
                settings.setInputWeight(validString);
            } else {
                settings.setInputWeight(weight);
            }
		} else {
            settings.setInputWeight(validString);
		}
	}
	
	/**
	 * Callbacks run after the dialog acts: onUnitChooserRequested and onWeightSaved after dismiss,
	 * and onCancelled from the Cancel button and, posted, from cancel.
	 */
	public interface WeightDialogListener {
		public void onUnitChooserRequested();
		public void onWeightSaved(WeightRecord newEntry);
		public void onFitSyncToggled(boolean enabled);
		public void onCancelled();
	}

	private org.joda.time.LocalDate selectedMonth;
	private org.joda.time.format.DateTimeFormatter dateFormat = org.joda.time.format.DateTimeFormat.forPattern("yyyy-MM-dd");
	private org.joda.time.format.DateTimeFormatter monthFormat = org.joda.time.format.DateTimeFormat.forPattern("MMM,yyyy");
	private Button saveButton;
	private EditText weightInput;
	private TextView unitLabel;
	private Preferences settings;
	private TextInputLayout inputLayout;
	private boolean allowEdit;
	private WeightDialogListener listener;
	private WeightRecord currentEntry;
	private HorizontalDatePicker datePicker;
	private org.joda.time.LocalDate maxMonth;
	private org.joda.time.LocalDate minMonth;
	private TextView monthLabel;
	private ImageView nextMonthButton;
	private ImageView prevMonthButton;
	private boolean monthMode;
	private SwitchCompat fitSyncSwitch;
	private RelativeLayout fitSyncLayout;

}
