/*
 * Full-screen frameless dialog that lets the user pick one of eight cup icons and type a capacity,
 * then builds a new Cup and hands it to the registered listener. Views are wired in
 * onActivityCreated only when the layout inflated. The capacity field gets a lenient check on
 * every text change and on focus loss. The Done button and the keyboard's Done action run a strict
 * check that, on success, hides the keyboard, dismisses and calls addCustomCup. The accepted
 * number is carried from validateCapacity to addCustomCup in the capacity field, and the icon
 * choice lives in the adapter's selected index.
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
import com.seltavio.common.TrackerLog;
import com.seltavio.drinkwaterpro.R;
import com.seltavio.drinkwaterpro.adapter.CupIconListAdapter;
import com.seltavio.drinkwaterpro.model.Cup;
import com.seltavio.drinkwaterpro.util.Preferences;
import com.seltavio.drinkwaterpro.util.UnitConversions;
import com.seltavio.widget.EditText;
import com.seltavio.widget.ItemClickSupport;

import java.util.ArrayList;
import java.util.List;

public class CustomCupFragment extends DialogFragment {
    /**
     * Receives onDismiss and onCupAdded; may be null, in which case a background tap does nothing
     * and a finished cup is built but not delivered.
     */
    private CustomCupListener listener;
    private EditText capacityEdit;
    private TextView errorMsg;
    /**
     * Last value that passed validation, in the user's chosen unit and not converted to ml;
     * addCustomCup reads it, so it is meaningful only after validateCapacity returned true.
     */
    private double capacity;
    private RecyclerView cupIcons;
    /**
     * Set when inflation fails; later lifecycle methods check it because the view fields are never
     * assigned in that case.
     */
    private boolean inflateFailed = false;

    /**
     * Callbacks to the host; onCupAdded receives a new Cup with capacity, unit and image filled
     * in.
     */
    public interface CustomCupListener {
        public void onDismiss();
        public void onCupAdded(Cup cup);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = null;
        try {
            v = inflater.inflate(R.layout.custom_cup_fragment, container, false);
        } catch (Exception e) {
            e.printStackTrace();
            // After a failed inflate onCreateView returns null, and onActivityCreated, onStart and
            // onResume all check this flag before touching views.
            inflateFailed =true;
            new ErrorDialog(getActivity()).show();
        }
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The frameless transparent style, together with the MATCH_PARENT window size set in
        // onStart, lets the layout cover the whole screen.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.dialog_theme_transparent);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Setup runs here because it needs getView() and getDialog(), both present by this point.
        if(!inflateFailed)
            setupViews();
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog shownDialog = getDialog();
        if (shownDialog != null) {
            // Window size is applied in onStart, once the dialog exists; getDialog is null when
            // the fragment is not shown as a dialog.
            shownDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        if(!inflateFailed)
            GoogleAnalyticsHelper.sendScreenViewWithDebug(getContext(), "CustomCup");
    }

    @Override
    public void onResume() {
        super.onResume();
        // capacityEdit is assigned only in setupCapacityInput, so this check keeps a failed
        // inflate from reaching a null field.
        if(!inflateFailed)
            capacityEdit.requestFocus();
    }

    public void setListener(CustomCupListener listener) {
        this.listener = listener;
    }

    private void setupViews() {
        setupIconList();
        setupCapacityInput();

        FrameLayout customContent = (FrameLayout)getView().findViewById(R.id.custom_cup_frame);
        // A tap on the background frame hides the keyboard, dismisses and reports onDismiss; an
        // exception from dismiss is ignored so onDismiss still runs.
        customContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set the tap is ignored and the dialog stays open.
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
        // This order fixes adapter positions 0 to 7; addCustomCup derives the image name from the
        // resource at the selected position.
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
        cupIcons.setAdapter(adapter);
        ItemClickSupport.addTo(cupIcons).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView recyclerView, int position, View v) {
                // Clicks that report NO_POSITION have no adapter item and are skipped.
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
        // Leaving the field runs the lenient check, so an unfinished empty or zero entry clears
        // the error instead of showing one.
        capacityEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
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
                // Each edit re-runs the lenient check, which also stores capacity whenever the
                // text is valid, before Done is pressed.
                validateCapacity(false);
            }
        };
        capacityEdit.addTextChangedListener(textWatcher);
        capacityEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action is handled and consumed; other IME actions return false and
                // get default handling.
                if(actionId == EditorInfo.IME_ACTION_DONE){
                    GoogleAnalyticsHelper.sendEvent(getContext(), "CustomCup", "Commit", "DoneIme");
                    // On invalid input the error text stays and the keyboard is raised again for
                    // correction.
                    if(validateCapacity(true)) {
                        hideKeyboard();
                        try{
                            dismiss();
                        }catch (Exception e){}
                        addCustomCup();
                    } else {
                        showKeyboard();
                    }
                    return true;
                }
                return false;
            }
        });
        // Back hides the keyboard and dismisses without calling listener.onDismiss, unlike the
        // background tap.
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
        // Any unit other than "OZ", ignoring case, is labelled ml; validateCapacity and
        // addCustomCup read the same preference.
        unitText.setText(userWaterUnit.equalsIgnoreCase("OZ") ? getString(R.string.oz) : getString(R.string.ml));

        capacityEdit.requestFocus();


        // ALWAYS_VISIBLE opens the keyboard when the dialog window gains focus, and ADJUST_PAN
        // pans the window rather than resizing it so the focused field stays in view.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE |
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        ImageView doneButton = (ImageView)getView().findViewById(R.id.button_done);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoogleAnalyticsHelper.sendEvent(getContext(), "CustomCup", "Commit", "DoneButton");
                // On a failed strict check nothing is added and the dialog stays open with the
                // error shown.
                if(validateCapacity(true)) {
                    hideKeyboard();
                    try{
                        dismiss();
                    }catch (Exception e){}
                    addCustomCup();
                }
            }
        });
    }

    private void showKeyboard() {
        // Refocuses the field, then asks the input method to toggle the soft keyboard with
        // SHOW_FORCED.
        capacityEdit.requestFocus();
        ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                .toggleSoftInputFromWindow(capacityEdit.getWindowToken(),
                        InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * Returns true and stores the number in capacity only when the text parses and its ml value is
     * at least 1e-06 and at most weightToCapacity(500.0); otherwise it shows the error and returns
     * false.
     */
    private boolean validateCapacity(boolean inputFinished) {
        try {
            String s = capacityEdit.getText().toString();
            // While still typing, an empty or all-zero value only clears the error
            if (!inputFinished && (TextUtils.isEmpty(s) || TextUtils.isEmpty(s.replace(".", "").replace("0", "")))) {
                clearError();
                return false;
            }
            // Example: "0.5" passes the guard because stripping dots and zeros leaves "5", and it
            // parses to 0.5, which is accepted in ml if it is under the upper bound. Empty or
            // non-numeric text on a finished check makes Double.valueOf throw, and the catch shows
            // the error.
            double inputNumber = Double.valueOf(capacityEdit.getText().toString());
            double inputNumberMl = inputNumber;
            if ("OZ".equalsIgnoreCase(Preferences.getInstance(getContext()).getUserWaterUnit())) {
                // Ounce input is converted only for the range check; capacity keeps the typed
                // number, so 8 oz is stored as 8.
                inputNumberMl = UnitConversions.ouncesToMl(inputNumber);
            }
            if (inputNumberMl < 1e-06 || inputNumberMl > UnitConversions.weightToCapacity(500.0)) {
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
     * Builds the Cup from the stored capacity, the current unit preference and the selected icon;
     * the image name is the drawable entry name without "thumbnail_", so thumbnail_cup3 becomes
     * cup3.
     */
    private void addCustomCup() {
        Cup cup = new Cup();
        cup.setCapacity(capacity);
        cup.setUnit(Preferences.getInstance(getContext()).getUserWaterUnit());
        CupIconListAdapter adapter = (CupIconListAdapter)cupIcons.getAdapter();
        int resourceId = adapter.getItem(adapter.getSelectedIndex());
        String image = getContext().getResources().getResourceEntryName(resourceId).replace("thumbnail_", "");
        cup.setImage(image);

        // The analytics event, the service log and onCupAdded run only when a listener is set.
        if(listener != null) {
            GoogleAnalyticsHelper.sendEventToSecondary(getContext(), "CustomCup", cup.getImage(),
                    cup.getCapacity() + "");
            TrackerLog.getInstance(getContext()).logToService("New custom cup:"+cup.getImage()+" "+cup.getCapacity());
            listener.onCupAdded(cup);
        }
    }

    private void hideKeyboard() {
        // Input-method errors are ignored so dismissal continues.
        try{
            ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(capacityEdit.getWindowToken(), 0);
        }catch (Exception e){}
    }

    private void showInvalidError() {
        // Replaces any earlier text; clearError resets it to empty.
        errorMsg.setText(R.string.number_invalid);
    }


    private void clearError() {
        errorMsg.setText("");
    }
}
