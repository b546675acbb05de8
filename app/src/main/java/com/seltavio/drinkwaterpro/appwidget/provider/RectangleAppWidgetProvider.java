/*
 * Broadcast receiver for the rectangle widget. It sends an analytics event when the first instance
 * is added. On the system update broadcast or the app's own update action, it starts
 * RectangleAppWidgetUpdateService once, provided at least one rectangle widget is placed.
 */
package com.seltavio.drinkwaterpro.appwidget.provider;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.seltavio.analytics.GoogleAnalyticsHelper;
import com.seltavio.drinkwaterpro.appwidget.service.RectangleAppWidgetUpdateService;

public class RectangleAppWidgetProvider extends AppWidgetProvider {

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        GoogleAnalyticsHelper.sendEvent(context, "Widget", "Create", "Rectangle");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        if (context != null) {
        	try {

	        	if(intent!=null&&intent.getAction()!=null)
	        		Log.d("RectangleAppWidget", intent.getAction());
	            // Accepting both the system action and the app's custom action lets app code
	            // request a redraw through the same path.
	            if (intent != null && (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction()) || "com.seltavio.drinkwaterpro.appwidget.update".equals(intent.getAction()))) {
	                AppWidgetManager m = AppWidgetManager.getInstance(context);
	                ComponentName cn = new ComponentName(context, RectangleAppWidgetProvider.class);
	                int[] appIds = m.getAppWidgetIds(cn);
	                if (appIds != null && appIds.length > 0) {
	                	for(int id:appIds)
	                		Log.d("RectangleAppWidget", id+"");
	                    // One service start covers every instance, because the service pushes its
	                    // views to the provider's component rather than to single ids.
	                    context.startService(new Intent(context, RectangleAppWidgetUpdateService.class));
	                }
	            }

            }catch (Exception e) {
            	e.printStackTrace();
            }
        }
    }
    
}
