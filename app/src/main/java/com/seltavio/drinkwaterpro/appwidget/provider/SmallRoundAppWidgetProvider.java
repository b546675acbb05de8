/*
 * Broadcast receiver for the small round widget. It sends an analytics event on creation. On the
 * system update or the app's own update action, it starts SmallRoundAppWidgetUpdateService once,
 * but only if any small round widget is placed.
 */
package com.seltavio.drinkwaterpro.appwidget.provider;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.seltavio.analytics.GoogleAnalyticsHelper;
import com.seltavio.drinkwaterpro.appwidget.service.SmallRoundAppWidgetUpdateService;

public class SmallRoundAppWidgetProvider extends AppWidgetProvider {

    @Override
    public void onEnabled(Context context) {
        // Called when the first small round widget is added, so the event is sent once, not per
        // instance.
        super.onEnabled(context);
        GoogleAnalyticsHelper.sendEvent(context, "Widget", "Create", "SmallRound");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base call lets AppWidgetProvider route enable, update and delete broadcasts first.
        super.onReceive(context, intent);
        if (context != null) {
        	try {


	        	if(intent!=null&&intent.getAction()!=null)
	        		Log.d("SmallRoundAppWidget", intent.getAction());
	            if (intent != null && (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction()) || "com.seltavio.drinkwaterpro.appwidget.update".equals(intent.getAction()))) {
	                AppWidgetManager m = AppWidgetManager.getInstance(context);
	                ComponentName cn = new ComponentName(context, SmallRoundAppWidgetProvider.class);
	                int[] appIds = m.getAppWidgetIds(cn);
	                // Skips the service when there is nothing to redraw; the id loop only logs.
	                if (appIds != null && appIds.length > 0) {
	                	for(int id:appIds)
	                		Log.d("SmallRoundAppWidget", id+"");
	                    context.startService(new Intent(context, SmallRoundAppWidgetUpdateService.class));
	                }
	            }

            }catch (Exception e) {
            	e.printStackTrace();
            }
        }
    }
    
}
