/*
 * Rebuilds the large round home-screen widget each time an intent reaches this IntentService,
 * running on its worker thread. onHandleIntent creates a RemoteViews for the widget layout and
 * attaches a tap action that opens SplashActivity with drink-related extras. It then fills the
 * views through four helpers: the progress ring bitmap, the consumed amount, the daily target and
 * the next reminder time. The finished views go to every instance of RoundAppWidgetProvider in one
 * updateAppWidget call. The helpers read shared state from the Preferences singleton and
 * WaterDBManager; if any of them throws, the exception is logged and the widget keeps its previous
 * views.
 */
package com.seltavio.drinkwaterpro.appwidget.service;

import android.app.IntentService;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.RemoteViews;

import com.seltavio.drinkwaterpro.R;
import com.seltavio.drinkwaterpro.SplashActivity;
import com.seltavio.drinkwaterpro.appwidget.provider.RoundAppWidgetProvider;
import com.seltavio.drinkwaterpro.db.WaterDBManager;
import com.seltavio.drinkwaterpro.model.WeightRecord;
import com.seltavio.drinkwaterpro.util.DateFormatUtil;
import com.seltavio.drinkwaterpro.util.DecimalCompare;
import com.seltavio.drinkwaterpro.util.DensityUtil;
import com.seltavio.drinkwaterpro.util.NumberFormatter;
import com.seltavio.drinkwaterpro.util.Preferences;
import com.seltavio.drinkwaterpro.util.ReminderHelper;
import com.seltavio.drinkwaterpro.util.UnitConversions;
import com.seltavio.widget.PieProgress;

import java.util.Calendar;
import java.util.Date;

public class RoundAppWidgetUpdateService extends IntentService {
    private final String logTag = "RoundWidgetService";

