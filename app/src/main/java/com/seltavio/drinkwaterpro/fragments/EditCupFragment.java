/*
 * Full-screen frameless dialog that edits an existing Cup. It preselects the cup's icon, pre-fills
 * its capacity, and on a valid Done writes the new capacity, unit and image back into that same
 * Cup before calling onCupSaved and dismissing. setCup must be called before onActivityCreated,
 * because setupIconList and setupCapacityInput both read the cup. Validation is lenient on each
 * text change and on focus loss and strict on Done, and the accepted number is cached in capacity
 * for saveCup.
 */
package com.seltavio.drinkwaterpro.fragments;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.seltavio.analytics.GoogleAnalyticsHelper;
import com.seltavio.common.ErrorDialog;
import com.seltavio.drinkwaterpro.R;
import com.seltavio.drinkwaterpro.adapter.CupIconListAdapter;
import com.seltavio.drinkwaterpro.model.Cup;
import com.seltavio.drinkwaterpro.util.NumberFormatter;
import com.seltavio.drinkwaterpro.util.Preferences;
import com.seltavio.drinkwaterpro.util.UnitConversions;
import com.seltavio.widget.EditText;
import com.seltavio.widget.ItemClickSupport;

import java.util.ArrayList;
import java.util.List;

public class EditCupFragment extends DialogFragment {
    private EditCupListener listener;
    private EditText capacityEdit;
    private TextView errorMsg;
    /**
     * Last accepted input in the user's unit; saveCup writes it into the cup, so it is meaningful
     * only after validateCapacity returned true.
     */
    private double capacity;
    private RecyclerView cupIcons;
    /**
     * Set when inflation fails; later lifecycle methods check it because the view fields are never
     * assigned then.
     */
    private boolean inflateFailed = false;

    /**
     * Cup being edited; saveCup modifies this instance directly.
     */
    private Cup cup;
    /**
     * onCupSaved receives the same Cup that was passed to setCup, now updated.
     */
    public interface EditCupListener {
        public void onDismiss();
        public void onCupSaved(Cup cup);
    }

    /**
     * Requires a non-null cup with an image of the form "cupN" before onActivityCreated, or setup
     * throws.
     */
    public void setCup(Cup cup) {
        this.cup = cup;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = null;
        try {
            v = inflater.inflate(R.layout.custom_cup_fragment, container, false);
        } catch (Exception e) {
            e.printStackTrace();
            inflateFailed =true;
            new ErrorDialog(getActivity()).show();
        }
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Frameless transparent style; with the MATCH_PARENT window set in onStart, the layout
        // spans the whole screen.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.dialog_theme_transparent);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs here because setup needs getView() and getDialog(), both present by this point.
        if(!inflateFailed)
            setupViews();
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null){
            // Window size is applied in onStart, once the dialog exists; getDialog is null when
            // the fragment is not shown as a dialog.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        if(!inflateFailed)
            GoogleAnalyticsHelper.sendScreenViewWithDebug(getContext(), "EditCup");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Guarded because capacityEdit is assigned only in setupCapacityInput.
        if(!inflateFailed)
            capacityEdit.requestFocus();
    }

    public void setListener(EditCupListener listener) {
        this.listener = listener;
    }

