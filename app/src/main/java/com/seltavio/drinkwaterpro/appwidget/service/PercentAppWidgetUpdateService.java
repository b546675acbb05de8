/*
 * Rebuilds the percent widget's views on IntentService's worker thread. One RemoteViews gets a tap
 * action that opens SplashActivity with drink extras, the selected cup's image and today's drink
 * percent as text. It is then pushed to every placed AppWidget instance at once. Any exception
 * during the build is logged, and the widget keeps its previous views.
 */
package com.seltavio.drinkwaterpro.appwidget.service;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import com.seltavio.drinkwaterpro.R;
import com.seltavio.drinkwaterpro.SplashActivity;
import com.seltavio.drinkwaterpro.appwidget.AppWidget;
import com.seltavio.drinkwaterpro.db.WaterDBManager;
import com.seltavio.drinkwaterpro.model.Cup;
import com.seltavio.drinkwaterpro.util.Preferences;
import com.seltavio.drinkwaterpro.util.ResourceHelper;

public class PercentAppWidgetUpdateService extends IntentService {

    public PercentAppWidgetUpdateService() {
        super(PercentAppWidgetUpdateService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Build the widget update for today
        if (intent != null) {
        	try{
	            RemoteViews updateViews = new RemoteViews(getPackageName(),
	                    R.layout.appwidget_layout);
	
	            Intent launchIntent = new Intent();
	            launchIntent.setClass(this, SplashActivity.class);
	            launchIntent.putExtra("drink", true);
	            launchIntent.putExtra("FromNotification", false);
	            launchIntent.putExtra("widgetType", "Percent");
	            // Request code 1 keeps this PendingIntent apart from the rectangle widget's code 2
	            // for the same activity. A shared code with FLAG_UPDATE_CURRENT would make both
	            // share one intent and overwrite each other's widgetType extra.
	            PendingIntent pendingIntent = PendingIntent.getActivity(this, 1,
	                    launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	
	            updateViews.setOnClickPendingIntent(R.id.appwidget_image, pendingIntent);
	
	            // set cup image
	            setCupImage(updateViews);
	            
	            // set progress text
	            setProgressText(updateViews);
	
	            // Push update for this widget to the home screen
	            ComponentName thisWidget = new ComponentName(this, AppWidget.class);
	            AppWidgetManager manager = AppWidgetManager.getInstance(this);
	            // Updating by component name replaces the views on all placed percent widgets in
	            // one call.
	            manager.updateAppWidget(thisWidget, updateViews);
        	}catch (Exception e) {
        		Log.e(PercentAppWidgetUpdateService.class.getSimpleName(), "Failed to update percent widget", e);
			}
        }
    }

	private void setCupImage(RemoteViews updateViews) {
		Preferences pre = Preferences.getInstance(PercentAppWidgetUpdateService.this);
		Cup cup = WaterDBManager.getInstance().getCupById(PercentAppWidgetUpdateService.this, pre.getCupId());
		// With no cup found, or an empty image key, the layout's default image stays.
		if(cup != null && !TextUtils.isEmpty(cup.getImage())){
			updateViews.setImageViewResource(R.id.appwidget_image, ResourceHelper.getAddCupButtonId(PercentAppWidgetUpdateService.this, cup.getImage()));
		}
	}
    
	@SuppressLint("DefaultLocale")
	private void setProgressText(RemoteViews updateViews){
		float p = WaterDBManager.getInstance().getDailyPercent(this, Preferences.getInstance(getApplicationContext()).getCurrentDate());
        // The cast truncates, e.g. 67.9 shows as "67%".
        int progress = (int) p;
        updateViews.setTextViewText(R.id.drink_progress, progress+"%");
	}
	
}