    public RoundAppWidgetUpdateService() {
        super("RoundAppWidgetUpdateService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // For a null intent nothing is built and no widget update is issued.
        if(intent == null)
            return;
        try {
            RemoteViews view = new RemoteViews(getPackageName(), R.layout.widget_round);
            // set onclick listener
            Intent notificationIntent = new Intent();
            notificationIntent.setClass(this, SplashActivity.class);
            notificationIntent.putExtra("drink", true);
            notificationIntent.putExtra("FromNotification", false);
            notificationIntent.putExtra("widgetType", "Round");
            // PendingIntent matching ignores extras, so request code 3 keeps this intent apart
            // from the small widget's (code 4); FLAG_CANCEL_CURRENT drops any earlier one so the
            // current extras are delivered.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 3, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            view.setOnClickPendingIntent(R.id.widget_round, pendingIntent);

            // Each helper writes to different view ids of the same RemoteViews, so none depends on
            // another, but all must finish before the single updateAppWidget call below.
            drawProgressBitmap(view);
            setConsumedText(view);
            setTargetText(view);
            setReminderTime(view);

            AppWidgetManager manager = AppWidgetManager.getInstance(this);
            ComponentName widget = new ComponentName(this, RoundAppWidgetProvider.class);
            // Addressing the provider's ComponentName rather than single widget ids applies the
            // same views to every placed instance.
            manager.updateAppWidget(widget, view);
        }catch (Exception ex){
            Log.e(RoundAppWidgetUpdateService.class.getSimpleName(), "Failed to update round widget", ex);
        }
    }

    /**
     * Builds the ring image: water percentage as the filled arc, a light disk over the middle,
     * then a pointer rotated to the part of the day already passed, red when drinking lags well
     * behind the clock.
     */
    private void drawProgressBitmap(RemoteViews view){
        WaterDBManager waterDBManager = WaterDBManager.getInstance();
        // The daily percent is truncated to an int; with max 100 it maps straight onto the arc.
        int percent = (int)waterDBManager.getDailyPercent(this, Preferences.getInstance(getApplicationContext()).getCurrentDate());
        PieProgress actualView = new PieProgress(this);
        actualView.setMax(100);
        actualView.setProgress(percent);
        actualView.setFinishedStrokeColor(getResources().getColor(R.color.nav_green));
        actualView.setUnFinishedStrokeColor(getResources().getColor(R.color.gray_f3));
        int strokeWidth = DensityUtil.dpToPx(this, 12);
        // Sizes are converted from dp, so at density 2 the stroke is 24px on a 272px square.
        int bitmapSize = DensityUtil.dpToPx(this, 136);
        actualView.setFinishedStrokeWidth(strokeWidth);
        actualView.setUnFinishedStrokeWidth(strokeWidth);

        // The PieProgress view is rendered offscreen and copied with an identity matrix onto a new
        // mutable ARGB bitmap, so further shapes can be painted over it.
        Bitmap source = actualView.toBitmap(bitmapSize);
        Bitmap target = Bitmap.createBitmap(bitmapSize, bitmapSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(target);
        Matrix matrix = new Matrix();
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        canvas.drawBitmap(source, matrix, paint);

        paint.setColor(getResources().getColor(R.color.gray_fa));
        paint.setStyle(Paint.Style.FILL);
        int circleCenter = bitmapSize / 2;
        // The disk radius is half the size minus the stroke plus one; at 272px that is 136 - 24 +
        // 1 = 113px around centre 136.
        canvas.drawCircle(circleCenter, circleCenter, circleCenter - strokeWidth + 1, paint);


        // The day fraction is scaled by 100 so it can be compared with percent and passed to
        // progressToAngle on the same scale.
        int dayProgress = (int)(ReminderHelper.getDayProgress(this, Calendar.getInstance().getTime()) * 100);
        // save/restore confines the rotation to the pointer; without it the rotation would stay on
        // the canvas after drawing.
        canvas.save();
        Matrix m = new Matrix();
        m.postRotate(actualView.progressToAngle(dayProgress), bitmapSize / 2, bitmapSize / 2);

        canvas.concat(m);

        Drawable drawable = getResources().getDrawable(R.drawable.pointer_progressbar_red);
        // The red pointer is kept unless the day's progress minus water percent is below 12.5
        // (compared at two decimals): day 60 and water 50 gives 10, normal pointer; day 70 and
        // water 50 gives 20, red; water ahead of the day is negative, normal.
        if(DecimalCompare.compareFloatsScaled(dayProgress - percent, 12.5f, 2) < 0)
            drawable = getResources().getDrawable(R.drawable.pointer_progressbar);
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        // The pointer is centred horizontally with its top one stroke width below the upper edge,
        // so the rotation about the centre swings it around the ring.
        drawable.setBounds((bitmapSize - width) / 2, strokeWidth, (bitmapSize + width) / 2, strokeWidth + height);
        drawable.draw(canvas);
        canvas.restore();

        view.setImageViewBitmap(R.id.progress_image, target);
    }

    /**
     * Shows the next alarm in the user's chosen 12- or 24-hour form for the current locale, or
     * "-:-" when none is stored.
     */
    private void setReminderTime(RemoteViews view){
        Preferences pref = Preferences.getInstance(this);
        Date time = pref.getNextAlarmTime();
        if (time != null){
            String strTime = "";
            if(pref.is24HourClock()) {
                strTime = DateFormatUtil.formatTime(time, getResources().getConfiguration().locale);
            }
            else{
                strTime = DateFormatUtil.format12HourTime(time, getResources().getConfiguration().locale);
            }
            view.setTextViewText(R.id.reminder_time, strTime);
        }
        else{
            view.setTextViewText(R.id.reminder_time, "-:-");
        }
    }

    private void setTargetText(RemoteViews view){
        Preferences pref = Preferences.getInstance(this);
        WeightRecord adjustmentWater = pref.getAdjustmentWater();
        WeightRecord weight;
        // The adjusted target is used only when it was recorded for the current date; otherwise
        // the weight record for that date supplies the capacity.
        if(adjustmentWater == null || !pref.getCurrentDate().equals(adjustmentWater.getDate()))
            weight = pref.getWeightForDate(pref.getCurrentDate());
        else
            weight = adjustmentWater;
        // Capacity is converted with mlToOunces only for the OZ unit, so it is kept in
        // millilitres.
        double capacity = weight.getCapacity();
        if(pref.getUserWaterUnit().equalsIgnoreCase("OZ")) {
            capacity = UnitConversions.mlToOunces(capacity);
        }
        // Only a unit of "ml" (any case) gets the ml label; every other unit string gets the oz
        // label.
        String unit = pref.getUserWaterUnit().equalsIgnoreCase("ml") ? this.getString(R.string.ml) : this.getString(R.string.oz);

        String totalIntakeString = this.getString(R.string.total);
        // Colons in the localized "total" text become spaces before the number and unit are
        // appended, so "Total:" turns into "Total " followed by the amount.
        totalIntakeString = totalIntakeString.replace(":", " ");
        totalIntakeString += NumberFormatter.formatOneDecimal(capacity + "");
        totalIntakeString += unit;
        view.setTextViewText(R.id.target_text_view, totalIntakeString);
    }

    private void setConsumedText(RemoteViews view){
        Preferences pref = Preferences.getInstance(this);
        // Consumed water is read for the switched date, while the ring and target use the current
        // date.
        float consumedWater = WaterDBManager.getInstance().getDailyTotal(this, pref.getSwitchedDate());
        if(Float.isInfinite(consumedWater) || Float.isNaN(consumedWater)){
            consumedWater = WaterDBManager.getInstance().getDailyTotal(this, pref.getSwitchedDate());
        }
        // A NaN or infinite total is shown as 0.
        if(Float.isInfinite(consumedWater) || Float.isNaN(consumedWater)){
            consumedWater = 0.0f;
        }
        // Ounces show one decimal place; any other unit is shown as an integer.
        if("OZ".equalsIgnoreCase(pref.getUserWaterUnit())){
            view.setTextViewText(R.id.consumed_text_view, NumberFormatter.formatOneDecimal(consumedWater + ""));
        }
        else{
            view.setTextViewText(R.id.consumed_text_view, NumberFormatter.formatInteger(consumedWater + ""));
        }
    }
}