    private void setupViews() {
        setupIconList();
        setupCapacityInput();

        FrameLayout customContent = (FrameLayout)getView().findViewById(R.id.custom_cup_frame);
        // A background tap hides the keyboard, dismisses and reports onDismiss, but only when a
        // listener is set.
        customContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null) {
                    hideKeyboard();
                    try{
                        dismiss();
                    }catch (Exception e){}
                    listener.onDismiss();
                }
            }
        });
    }

    private void setupIconList() {
        cupIcons = (RecyclerView) getView().findViewById(R.id.cup_icons);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        cupIcons.setLayoutManager(linearLayoutManager);
        List<Integer> icons = new ArrayList<Integer>();
        icons.add(R.drawable.thumbnail_cup1);
        icons.add(R.drawable.thumbnail_cup2);
        icons.add(R.drawable.thumbnail_cup3);
        icons.add(R.drawable.thumbnail_cup4);
        icons.add(R.drawable.thumbnail_cup5);
        icons.add(R.drawable.thumbnail_cup6);
        icons.add(R.drawable.thumbnail_cup7);
        icons.add(R.drawable.thumbnail_cup8);

        CupIconListAdapter adapter = new CupIconListAdapter(getContext());
        adapter.setItems(icons);
        // Image names are "cup1".."cup8"; preselect the matching icon
        int selIndex = Integer.valueOf(cup.getImage().replace("cup", "")).intValue()-1;
        // Example: image "cup3" gives Integer.valueOf("3") - 1 = 2, the third icon; an image
        // without a number after "cup" throws NumberFormatException here.
        adapter.setSelectedIndex(selIndex);
        cupIcons.setAdapter(adapter);
        ItemClickSupport.addTo(cupIcons).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView recyclerView, int position, View v) {
                // Clicks that report NO_POSITION are ignored.
                if(position != RecyclerView.NO_POSITION) {
                    CupIconListAdapter adapter = (CupIconListAdapter) recyclerView.getAdapter();
                    adapter.setSelectedIndex(position);
                }
            }
        });
    }

    private void setupCapacityInput() {
        Preferences pref = Preferences.getInstance(getContext());
        capacityEdit = (EditText)getView().findViewById(R.id.capacity_edit);
        errorMsg = (TextView)getView().findViewById(R.id.error_msg);
        capacityEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Leaving the field runs the lenient check, so an empty or zero entry clears the
                // error rather than showing one.
                if(!hasFocus)
                    validateCapacity(false);
            }
        });
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit re-validates, including the setText that pre-fills the field later in
                // setup, so capacity already holds the pre-filled value when it is in range.
                validateCapacity(false);
            }
        };
        capacityEdit.addTextChangedListener(textWatcher);
        capacityEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_DONE){
                    // Commit events use the "CustomCup" category; only the secondary event in
                    // saveCup is labelled "ChangeCup".
                    GoogleAnalyticsHelper.sendEvent(getContext(), "CustomCup", "Commit", "DoneIme");
                    if(validateCapacity(true)) {
                        hideKeyboard();
                        // saveCup runs before dismiss; an exception from dismiss is ignored.
                        saveCup();
                        try{
                            dismiss();
                        }catch (Exception e){}
                    } else {
                        // On invalid input the error remains and the keyboard is raised again for
                        // correction.
                        showKeyboard();
                    }
                    return true;
                }
                return false;
            }
        });
        // Back closes the dialog without saving and without calling onDismiss.
        capacityEdit.setBackKeyListener(new EditText.OnBackKeyListener() {
            @Override
            public boolean onBackKey() {
                hideKeyboard();
                try{
                    dismiss();
                }catch (Exception e){}
                return true;
            }
        });

        TextView unitText = (TextView)getView().findViewById(R.id.capacity_unit);
        String userWaterUnit = Preferences.getInstance(getActivity()).getUserWaterUnit();
        // Units other than "OZ", ignoring case, are labelled ml.
        unitText.setText(userWaterUnit.equalsIgnoreCase("OZ") ? getString(R.string.oz) : getString(R.string.ml));

        // Shows the stored capacity unconverted, formatted to one decimal, next to the current
        // unit label, whatever unit the cup was saved in.
        capacityEdit.setText(NumberFormatter.formatOneDecimal("" + cup.getCapacity()));
        // Select-all on focus lets typing replace the pre-filled number instead of appending to
        // it.
        capacityEdit.setSelectAllOnFocus(true);

        ImageView doneButton = (ImageView)getView().findViewById(R.id.button_done);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoogleAnalyticsHelper.sendEvent(getContext(), "CustomCup", "Commit", "DoneButton");
                // On a failed strict check nothing is saved and the dialog stays open.
                if(validateCapacity(true)) {
                    hideKeyboard();
                    saveCup();
                    try{
                        dismiss();
                    }catch (Exception e){}
                }
            }
        });

        capacityEdit.requestFocus();


        // Opens the keyboard when the window gains focus and pans the window so the field stays
        // visible.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE |
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    private void showKeyboard() {
        // Refocuses the field, then toggles the soft keyboard with SHOW_FORCED.
        capacityEdit.requestFocus();
        ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                .toggleSoftInputFromWindow(capacityEdit.getWindowToken(),
                        InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * Returns true and caches the number in capacity only if the text parses and its ml value is
     * at least 1e-06 and at most weightToCapacity(500.0). Parse errors on a finished check, such
     * as "" or "1..2", land in the catch and show the error.
     */
    private boolean validateCapacity(boolean inputFinished) {
        try {
            String s = capacityEdit.getText().toString();
            // While still typing, an empty or all-zero value only clears the error
            if (!inputFinished && (TextUtils.isEmpty(s) || TextUtils.isEmpty(s.replace(".", "").replace("0", "")))) {
                clearError();
                return false;
            }
            double inputNumber = Double.valueOf(capacityEdit.getText().toString());
            double ml = inputNumber;
            if ("OZ".equalsIgnoreCase(Preferences.getInstance(getContext()).getUserWaterUnit())) {
                // Ounce input is converted only for the range check; capacity keeps the typed
                // value, so 12 oz is stored as 12 with unit "OZ".
                ml = UnitConversions.ouncesToMl(inputNumber);
            }
            if (ml < 1e-06 || ml > UnitConversions.weightToCapacity(500.0)) {
                showInvalidError();
                return false;
            } else {
                capacity = inputNumber;
                clearError();
                return true;
            }
        } catch (Exception e) {
            showInvalidError();
            return false;
        }
    }

    /**
     * Strips "thumbnail_" from the selected icon's entry name (thumbnail_cup5 becomes cup5) and
     * overwrites capacity, unit and image on the cup. These changes happen even with no listener,
     * but the analytics event and onCupSaved fire only when one is set.
     */
    private void saveCup() {
        CupIconListAdapter adapter = (CupIconListAdapter)cupIcons.getAdapter();
        int resourceId = adapter.getItem(adapter.getSelectedIndex());
        String image = getContext().getResources().getResourceEntryName(resourceId).replace("thumbnail_", "");
        cup.setCapacity(capacity);
        cup.setUnit(Preferences.getInstance(getContext()).getUserWaterUnit());
        cup.setImage(image);

        if(listener != null) {
            GoogleAnalyticsHelper.sendEventToSecondary(getContext(), "ChangeCup", cup.getImage(),
                    cup.getCapacity() + "");
            listener.onCupSaved(cup);
        }
    }

    private void hideKeyboard() {
        // Input-method errors are ignored so saving and dismissal still proceed.
        try {
            ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(capacityEdit.getWindowToken(), 0);
        } catch(Exception e) {}
    }

    private void showInvalidError() {
        // Replaces any earlier text; clearError resets it to empty.
        errorMsg.setText(R.string.number_invalid);
    }


    private void clearError() {
        errorMsg.setText("");
    }
}
