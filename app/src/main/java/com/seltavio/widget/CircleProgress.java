package com.seltavio.widget;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;

import com.seltavio.drinkwaterpro.R;

/**
 * The percent ring of the chart screens: a PieProgress on a 0..100 scale in the app's colours.
 */
public class CircleProgress extends PieProgress {

    public CircleProgress(Context context) {
        this(context, null);
    }

    public CircleProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        int width = Math.round(6 * context.getResources().getDisplayMetrics().density);
        setFinishedStrokeColor(ContextCompat.getColor(context, R.color.nav_green));
        setUnFinishedStrokeColor(ContextCompat.getColor(context, R.color.gray_e0));
        setFinishedStrokeWidth(width);
        setUnFinishedStrokeWidth(width);
    }
}
