/*
 * Broadcast receiver for the percent home-screen widget. It reports widget creation to analytics.
 * On a system widget update or the app's own update action, it starts
 * PercentAppWidgetUpdateService to rebuild the widget, but only while at least one instance is
 * placed.
 */
package com.seltavio.drinkwaterpro.appwidget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.seltavio.analytics.GoogleAnalyticsHelper;
import com.seltavio.drinkwaterpro.appwidget.service.PercentAppWidgetUpdateService;

public class AppWidget extends AppWidgetProvider {

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        GoogleAnalyticsHelper.sendEvent(context, "Widget", "Create", "Percent");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base call keeps AppWidgetProvider's own dispatch, such as onEnabled, working.
        super.onReceive(context, intent);
        
        try{
	        if (context != null) {
	        	if(intent!=null&&intent.getAction()!=null)
	        		Log.d("AppWidget", intent.getAction());
	            if (intent != null && (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction()) || "com.seltavio.drinkwaterpro.appwidget.update".equals(intent.getAction()))) {
	                AppWidgetManager m = AppWidgetManager.getInstance(context);
	                ComponentName cn = new ComponentName(context, AppWidget.class);
	                int[] appIds = m.getAppWidgetIds(cn);
	                // No service is started when no instance of this widget is on the home screen.
	                if (appIds != null && appIds.length > 0) {
	                	for(int id:appIds)
	                		Log.d("AppWidget", id+"");
	                    context.startService(new Intent(context, PercentAppWidgetUpdateService.class));
	                }
	            }
	        }
        }catch (Exception e) {
        	e.printStackTrace();
		}
    }
    
    
}
