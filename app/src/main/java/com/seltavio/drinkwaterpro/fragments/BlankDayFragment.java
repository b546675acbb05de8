/*
 * Shows a page with a single date label on one side, one day away from the switched date stored in
 * Preferences. The host calls setPosition before the fragment's activity is created.
 * onActivityCreated then binds the four views and fills them, but only when inflation succeeded.
 * Position 0 hides the left indicator and shows the previous day on the right; any other position
 * hides the right indicator and shows the next day on the left.
 */
package com.seltavio.drinkwaterpro.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.seltavio.common.ErrorDialog;
import com.seltavio.drinkwaterpro.R;
import com.seltavio.drinkwaterpro.util.Preferences;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class BlankDayFragment extends Fragment {

    private RelativeLayout leftIndicator;
    private TextView leftDateText;
    private RelativeLayout rightIndicator;
    private TextView rightDateText;

    /**
     * Defaults to 0, so a fragment that never gets setPosition behaves as the first page.
     */
    private int position;

    private boolean viewCreateFailed = false;

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        View root = null;
        try {
            root = inflater.inflate(R.layout.blank_day_fragment, container, false);
        } catch (Exception ex) {
            ex.printStackTrace();
            viewCreateFailed = true;
            ErrorDialog ad = new ErrorDialog(getActivity());
            ad.show();
        }
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // After a failed inflation getView() returns null, so binding would throw; the page is
        // left empty instead.
        if (!viewCreateFailed) {
            bindViews();
            updateDateViews();
        }
    }

    private void updateDateViews() {
        // Only 0 is special: positions 1, 5 or -1 all take the else branch and show the next day.
        if (position == 0) {
            leftIndicator.setVisibility(View.INVISIBLE);
            rightDateText.setText(getPreviousDate());
        } else {
            rightIndicator.setVisibility(View.INVISIBLE);
            leftDateText.setText(getNextDate());
        }
    }

    private void bindViews() {
        leftIndicator = (RelativeLayout) getView().findViewById(R.id.left_date_indicator);
        leftDateText = (TextView) getView().findViewById(R.id.left_date_textview);
        rightIndicator = (RelativeLayout) getView().findViewById(R.id.right_date_indicator);
        rightDateText = (TextView) getView().findViewById(R.id.right_date_textview);
    }

    public void setPosition(int position) {
        this.position = position;
    }

    private String getNextDate() {
        String switchedDate = Preferences.getInstance(getActivity()).getSwitchedDate();
        return shiftDate(switchedDate, 1);
    }

    public String getPreviousDate() {
        String switchedDate = Preferences.getInstance(getActivity()).getSwitchedDate();
        return shiftDate(switchedDate, -1);
    }

    /**
     * Moves a "yyyy-MM-dd" date by the given number of days and formats it with the weekday.
     */
    public String shiftDate(String switchedDate, int shiftDayCount) {
        // Starts at the current moment; if the stored text fails to parse, the exception is only
        // logged and today's date is formatted without the shift.
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        try {
            Date date = simpleDateFormat.parse(switchedDate);
            calendar.setTime(date);
            // calendar.add carries across month and year ends, so the last day of a month plus 1
            // becomes the first day of the next.
            calendar.add(Calendar.DATE, shiftDayCount);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Parsing uses Locale.ENGLISH so the stored digits always read the same. The output puts
        // the date on one line and the weekday abbreviation (E) on the next, in the locale of the
        // app's resource configuration.
        SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("yyyy-MM-dd\nE",
                getActivity().getResources().getConfiguration().locale);
        return simpleDateFormat2.format(calendar.getTime());
    }

}
