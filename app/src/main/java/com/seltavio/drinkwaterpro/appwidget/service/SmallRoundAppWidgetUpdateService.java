/*
 * Rebuilds the small round home-screen widget on each intent the IntentService handles. It builds
 * a RemoteViews with a tap action that opens SplashActivity, then adds only the progress ring and
 * the next reminder time. The result goes to every SmallRoundAppWidgetProvider instance. The ring
 * is drawn in the same way as the large widget but at smaller sizes, with a centre button image
 * instead of a filled disk. Exceptions are logged and leave the widget as it was.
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
import com.seltavio.drinkwaterpro.appwidget.provider.SmallRoundAppWidgetProvider;
import com.seltavio.drinkwaterpro.db.WaterDBManager;
import com.seltavio.drinkwaterpro.util.DateFormatUtil;
import com.seltavio.drinkwaterpro.util.DecimalCompare;
import com.seltavio.drinkwaterpro.util.DensityUtil;
import com.seltavio.drinkwaterpro.util.Preferences;
import com.seltavio.drinkwaterpro.util.ReminderHelper;
import com.seltavio.widget.PieProgress;

import java.util.Calendar;
import java.util.Date;

public class SmallRoundAppWidgetUpdateService extends IntentService {

    public SmallRoundAppWidgetUpdateService() {
        super("SmallRoundAppWidgetUpdateService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // For a null intent the update is skipped entirely.
        if(intent == null)
            return;
        try {
            RemoteViews view = new RemoteViews(getPackageName(), R.layout.widget_small_round);

            Intent notificationIntent = new Intent();
            notificationIntent.setClass(this, SplashActivity.class);
            notificationIntent.putExtra("drink", true);
            notificationIntent.putExtra("FromNotification", false);
            notificationIntent.putExtra("widgetType", "SmallRound");
            // Request code 4 separates this PendingIntent from the large widget's (code 3), since
            // extras alone do not tell them apart; FLAG_CANCEL_CURRENT makes the new extras take
            // effect.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 4, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            view.setOnClickPendingIntent(R.id.widget_small_round, pendingIntent);

            // The small layout gets no consumed or target text, only the ring and the reminder
            // time.
            drawSmallProgressBitmap(view);
            setSmallReminderTime(view);

            AppWidgetManager manager = AppWidgetManager.getInstance(this);
            ComponentName widget = new ComponentName(this, SmallRoundAppWidgetProvider.class);
            manager.updateAppWidget(widget, view);
        }catch (Exception ex){
            Log.e(SmallRoundAppWidgetUpdateService.class.getSimpleName(), "Failed to update small round widget", ex);
        }
    }

    private void setSmallReminderTime(RemoteViews view){
        Preferences pref = Preferences.getInstance(this);
        Date time = pref.getNextAlarmTime();
        if (time != null){
            String strTime = "";
            if(pref.is24HourClock()) {
                strTime = DateFormatUtil.formatTime(time, getResources().getConfiguration().locale);
                // 24-hour text is set to size 12 and 12-hour text to size 10; with a single float
                // argument, TextView.setTextSize reads the value as sp.
                view.setFloat(R.id.reminder_time, "setTextSize", 12);
            }
            else{
                strTime = DateFormatUtil.format12HourTime(time, getResources().getConfiguration().locale);
                view.setFloat(R.id.reminder_time, "setTextSize", 10);
            }
            view.setTextViewText(R.id.reminder_time, strTime);
        }
        else{
            view.setTextViewText(R.id.reminder_time, "-:-");
        }
    }

    /**
     * Renders the compact ring, centre button and day pointer into one bitmap for the progress
     * image view.
     */
    private void drawSmallProgressBitmap(RemoteViews view){
        WaterDBManager waterDBManager = WaterDBManager.getInstance();

        int percent = (int)waterDBManager.getDailyPercent(this, Preferences.getInstance(getApplicationContext()).getCurrentDate());
        PieProgress actualView = new PieProgress(this);
        actualView.setMax(100);
        actualView.setProgress(percent);
        actualView.setFinishedStrokeColor(getResources().getColor(R.color.nav_green));
        actualView.setUnFinishedStrokeColor(getResources().getColor(R.color.gray_f3));
        int strokeWidth = DensityUtil.dpToPx(this, 6);
        // At density 2 this is a 12px stroke on a 96px square, half the stroke and about a third
        // of the size used by the large widget.
        int bitmapSize = DensityUtil.dpToPx(this, 48);
        actualView.setFinishedStrokeWidth(strokeWidth);
        actualView.setUnFinishedStrokeWidth(strokeWidth);

        Bitmap source = actualView.toBitmap(bitmapSize);
        Bitmap target = Bitmap.createBitmap(bitmapSize, bitmapSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(target);
        Matrix matrix = new Matrix();
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        canvas.drawBitmap(source, matrix, paint);

        // draw center button
        Drawable drawable = getResources().getDrawable(R.drawable.button_widget);
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        // The button keeps its intrinsic size and is centred; each bound is offset by half the
        // leftover space.
        drawable.setBounds((bitmapSize - width) / 2, (bitmapSize - height) / 2, (bitmapSize + width) / 2, (bitmapSize + height) / 2);
        drawable.draw(canvas);

        // draw pointer
        int dayProgress = (int)(ReminderHelper.getDayProgress(this, Calendar.getInstance().getTime()) * 100);
        // The saved state is restored after the pointer, so the rotation applies to the pointer
        // only.
        canvas.save();
        Matrix m = new Matrix();
        m.postRotate(actualView.progressToAngle(dayProgress), bitmapSize / 2, bitmapSize / 2);
        canvas.concat(m);
        Drawable img = getResources().getDrawable(R.drawable.pointer_progressbar_red);
        // Same 12.5-point rule as the large widget: the normal pointer is used when the day is
        // less than 12.5 ahead of water intake, otherwise the red one.
        if(DecimalCompare.compareFloatsScaled(dayProgress - percent, 12.5f, 2) < 0)
            img = getResources().getDrawable(R.drawable.pointer_progressbar);
        // The pointer shrinks to two thirds with integer division, so an intrinsic 31px becomes 62
        // / 3 = 20px.
        int imgWidth = img.getIntrinsicWidth() * 2 / 3;
        int imgHeight = img.getIntrinsicHeight() * 2 / 3;
        // Its top sits one stroke width below the upper edge, centred horizontally before
        // rotation.
        img.setBounds((bitmapSize - imgWidth) / 2, strokeWidth, (bitmapSize + imgWidth) / 2, strokeWidth + imgHeight);
        img.draw(canvas);
        canvas.restore();

        view.setImageViewBitmap(R.id.progress_image, target);
    }
}
