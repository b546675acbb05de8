/*
 * Shows an inflated layout in a PopupWindow dropped below a TextView; a tap on that content or a
 * touch outside closes it. The constructor configures the single popup. setContentLayout must run
 * before show so the popup has content, and every show reuses the same window.
 */
package com.seltavio.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A tip bubble shown next to a view; a touch outside it closes it.
 */
public class BubbleTip {

    private final Context context;
    private final PopupWindow popup;

    public BubbleTip(Context context) {
        this.context = context;
        popup = new PopupWindow(context);
        popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setOutsideTouchable(true);
        // Focusable makes the popup take key focus, so the back key also dismisses it.
        popup.setFocusable(true);
    }

    public void setContentLayout(int layoutId) {
        View content = LayoutInflater.from(context).inflate(layoutId, null);
        content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
            }
        });
        popup.setContentView(content);
    }

    public void show(TextView anchor) {
        popup.showAsDropDown(anchor);
    }
}
