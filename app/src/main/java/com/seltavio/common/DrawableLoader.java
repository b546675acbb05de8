/*
 * Wraps ContextCompat and FontCache for drawables and typefaces, and colours views with the
 * nav_green resource. styleView does the colouring: the seek bar and date picker entry points pass
 * their view to it, and it recurses through view groups.
 */
package com.seltavio.common;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.SeekBar;
import android.widget.TextView;

import com.seltavio.drinkwaterpro.R;

/**
 * Loads drawables and fonts, and gives pickers and seek bars the app's colour.
 */
public class DrawableLoader {

    public static Drawable getDrawable(Context context, int resId) {
        return ContextCompat.getDrawable(context, resId);
    }

    /**
     * Sets a font from the assets, e.g. "Roboto-Medium.ttf", through FontCache.
     */
    public static void setFont(Activity activity, TextView textView, String fontName) {
        textView.setTypeface(FontCache.getInstance().getTypeface(activity, fontName));
    }

    public static void applyFont(Activity activity, TextView textView, String fontName) {
        setFont(activity, textView, fontName);
    }

    /**
     * Tints a seek bar, or every seek bar and text inside a picker, with the app's green.
     */
    public static void styleView(Context context, View view) {
        int color = ContextCompat.getColor(context, R.color.nav_green);
        // The checks run in this order for each view: a seek bar gets its track and thumb tinted,
        // a text view gets its text colour, a group is walked depth first; any other view is left
        // as it is.
        if (view instanceof SeekBar) {
            SeekBar seekBar = (SeekBar) view;
            if (seekBar.getProgressDrawable() != null) {
                // SRC_IN keeps the drawable's shape and alpha but replaces its colours with the
                // green; a missing drawable is skipped.
                seekBar.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
            if (seekBar.getThumb() != null) {
                seekBar.getThumb().setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
        } else if (view instanceof TextView) {
            ((TextView) view).setTextColor(color);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                styleView(context, group.getChildAt(i));
            }
        }
    }

    public static void styleSeekBar(Context context, SeekBar seekBar) {
        styleView(context, seekBar);
    }

    public static void applyStyle(Context context, SeekBar seekBar) {
        styleView(context, seekBar);
    }

    public static void fixDatePicker(Context context, DatePicker datePicker) {
        // A DatePicker is a view group, so styleView walks into it and recolours every text view
        // and seek bar it holds.
        styleView(context, datePicker);
    }
}
