/*
 * Broadcast receiver for the round widget. It logs a creation event to analytics. On the system
 * update or the app's own update action, it starts RoundAppWidgetUpdateService when at least one
 * round widget exists. It also logs how long the widget lookup took.
 */
package com.seltavio.drinkwaterpro.appwidget.provider;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.seltavio.analytics.GoogleAnalyticsHelper;
import com.seltavio.drinkwaterpro.appwidget.service.RoundAppWidgetUpdateService;

public class RoundAppWidgetProvider extends AppWidgetProvider {

    @Override
    public void onEnabled(Context context) {
        // Runs when the first round widget is added, not for each later one.
        super.onEnabled(context);
        GoogleAnalyticsHelper.sendEvent(context, "Widget", "Create", "Round");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Keeps AppWidgetProvider's standard dispatch to onEnabled and the other callbacks.
        super.onReceive(context, intent);
        if (context != null) {
        	try {


	        	if(intent!=null&&intent.getAction()!=null)
	        		Log.d("RoundAppWidget", intent.getAction());
	            if (intent != null && (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction()) || "com.seltavio.drinkwaterpro.appwidget.update".equals(intent.getAction()))) {
                	// Start and end bracket only the manager lookup and the id query, so the
                	// logged time leaves out starting the service.
                	long start = System.currentTimeMillis();
	                AppWidgetManager m = AppWidgetManager.getInstance(context);
	                ComponentName cn = new ComponentName(context, RoundAppWidgetProvider.class);
	                int[] appIds = m.getAppWidgetIds(cn);
	                long end = System.currentTimeMillis();
	                
	                // With no round widget placed the service is not started, but the timing is
	                // still logged.
	                if (appIds != null && appIds.length > 0) {
	                	for(int id:appIds)
	                		Log.d("RoundAppWidget", id+"");
	                    context.startService(new Intent(context, RoundAppWidgetUpdateService.class));
	                }
	                Log.d("RoundWidgetProvider", "provider used:"+(end-start)+"ms");
	            }
            }catch (Exception e) {
            	e.printStackTrace();
            }
        }
    }
    
}
