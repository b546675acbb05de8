/*
 * Lays out cup records as list rows, each row a horizontal LinearLayout holding a fixed number of
 * cup cells, with an optional reminder-bell cell after the last record. getCount turns the record
 * count, plus one for the bell, into a row count. getView maps row idx and column i to the flat
 * index idx * columns + i, and fills each cell from the record list or the bell state in
 * Preferences, or hides it. Each cell's holder keeps that flat index, which the shared click and
 * long-click listeners pass to CupGridActionListener.
 */
package com.seltavio.drinkwaterpro.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seltavio.common.FontCache;
import com.seltavio.drinkwaterpro.R;
import com.seltavio.drinkwaterpro.model.CupRecordItem;
import com.seltavio.drinkwaterpro.util.DateFormatUtil;
import com.seltavio.drinkwaterpro.util.DecimalCompare;
import com.seltavio.drinkwaterpro.util.DensityUtil;
import com.seltavio.drinkwaterpro.util.NumberFormatter;
import com.seltavio.drinkwaterpro.util.Preferences;
import com.seltavio.drinkwaterpro.util.ReminderHelper;
import com.seltavio.drinkwaterpro.util.ResourceHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@SuppressLint("SimpleDateFormat")
public class CupGridAdapter extends BaseAdapter {
    /**
     * May be null; getCount and getView treat null as no records, and the bell then takes index 0.
     */
    private List<CupRecordItem> records;
    private Context context;

    public interface CupGridActionListener {
        public void onCupClick(int index);

        public boolean onCupLongClick(int index);
    }

    /**
     * May be null; clicks are then ignored and long clicks report unhandled.
     */
    private CupGridActionListener actionListener;
    /**
     * Cells per row; must be above zero, since getCount divides by it.
     */
    private int columns;
    /**
     * Left and right padding given to every cell on each bind.
     */
    private int padding;
    /**
     * When true, one extra cell after the last record shows the next reminder.
     */
    private boolean showAlarm;

    public CupGridAdapter(Context context, List<CupRecordItem> records, int columns, int padding, CupGridActionListener actionListener, boolean showAlarm) {
        this.records = records;
        this.context = context;
        this.actionListener = actionListener;
        this.columns = columns;
        this.padding = padding;
        this.showAlarm = showAlarm;
    }

    /**
     * Does not call notifyDataSetChanged; the caller must do so for the grid to redraw.
     */
    public void setRecords(List<CupRecordItem> records) {
        this.records = records;
    }

    public void setShowAlarm(boolean showAlarm) {
        this.showAlarm = showAlarm;
    }

    /**
     * Rounds up to whole rows: 7 records with the bell and 4 columns give 8 cells, and 8 % 4 == 0,
     * so 2 rows; 5 records without the bell give 5 % 4 == 1, so 5 / 4 + 1 = 2 rows. No records and
     * no bell give 0 rows.
     */
    @Override
    public int getCount() {
        int number = 0;
        if (records != null) {
            number = records.size();
        }
        if (showAlarm) {
            number += 1;
        }
        int mod = number % columns;
        boolean succ = false;
        if (mod == 0) {
            succ = true;
        }
        return succ ? number / columns : number / columns + 1;
    }

    @Override
    public Object getItem(int position) {
        return position < records.size() ? records.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int idx, View view, ViewGroup parent) {

        // A new row gets one inflated cell per column, each tagged with its own holder and wired
        // to the shared listeners; a recycled row already has these, so only the binding below
        // runs for it.
        if (view == null) {
            LinearLayout container = new LinearLayout(context);
            container.setLayoutParams(new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT));
            container.setOrientation(LinearLayout.HORIZONTAL);
            container.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            for (int i = 0; i < columns; i++) {
                View cupItem = LayoutInflater.from(context).inflate(R.layout.cup_type_item3, null);
                ImageView icon = (ImageView) cupItem.findViewById(R.id.cup_image);
                TextView capacity = (TextView) cupItem.findViewById(R.id.cup_capacity);
                TextView time = (TextView) cupItem.findViewById(R.id.cup_time);
                CupGridViewHolder holder = new CupGridViewHolder();
                holder.icon = icon;
                holder.capacityText = capacity;
                holder.timeText = time;
                holder.timeText.setTypeface(FontCache.getInstance().getTypeface(context, "sans-serif-light"));
                cupItem.setTag(holder);
                container.addView(cupItem);
                cupItem.setOnLongClickListener(longClickListener);
                cupItem.setOnClickListener(clickListener);
            }

            view = container;
        }

        // Read on every bind, so a unit change shows on the next refresh.
        String userUnit = Preferences.getInstance(context).getUserWaterUnit();
        String unit = "";
        if (userUnit.equalsIgnoreCase("ml")) {
            unit = context.getString(R.string.ml);
        } else {
            unit = context.getString(R.string.oz);
        }

