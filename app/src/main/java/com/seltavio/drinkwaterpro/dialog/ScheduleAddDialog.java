/*
 * Lets the user pick a kind of schedule entry to add. Each of the six rows dismisses the dialog
 * and passes a numeric code and a type string to the listener. The codes are 1 for wake-up, 2 for
 * lunch and dinner, 3 for noon sleep and do-not-disturb, and 4 for the whole-day-off row, so the
 * string is what tells apart rows that share a code. The only dialog button is Cancel, with an
 * empty handler.
 */
package com.seltavio.drinkwaterpro.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.RelativeLayout;

import com.seltavio.drinkwaterpro.R;

public class ScheduleAddDialog extends BaseDialog{

    /**
     * May be null, so each row checks it before calling and otherwise only dismisses.
     */
    private ScheduleAddListener scheduleListener;

    public ScheduleAddDialog(Context context, ScheduleAddListener scheduleListener) {
        super(context);
        this.scheduleListener = scheduleListener;
    }

    @Override
    int layoutId() {
        return R.layout.schedule_add_dialog;
    }

    @Override
    void setupButtons() {
        // The handler is empty, so Cancel performs no action of its own.
        setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(R.string.btnCancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
    }

    @Override
    void initViews() {
        RelativeLayout wakeupLayout = (RelativeLayout) findViewById(R.id.wakeup_layout);
        wakeupLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                if (scheduleListener != null) {
                    scheduleListener.onScheduleSelected(1, "Wakeup&Sleep");
                }
            }
        });
        RelativeLayout lunchLayout = (RelativeLayout) findViewById(R.id.lunch_layout);
        lunchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                if (scheduleListener != null) {
                    scheduleListener.onScheduleSelected(2, "Lunch");
                }
            }
        });
        RelativeLayout noonsleepLayout = (RelativeLayout) findViewById(R.id.noonsleep_layout);
        noonsleepLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                if (scheduleListener != null) {
                    scheduleListener.onScheduleSelected(3, "NoonSleep");
                }
            }
        });
        RelativeLayout dinnerLayout = (RelativeLayout) findViewById(R.id.dinner_layout);
        dinnerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                if (scheduleListener != null) {
                    scheduleListener.onScheduleSelected(2, "Dinner");
                }
            }
        });
        RelativeLayout wholeDayOff = (RelativeLayout) findViewById(R.id.whole_day_off_layout);
        wholeDayOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                if (scheduleListener != null) {
                    scheduleListener.onScheduleSelected(4, "NotificationOff");
                }
            }
        });
        RelativeLayout dndLayout = (RelativeLayout) findViewById(R.id.donotdisturb_layout);
        dndLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                if (scheduleListener != null) {
                    scheduleListener.onScheduleSelected(3, "DoNotDisturb");
                }
            }
        });
    }

    /**
     * newEvent carries the row's numeric code, and type carries its name string.
     */
    public static interface ScheduleAddListener {
        void onScheduleSelected(int newEvent, String type);
    }
}
