/*
 * Builds the rectangle widget's views: a tap action into SplashActivity, a rendered progress
 * image, the consumed and target amounts, and the next reminder time. All of it is pushed to every
 * RectangleAppWidgetProvider instance in one update. The progress image is drawn off-screen: a
 * horizontal ProgressBar is laid out and captured, then framed by a nine-patch background. A
 * pointer marks how far through the day it is, and it is red when drinking lags behind the clock
 * by enough. The four setters are independent, each reading its own preference or database values.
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
import android.graphics.drawable.NinePatchDrawable;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.RemoteViews;

import com.seltavio.drinkwaterpro.R;
import com.seltavio.drinkwaterpro.SplashActivity;
import com.seltavio.drinkwaterpro.appwidget.provider.RectangleAppWidgetProvider;
import com.seltavio.drinkwaterpro.db.WaterDBManager;
import com.seltavio.drinkwaterpro.model.WeightRecord;
import com.seltavio.drinkwaterpro.util.DateFormatUtil;
import com.seltavio.drinkwaterpro.util.DecimalCompare;
import com.seltavio.drinkwaterpro.util.DensityUtil;
import com.seltavio.drinkwaterpro.util.NumberFormatter;
import com.seltavio.drinkwaterpro.util.Preferences;
import com.seltavio.drinkwaterpro.util.ReminderHelper;
import com.seltavio.drinkwaterpro.util.UnitConversions;

import java.util.Calendar;
import java.util.Date;

public class RectangleAppWidgetUpdateService extends IntentService {

    public RectangleAppWidgetUpdateService() {
        super(RectangleAppWidgetUpdateService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Build the widget update for today
        if (intent != null) {
            AppWidgetManager manager = AppWidgetManager.getInstance(this);
            try {
                RemoteViews updateViews = new RemoteViews(getPackageName(),
                        R.layout.widget_rectangle);

                Intent launchIntent = new Intent();
                launchIntent.setClass(this, SplashActivity.class);
                launchIntent.putExtra("drink", true);
                launchIntent.putExtra("FromNotification", false);
                launchIntent.putExtra("widgetType", "Rectangle");
                // Request code 2 separates this PendingIntent from the percent widget's code 1 for
                // the same activity, so each keeps its own widgetType extra under
                // FLAG_UPDATE_CURRENT.
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 2,
                        launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                updateViews.setOnClickPendingIntent(R.id.widget_rectangle, pendingIntent);


                // set progress bitmap
                drawProgressBitmap(updateViews);

                // set consumed text view
                setConsumedText(updateViews);

                // set target text view
                setTargetText(updateViews);

                // set reminder time
                setReminderTime(updateViews);

                // Push update for this widget to the home screen
                ComponentName thisWidget = new ComponentName(this,
                        RectangleAppWidgetProvider.class);
                manager.updateAppWidget(thisWidget, updateViews);
            } catch (Exception e) {
                Log.e(RectangleAppWidgetUpdateService.class.getSimpleName(),
                        "Failed to update rectangle widget", e);
            }
        }
    }

    private void drawProgressBitmap(RemoteViews updateViews) {
        float p = WaterDBManager.getInstance().getDailyPercent(this, Preferences.getInstance(getApplicationContext()).getCurrentDate());
        int progress = (int) p;
        // The layout's own progress bar gets the truncated percent out of 100, in addition to the
        // drawn bitmap.
        updateViews.setProgressBar(R.id.drink_progress, 100, progress, false);

        // draw bitmap
        ProgressBar progressBar = new ProgressBar(this, null,
                android.R.attr.progressBarStyleHorizontal);
        progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.widget_horizontal_progess));
        progressBar.setProgress(progress);

        // The day fraction is scaled by 100 to share the 0 to 100 range with the drink progress,
        // e.g. 0.5 becomes 50.
        float d = ReminderHelper.getDayProgress(this, Calendar.getInstance().getTime()) * 100;
        int timeProgress = (int) d;

        int x, y;
        x = DensityUtil.dpToPx(this, 136);
        y = DensityUtil.dpToPx(this, 68);
        // Measuring and laying out at 136 by 68 dp gives the detached view a size, so its drawing
        // cache holds a bitmap of that area.
        progressBar.measure(x, y);
        progressBar.layout(0, 0, x, y);
        progressBar.setDrawingCacheEnabled(true);
        Bitmap progressBarBitmap = progressBar.getDrawingCache();

        // Example: 60 through the day with 50 drunk gives diff 10, so the normal pointer is used;
        // with 40 drunk diff is 20 and the red pointer stays.
        int diff = timeProgress - progress;
        Drawable pointerDrawable = getResources().getDrawable(R.drawable.pointer_progressbar_red);
        if (DecimalCompare.compareFloatsScaled(diff, 12.5f, 2) < 0) {
            pointerDrawable = getResources().getDrawable(R.drawable.pointer_progressbar);
        }
        int pointerWidth = pointerDrawable.getIntrinsicWidth();
        int pointerHeight = pointerDrawable.getIntrinsicHeight();

        // Four dp frame the bar at top and bottom; the side padding grows to half the pointer
        // width when that is larger.
        int padding = DensityUtil.dpToPx(this, 4);
        // horizontal padding must leave room for half of the pointer
        int horizontalPadding = Math.max(padding, pointerWidth / 2);
        // Example at density 2: x is 272, y is 136 and padding is 8; a 30 px pointer gives
        // horizontalPadding 15, so the bitmap is 302 by 152 px.
        Bitmap bitmap = Bitmap.createBitmap(x + horizontalPadding * 2, y + padding * 2,
                Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);

        NinePatchDrawable drawable = (NinePatchDrawable) getResources().getDrawable(R.drawable.bg_widget_rect);
        // The nine-patch reaches padding beyond the bar on each side and spans the full bitmap
        // height.
        drawable.setBounds(horizontalPadding - padding, 0, x + horizontalPadding + padding, y + padding * 2);
        drawable.draw(canvas);

        // The bar sits horizontalPadding in from the left edge and padding down from the top edge.
        canvas.drawBitmap(progressBarBitmap, horizontalPadding, padding, paint);

        // save and restore confine the flip and shift to the pointer drawing.
        canvas.save();
        int left = padding - pointerWidth;
        if (left < 0)
            left = 0;
        pointerDrawable.setBounds(left, 0, pointerWidth, pointerHeight);
        Matrix matrix = new Matrix();
        // Flipping vertically and then shifting to y + padding draws the pointer upward from the
        // bar's bottom edge. The integer product keeps the shift in whole pixels, e.g. 272 * 50 /
        // 100 = 136.
        matrix.postScale(1, -1);
        matrix.postTranslate(x * timeProgress / 100, y + padding);
        canvas.concat(matrix);
        
        pointerDrawable.draw(canvas);

        canvas.restore();

        updateViews.setImageViewBitmap(R.id.progress_image, bitmap);
    }

    private void setReminderTime(RemoteViews updateViews) {
        Preferences preferences = Preferences.getInstance(this);
        // Without a next alarm, the placeholder "-:-" is shown.
        Date nextTime = preferences.getNextAlarmTime();
        if(nextTime != null){
            String timeStr;
            // The format follows the 24-hour setting kept in Preferences.
            if(preferences.is24HourClock())
                timeStr = DateFormatUtil.formatTime(nextTime, getResources().getConfiguration().locale);
            else
                timeStr = DateFormatUtil.format12HourTime(nextTime, getResources().getConfiguration().locale);
            updateViews.setTextViewText(R.id.reminder_time, timeStr);
        }else{
            updateViews.setTextViewText(R.id.reminder_time, "-:-");
        }
    }

    private void setTargetText(RemoteViews updateViews) {
        Preferences pre = Preferences.getInstance(this);
        WeightRecord wg = pre.getAdjustmentWater();
        // The adjustment record is used only if it is dated on the current date; otherwise the
        // weight record for that date supplies the target.
        if(wg == null || !pre.getCurrentDate().equals(wg.getDate()))
            wg = pre.getWeightForDate(pre.getCurrentDate());
    	double target = wg.getCapacity();
        
        String unit = "";
    	if(pre.getUserWaterUnit().equalsIgnoreCase("OZ")){
    		// The target capacity is in ml and is converted only for the ounce unit.
    		target = UnitConversions.mlToOunces(target);
    	}
        if (pre.getUserWaterUnit().equalsIgnoreCase("ml")) {
            unit = getString(R.string.ml);
        } else {
            unit = getString(R.string.oz);
        }
    	
        String w = "" + target;
        w = NumberFormatter.formatOneDecimal(w);
        String text = getString(R.string.total);
        // Colons in the total label become spaces, and the number and unit are joined without a
        // space.
        text = text.replace(":", " ");
        text += w + unit;
        updateViews.setTextViewText(R.id.target_text_view, text);
    }

    private void setConsumedText(RemoteViews updateViews) {
        float total = 0;

        Preferences settings = Preferences.getInstance(this);
        String date = settings.getSwitchedDate();
        total = WaterDBManager.getInstance().getDailyTotal(this, date);
        if (Float.isInfinite(total) || Float.isNaN(total)) {
            date = settings.getSwitchedDate();
            total = WaterDBManager.getInstance().getDailyTotal(this, date);
        }
        // A total that is still infinite or NaN is shown as 0.
        if (Float.isInfinite(total) || Float.isNaN(total)) {
            total = 0;
        }
        // Ounces keep one decimal and other units show a whole number; the total is displayed as
        // returned, without unit conversion.
        if ("OZ".equalsIgnoreCase(settings.getUserWaterUnit())) {
            String c = ""+total;
            c = NumberFormatter.formatOneDecimal(c);
            updateViews.setTextViewText(R.id.consumed_text_view, c);
        } else {
            String c = ""+total;
            c = NumberFormatter.formatInteger(c);
            updateViews.setTextViewText(R.id.consumed_text_view, c);
        }
    }

}