        for (int i = 0; i < columns; i++) {
            // For example, row 1 with 4 columns maps column 2 to index 6.
            int position = idx * columns + i;
            View cupItem = ((LinearLayout) view).getChildAt(i);
            cupItem.setPadding(padding, 0, padding, DensityUtil.dpToPx(context, 6.0f));
            CupGridViewHolder holder = (CupGridViewHolder) cupItem.getTag();
            // Stored on every bind because the row may be recycled; the click listeners read this
            // to report the right index.
            holder.position = position;
            // Every branch below sets the icon, both texts and the cell's visibility, so a
            // recycled cell never keeps the content of its previous slot.
            if (records != null && position < records.size()) {
                CupRecordItem record = records.get(position);
                int imgId = ResourceHelper.getDrawableId(context,
                        record.getRecord().getImage());
                holder.icon.setImageResource(imgId);
                holder.capacityText.setText(NumberFormatter.formatOneDecimal("" + record.getRecord().getCapacity()) + " " + unit);
                String time = formatTime(record.getRecord().getTime());
                holder.timeText.setText(time);
                holder.timeText.setVisibility(View.VISIBLE);
                cupItem.setVisibility(View.VISIBLE);
            } else {
                // Set first so the off states below can replace it, and every other slot still
                // gets a defined icon before it is hidden.
                holder.icon.setImageResource(R.drawable.ringbell);

                Preferences prefs = Preferences.getInstance(context);
                Date next_alarm = prefs.getNextAlarmTime();

                // The next alarm time goes in the capacity text, in 24-hour or 12-hour form per
                // Preferences and always in English; without an alarm the text is blank.
                if (next_alarm != null) {
                    String time = "";
                    if (prefs.is24HourClock()) {
                        time = DateFormatUtil.formatTime(next_alarm, Locale.ENGLISH);
                    } else {
                        time = DateFormatUtil.format12HourTime(next_alarm, Locale.ENGLISH);
                    }
                    holder.capacityText.setText(time);
                } else {
                    holder.capacityText.setText("");
                }
                holder.timeText.setText("");
                holder.timeText.setVisibility(View.VISIBLE);
                // With no record list the bell, if shown, is at index 0; every other cell in the
                // row is hidden.
                if (records == null) {
                    // In reminder mode two the bell shows the mute label; when today's mode is 0
                    // it shows the off icon and label; otherwise it shows only the alarm time.
                    if (position == 0 && showAlarm) {
                        if (prefs.isTodayReminderModeTwo()) {
                            holder.timeText.setText(R.string.mute);
                        } else if (prefs.getTodayReminderMode() == 0) {
                            holder.icon.setImageResource(R.drawable.ringbelloff);
                            holder.capacityText.setText(R.string.state_off);
                            holder.timeText.setVisibility(View.INVISIBLE);
                        } else {
                            holder.timeText.setVisibility(View.INVISIBLE);
                        }

                        cupItem.setVisibility(View.VISIBLE);
                    } else {
                        cupItem.setVisibility(View.INVISIBLE);
                    }
                } else {
                    // With records, the bell sits at index records.size(), right after the last
                    // cup; later cells are hidden.
                    if (position == records.size() && showAlarm) {
                        if (prefs.isTodayReminderModeTwo()) {
                            boolean showMute = false;
                            // The mute label needs a next alarm, plus either an alarm already
                            // fired or some water logged (above zero at two decimals), and
                            // ReminderHelper must report the user is not behind the goal at that
                            // alarm time; otherwise the time line is hidden.
                            if (next_alarm != null) {
                                boolean hasAlarm = !prefs.getString("FiredAlarmList", "").isEmpty();
                                boolean isZero = DecimalCompare.compareDoublesScaled(prefs.getUserWaterAmount(), 0.0, 2) <= 0;
                                if (prefs.isTodayReminderModeTwo() && (hasAlarm || !isZero) && !ReminderHelper.isBehindGoal(context, next_alarm)) {
                                    showMute = true;
                                } else {
                                    showMute = false;
                                }
                            }
                            if (showMute) {
                                holder.timeText.setText(R.string.mute);
                                holder.timeText.setVisibility(View.VISIBLE);
                            } else {
                                holder.timeText.setVisibility(View.INVISIBLE);
                            }

                        } else {
                            // Outside mode two, the reminder switch alone decides between the off
                            // icon and label and the plain bell.
                            if (!prefs.isReminderOn()) {
                                holder.icon.setImageResource(R.drawable.ringbelloff);
                                holder.capacityText.setText(R.string.state_off);
                                holder.timeText.setVisibility(View.INVISIBLE);
                            } else {
                                holder.timeText.setVisibility(View.INVISIBLE);
                            }
                        }

                        cupItem.setVisibility(View.VISIBLE);
                    } else {
                        cupItem.setVisibility(View.INVISIBLE);
                    }
                }

            }
        }
        view.setLayoutParams(new AbsListView.LayoutParams(
                AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT));
        return view;
    }

    /**
     * Converts a stored "HH:mm" string to "hh:mm a" when the default SharedPreferences key
     * clock24key is false, with a missing key counting as true; for example, "14:05" becomes
     * "02:05 PM". A string that fails to parse is returned unchanged. It reads the key directly,
     * while the bell cell asks Preferences.is24HourClock().
     */
    private String formatTime(String t) {
        String time = t;
        if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("clock24key", true)) {
            SimpleDateFormat is24 = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
            SimpleDateFormat is12 = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
            try {
                Date date = is24.parse(time);
                time = is12.format(date);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return time;
    }

    /**
     * Tagged on each cell; position is the flat record index from the latest bind, equal to
     * records.size() for the bell cell.
     */
    public class CupGridViewHolder {
        ImageView icon;
        TextView capacityText;
        TextView timeText;
        int position;
    }

    /**
     * One instance is shared by every cell; it finds the cell's index through the view's tag.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            CupGridViewHolder holder = (CupGridViewHolder) v.getTag();
            if (actionListener != null) {
                actionListener.onCupClick(((CupGridViewHolder) holder).position);
            }
        }
    };

    /**
     * Consumes the long press whenever an action listener is set, whatever onCupLongClick returns;
     * without a listener it returns false, so the press is left unhandled.
     */
    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            CupGridViewHolder holder = (CupGridViewHolder) v.getTag();
            boolean succ = true;
            if (actionListener != null) {
                succ = true;
                actionListener.onCupLongClick(((CupGridViewHolder) holder).position);
            } else {
                succ = false;
            }
            return succ;
        }
    };
}
