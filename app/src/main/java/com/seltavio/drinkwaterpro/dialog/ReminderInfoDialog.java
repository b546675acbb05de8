/*
 * Shows today's reminder mode as four selectable icon buttons, with a list of today's reminder
 * times below them that starts with a row for the last cup drunk today. The three overrides give
 * BaseDialog the layout, the dialog buttons and the view setup. initViews binds the mode buttons,
 * builds the list from the saved "ReminderList" and "FiredAlarmList" preferences, and registers a
 * local broadcast receiver. That receiver rebuilds the list whenever the next-notification-time
 * update arrives, and dismissing the dialog unregisters it. Picking a mode writes preferences, may
 * broadcast a refresh, calls NotificationScheduler and redraws the selection.
 */
package com.seltavio.drinkwaterpro.dialog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seltavio.analytics.GoogleAnalyticsHelper;
import com.seltavio.common.DrawableLoader;
import com.seltavio.common.TrackerLog;
import com.seltavio.drinkwaterpro.R;
import com.seltavio.drinkwaterpro.db.WaterDBManager;
import com.seltavio.drinkwaterpro.model.AlarmTime;
import com.seltavio.drinkwaterpro.model.DrinkRecord;
import com.seltavio.drinkwaterpro.util.DecimalCompare;
import com.seltavio.drinkwaterpro.util.DensityUtil;
import com.seltavio.drinkwaterpro.util.NotificationScheduler;
import com.seltavio.drinkwaterpro.util.Preferences;
import com.seltavio.drinkwaterpro.util.ReminderHelper;
import com.seltavio.drinkwaterpro.util.ResourceHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ReminderInfoDialog extends BaseDialog{

    /**
     * fullTimeFormat parses each saved reminder entry, and hourMinuteFormat turns it into the
     * "HH:mm" string held by each AlarmTime, which formatTime later parses back.
     */
    SimpleDateFormat fullTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
    SimpleDateFormat hourMinuteFormat = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
    /**
     * Pixel cap on the list height, set in setupRecyclerView before any call to updateListHeight
     * reads it.
     */
    private int maxListHeight;
    private RecyclerView recyclerView;

    private TextView reminderNameView;

    private ImageButton turnOffTodayButton;
    private ImageButton noReminderAheadButton;
    private ImageButton muteReminderAheadButton;
    private ImageButton alwaysRemindButton;

    private ReminderSettingListener settingListener;
    /**
     * Non-null only while registered, so register and unregister can each run more than once
     * without registering twice or unregistering an absent receiver.
     */
    private BroadcastReceiver dateChangeReceiver;

    public ReminderInfoDialog(Context context, ReminderSettingListener settingListener) {
        super(context);
        this.settingListener = settingListener;
    }


    @Override
    int layoutId() {
        return R.layout.reminder_info_dialog;
    }

    @Override
    void setupButtons() {
        // Dismissing here also fires the dismiss listener set below, which unregisters the
        // receiver.
        setButton(DialogInterface.BUTTON_POSITIVE, getContext().getString(R.string.btnOK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        });

        // The listener may be null, in which case the button does nothing beyond the dialog's own
        // button handling.
        setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(R.string.remindersettingdlg_btn), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (settingListener != null) {
                    settingListener.onReminderSettingClicked();
                }
            }
        });

        // Covers every way the dialog closes, so the local receiver never outlives the dialog.
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                unregisterDateChangeReceiver();
            }
        });
    }

    @Override
    void initViews() {
        // setupRecyclerView must run before the receiver is registered, because refreshReminders
        // reads the adapter from recyclerView.
        bindModeButtons();
        setupRecyclerView();
        registerDateChangeReceiver();
    }

    private void setupRecyclerView() {
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        Context context = getContext();
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        // The screen height less 250 goes through dpToPx, and the result is the cap that
        // updateListHeight never exceeds.
        int maxHeight = DensityUtil.getScreenHeight(getContext()) - 250;
        Log.e("ReminderSetting", "max allowed height:" + maxHeight);
        maxListHeight = DensityUtil.dpToPx(getContext(), maxHeight);

        Preferences pref = Preferences.getInstance(context);
        // May be null when nothing was drunk on the current date, and the adapter then shows no
        // cup row.
        final DrinkRecord cupInfo = WaterDBManager.getInstance().getLastDrinkRecordOnDate(context, pref.getCurrentDate());

        ReminderAdapter reminderAdapter = new ReminderAdapter(getContext(), buildReminderList(), cupInfo);
        recyclerView.setAdapter(reminderAdapter);
        // Re-applies the height after each layout change, so a refreshed item count or a new decor
        // width is picked up.
        recyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                updateListHeight();
            }
        });
        // A layout asked for inside a layout pass is dropped, so the first height is set once the
        // dialog has been laid out.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                updateListHeight();
            }
        });
    }

    /**
     * Rows are sized at 58dp. With more than four items the list shows four rows plus half a row
     * (29dp), hinting that it scrolls. Either way the height is clamped to maxListHeight. For
     * example, at density 2 six items give 116*4+58 = 522 px and three items give 348 px. With
     * zero items the height is 0 and the top divider is hidden.
     */
    private void updateListHeight() {
        ReminderAdapter adapter = (ReminderAdapter) recyclerView.getAdapter();
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) recyclerView.getLayoutParams();
        int itemCount = adapter.getItemCount();
        int height;
        // itemCount includes the last-cup row when there is one.
        if (itemCount > 4) {
            height = DensityUtil.dpToPx(getContext(), 58.0F) * 4 + DensityUtil.dpToPx(getContext(), 29.0F);
            if (maxListHeight > height) {
                params.height = height;
            } else {
                params.height = maxListHeight;
            }
        } else {
            height = DensityUtil.dpToPx(getContext(), 58.0F) * itemCount;
            if (maxListHeight > height) {
                params.height = height;
            } else {
                params.height = maxListHeight;
            }
        }
        // Matches the list width to the dialog window, which is 0 before the decor view has been
        // laid out.
        int width = getWindow().getDecorView().getWidth();
        params.width = width;
        recyclerView.setLayoutParams(params);

        View topDivider = findViewById(R.id.top_divider);
        if (itemCount == 0) {
            topDivider.setVisibility(View.GONE);
        } else {
            topDivider.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The preference holds comma-separated "yyyy-MM-dd HH:mm:ss" entries. An empty preference
     * splits into a single empty string, which is skipped and gives an empty list. Entries that
     * fail to parse are logged and dropped. An entry is marked mute only in today's mode two, only
     * when ReminderHelper reports the user is not behind goal at that time, and never when it is
     * the first entry on a day where no alarm has fired and nothing has been drunk.
     */
    private List<AlarmTime> buildReminderList() {
        Preferences pref = Preferences.getInstance(getContext());
        String todayList = pref.getString("ReminderList", "");
        List<AlarmTime> alarms = new ArrayList<>();
        String[] alarmArray = todayList.split(",");

        boolean muted = pref.isTodayReminderModeTwo();
        String firedList = pref.getString("FiredAlarmList", "");
        // firstFire is true only when no alarm has fired yet, and it is cleared after the first
        // parsed entry, so at most the first entry is exempted from muting. For example, with mode
        // two, no fired alarms and 0 drunk, the first entry stays loud and a later one is muted if
        // the user is not behind goal.
        boolean firstFire = firedList.isEmpty();
        // hasDrunk is true when compareDoublesScaled reports the recorded water amount above zero
        // at scale 2.
        boolean hasDrunk = DecimalCompare.compareDoublesScaled(pref.getUserWaterAmount(), 0.0, 2) > 0;
        for (String time : alarmArray) {
            if (!"".equals(time)) {
                try {
                    Date date = fullTimeFormat.parse(time);
                    String timeString = hourMinuteFormat.format(date);
                    Log.e("ReminderSetting", timeString);
                    if (muted && (!firstFire || hasDrunk) && !ReminderHelper.isBehindGoal(getContext(), date)) {
                        alarms.add(new AlarmTime(timeString, true));
                    } else {
                        alarms.add(new AlarmTime(timeString, false));
                    }
                    firstFire = false;
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }
        return alarms;
    }

    /**
     * One listener serves all four buttons and tells them apart by view id.
     */
    private void bindModeButtons() {
        reminderNameView = (TextView) findViewById(R.id.reminder_name);

        turnOffTodayButton = (ImageButton) findViewById(R.id.turn_off_today);
        noReminderAheadButton = (ImageButton) findViewById(R.id.no_reminder_ahead);
        muteReminderAheadButton = (ImageButton) findViewById(R.id.mute_reminder_ahead);
        alwaysRemindButton = (ImageButton) findViewById(R.id.always_remind);

        // Reminder modes: 0 off for today, 1 no reminder when ahead, 2 mute when ahead, 3 always remind
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ImageButton button = (ImageButton) view;
                // Clicking the mode that is already selected returns early, so it causes no
                // preference write, broadcast or rescheduling.
                if (button.isSelected()) {
                    return;
                }
                Preferences pref = Preferences.getInstance(getContext());
                // Read before the switch so the check below can detect a move into or out of mode
                // 0.
                int oldSelection = pref.getTodayReminderMode();

                switch (view.getId()) {
                    case R.id.turn_off_today:
                        // Mode 0 changes only today's mode and leaves the general reminder mode as
                        // it was. The other three set both.
                        pref.setTodayReminderMode(0);
                        GoogleAnalyticsHelper.sendEvent(getContext(), "ReminderMode", "Off", "Today");
                        TrackerLog.getInstance(getContext()).logToService("Turn off reminder for today");
                        break;
                    case R.id.no_reminder_ahead:
                        pref.setTodayReminderMode(1);
                        pref.setReminderMode(1);
                        GoogleAnalyticsHelper.sendEvent(getContext(), "ReminderMode", "NoReminderAhead", "Today");
                        TrackerLog.getInstance(getContext()).logToService("switch to no reminder when ahead mode");
                        break;
                    case R.id.mute_reminder_ahead:
                        pref.setTodayReminderMode(2);
                        pref.setReminderMode(2);
                        GoogleAnalyticsHelper.sendEvent(getContext(), "ReminderMode", "MuteReminderAhead", "Today");
                        TrackerLog.getInstance(getContext()).logToService("switch to mute reminder when ahead mode");
                        break;
                    case R.id.always_remind:
                        pref.setTodayReminderMode(3);
                        pref.setReminderMode(3);
                        GoogleAnalyticsHelper.sendEvent(getContext(), "ReminderMode", "AutoRemind", "Today");
                        TrackerLog.getInstance(getContext()).logToService("switch to auto reminder mode");
                        break;
                }
                // The refresh broadcast is sent only when entering or leaving mode 0. For example,
                // 0 to 3 sends it, but 1 to 2 does not. NotificationScheduler is called on every
                // real change.
                if (oldSelection == 0 || pref.getTodayReminderMode() == 0) {
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("com.seltavio.drinkwaterpro.refresh.reminderMode"));
                }
                NotificationScheduler.sendBootBroadcast(getContext());
                // Redraws from the stored value, so the selection shows what was actually saved.
                refreshModeSelection();
            }
        };
        turnOffTodayButton.setOnClickListener(onClickListener);
        noReminderAheadButton.setOnClickListener(onClickListener);
        muteReminderAheadButton.setOnClickListener(onClickListener);
        alwaysRemindButton.setOnClickListener(onClickListener);

        turnOffTodayButton.setImageDrawable(DrawableLoader.getDrawable(getContext(), R.drawable.icon_mute));
        noReminderAheadButton.setImageDrawable(DrawableLoader.getDrawable(getContext(), R.drawable.icon_lessreminder));
        muteReminderAheadButton.setImageDrawable(DrawableLoader.getDrawable(getContext(), R.drawable.icon_soundoff));
        alwaysRemindButton.setImageDrawable(DrawableLoader.getDrawable(getContext(), R.drawable.icon_normalreminder));

        refreshModeSelection();
    }

    /**
     * All buttons are cleared before one is selected, and the text colour is reset because mode 0
     * paints the name red. A mode outside 0 to 3 leaves no button selected and the name text
     * unchanged.
     */
    private void refreshModeSelection() {
        turnOffTodayButton.setSelected(false);
        noReminderAheadButton.setSelected(false);
        muteReminderAheadButton.setSelected(false);
        alwaysRemindButton.setSelected(false);

        reminderNameView.setTextColor(getContext().getResources().getColor(R.color.subtitle_text));

        Context context = getContext();
        Preferences pref = Preferences.getInstance(context);
        int mode = pref.getTodayReminderMode();

        switch (mode) {
            case 0:
                turnOffTodayButton.setSelected(true);
                reminderNameView.setText(context.getString(R.string.turn_off_reminder_today));
                reminderNameView.setTextColor(Color.parseColor("#FF5B5B"));
                break;
            case 1:
                noReminderAheadButton.setSelected(true);
                reminderNameView.setText(context.getString(R.string.no_reminder_ahead));
                break;
            case 2:
                muteReminderAheadButton.setSelected(true);
                reminderNameView.setText(context.getString(R.string.lazy_reminder));
                break;
            case 3:
                alwaysRemindButton.setSelected(true);
                reminderNameView.setText(context.getString(R.string.auto_reminder));
                break;
        }
    }

    /**
     * Two view types are used. Type 0 is the last-cup row at position 0 when cupInfo is non-null,
     * and type 1 is a reminder row. When the cup row is present, reminder index equals position
     * minus one.
     */
    private static class ReminderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private Context context;
        private List<AlarmTime> reminders;
        private DrinkRecord cupInfo;

        public ReminderAdapter(Context context, List<AlarmTime> reminders, DrinkRecord cupInfo) {
            this.context = context;
            this.reminders = reminders;
            this.cupInfo = cupInfo;
        }

        /**
         * These setters do not notify the RecyclerView, so callers must call notifyDataSetChanged
         * afterwards, as refreshReminders does.
         */
        public void setReminders(List<AlarmTime> reminders) {
            this.reminders = reminders;
        }

        public void setCupInfo(DrinkRecord cupInfo) {
            this.cupInfo = cupInfo;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            RecyclerView.ViewHolder holder;
            if (viewType == 0) {
                View view = LayoutInflater.from(context).inflate(R.layout.list_item_last_cup, parent, false);
                holder = new LastCupViewHolder(view);
            } else {
                View view = LayoutInflater.from(context).inflate(R.layout.list_item_reminder_time, parent, false);
                holder = new ReminderViewHolder(view);
            }
            return holder;
        }

        @Override
        public int getItemCount() {
            int size = 0;
            if (reminders != null) {
                size = reminders.size();
            }
            // The last cup row is only shown when there are reminders
            if (size != 0 && cupInfo != null) {
                size++;
            }
            return size;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The same cupInfo check as getItemViewType decides the offset, so the holder casts
            // below match the created view types.
            if (cupInfo != null) {
                if (position == 0) {
                    LastCupViewHolder lastCupViewHolder = (LastCupViewHolder) holder;
                    lastCupViewHolder.cupImage.setImageResource(
                            ResourceHelper.getDrawableId(context, "thumbnail_" + cupInfo.getImage()));
                    lastCupViewHolder.cupTimeView.setText(formatTime(cupInfo.getTime()));
                } else {
                    ReminderViewHolder reminderViewHolder = (ReminderViewHolder) holder;
                    AlarmTime alarm = reminders.get(position - 1);
                    reminderViewHolder.reminderTimeView.setText(formatTime(alarm.getTime()));
                    reminderViewHolder.reminderImage.setImageDrawable(alarm.isMute() ? ContextCompat.getDrawable(context, R.drawable.icon_soundoff) : ContextCompat.getDrawable(context, R.drawable.icon_normalreminder));
                    // mutate gives this row its own drawable state, so the alpha of 38 out of 255
                    // does not change other users of the same resource.
                    reminderViewHolder.reminderImage.getDrawable().mutate().setAlpha(38);
                }
            } else {
                ReminderViewHolder reminderViewHolder = (ReminderViewHolder) holder;
                AlarmTime alarm = reminders.get(position);
                reminderViewHolder.reminderTimeView.setText(formatTime(alarm.getTime()));
                reminderViewHolder.reminderImage.setImageDrawable(alarm.isMute() ? ContextCompat.getDrawable(context, R.drawable.icon_soundoff) : ContextCompat.getDrawable(context, R.drawable.icon_normalreminder));
                reminderViewHolder.reminderImage.getDrawable().mutate().setAlpha(38);
            }
        }

        @Override
        public int getItemViewType(int position) {
            if (cupInfo != null && position == 0) {
                return 0;
            } else {
                return 1;
            }
        }

        /**
         * Reads "clock24key", which defaults to true. In 12-hour mode an "HH:mm" string is
         * rewritten as "hh:mm a", for example "14:05" becomes "02:05 PM". A string that fails to
         * parse is returned unchanged.
         */
        private String formatTime(String timeStr) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            boolean is24HourFormat = pref.getBoolean("clock24key", true);
            if (!is24HourFormat) {
                SimpleDateFormat informat = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
                SimpleDateFormat outformat = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
                try {
                    Date date = informat.parse(timeStr);
                    timeStr = outformat.format(date);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            return timeStr;
        }

        public static class LastCupViewHolder extends RecyclerView.ViewHolder {
            ImageView cupImage;
            TextView cupTimeView;

            public LastCupViewHolder(View itemView) {
                super(itemView);
                cupImage = (ImageView) itemView.findViewById(R.id.cup_item_image);
                cupTimeView = (TextView) itemView.findViewById(R.id.cup_item_time);
            }
        }

        public static class ReminderViewHolder extends RecyclerView.ViewHolder {
            ImageView reminderImage;
            TextView reminderTimeView;

            public ReminderViewHolder(View itemView) {
                super(itemView);
                reminderImage = (ImageView) itemView.findViewById(R.id.reminder_image);
                reminderTimeView = (TextView) itemView.findViewById(R.id.reminder_time);
            }
        }
    }

    /**
     * The receiver goes through LocalBroadcastManager, so it only gets broadcasts sent inside this
     * app's process.
     */
    private void registerDateChangeReceiver() {
        if (dateChangeReceiver == null) {
            dateChangeReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    refreshReminders();
                }
            };
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(dateChangeReceiver, new IntentFilter("com.seltavio.drinkwaterpro.nextnotificationtime.update"));
        }
    }

    /**
     * Both the reminders and the cup record are reloaded, because either can change the item
     * count. The height is then recomputed from the new count.
     */
    private void refreshReminders() {
        ReminderAdapter adapter = (ReminderAdapter) recyclerView.getAdapter();
        adapter.setReminders(this.buildReminderList());
        adapter.setCupInfo(WaterDBManager.getInstance().getLastDrinkRecordOnDate(getContext(), Preferences.getInstance(getContext()).getCurrentDate()));
        adapter.notifyDataSetChanged();
        updateListHeight();
    }

    private void unregisterDateChangeReceiver() {
        if (dateChangeReceiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(dateChangeReceiver);
            dateChangeReceiver = null;
        }
    }

    /**
     * Lets the host react to the reminder-settings button, and it may be null.
     */
    public interface ReminderSettingListener {
        void onReminderSettingClicked();
    }
}
