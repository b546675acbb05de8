/*
 * A horizontal RecyclerView in which adapter position n is the day startDate plus n. Rows are
 * bound from fields that the setters change before refreshing the adapter. Tapping a day that is
 * enabled and not already selected moves the selection, redraws all rows and reports the old and
 * new dates; setSelectedDate only redraws and scrolls. The max date greys out later days and
 * blocks them without changing the range.
 */
package com.seltavio.widget;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.seltavio.drinkwaterpro.R;
import com.seltavio.widget.picker.OnDateChangeListener;

import org.joda.time.Days;
import org.joda.time.LocalDate;

/**
 * A row of days to scroll sideways, from the start to the end of the range. Days after the max
 * date cannot be picked. Picking a day tells the listener; setSelectedDate does not.
 */
public class HorizontalDatePicker extends RecyclerView {

    /**
     * Until setDateRange runs, the range is the year before construction up to that day,
     * inclusive.
     */
    private LocalDate startDate = new LocalDate().minusYears(1);
    private LocalDate endDate = new LocalDate();
    private LocalDate maxDate;
    /**
     * Null until a day is picked or set; while null, no row is highlighted.
     */
    private LocalDate selectedDate;
    private OnDateChangeListener listener;
    private final int selectedColor;
    private final int disabledColor;

    public HorizontalDatePicker(Context context) {
        this(context, null);
    }

    public HorizontalDatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        selectedColor = ContextCompat.getColor(context, R.color.nav_green);
        disabledColor = ContextCompat.getColor(context, R.color.disabled_text);
        setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        setAdapter(new DayAdapter());
    }

    public void setSelectedDateChangeListener(OnDateChangeListener listener) {
        this.listener = listener;
    }

    public void setDateRange(LocalDate start, LocalDate end) {
        startDate = start;
        endDate = end;
        getAdapter().notifyDataSetChanged();
    }

    public void setMaxDate(LocalDate date) {
        maxDate = date;
        getAdapter().notifyDataSetChanged();
    }

    public void setSelectedDate(LocalDate date) {
        selectedDate = date;
        getAdapter().notifyDataSetChanged();
        int position = Days.daysBetween(startDate, date).getDays();
        // A date outside the range is still stored as selected but causes no scroll.
        if (position >= 0 && position < getAdapter().getItemCount()) {
            scrollToPosition(position);
        }
    }

    private boolean isEnabled(LocalDate date) {
        // Without a max date every day is enabled, and the max date itself stays enabled.
        return maxDate == null || !date.isAfter(maxDate);
    }

    private class DayAdapter extends RecyclerView.Adapter<ViewHolder> {

        @Override
        public int getItemCount() {
            // Both ends count: 1 to 3 March gives 2 + 1 = 3 rows.
            return Days.daysBetween(startDate, endDate).getDays() + 1;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView day = new TextView(parent.getContext());
            int padding = Math.round(8 * getResources().getDisplayMetrics().density);
            day.setPadding(padding, padding, padding, padding);
            day.setGravity(Gravity.CENTER);
            // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass wraps the
            // TextView.
            return new ViewHolder(day) {
            };
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            final LocalDate date = startDate.plusDays(position);
            TextView day = (TextView) holder.itemView;
            // Short weekday name above the day of the month, in the default locale.
            day.setText(date.dayOfWeek().getAsShortText() + "\n" + date.getDayOfMonth());
            boolean selected = date.equals(selectedDate);
            day.setBackgroundColor(selected ? selectedColor : Color.TRANSPARENT);
            // Selection wins over enabled state: white on green when selected, otherwise black, or
            // the disabled colour after the max date.
            day.setTextColor(selected ? Color.WHITE : isEnabled(date) ? Color.BLACK : disabledColor);
            day.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A repeat tap on the selected day, or a tap on a disabled day, reports
                    // nothing.
                    if (!isEnabled(date) || date.equals(selectedDate)) {
                        return;
                    }
                    // Taken before the change so the listener gets the previous value, which is
                    // null on the first pick.
                    LocalDate oldDate = selectedDate;
                    selectedDate = date;
                    notifyDataSetChanged();
                    if (listener != null) {
                        listener.onDateChanged(oldDate, date);
                    }
                }
            });
        }
    }
}
