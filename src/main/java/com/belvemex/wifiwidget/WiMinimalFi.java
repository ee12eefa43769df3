/*
 * Draws one Wi-Fi toggle image, and optionally the current network name, for each widget id, and
 * flips Wi-Fi when the image is tapped. A tap comes back to this receiver as its own broadcast.
 * That broadcast, and Wi-Fi's state and network broadcasts, toggle or refresh Wi-Fi and then
 * redraw every widget through onUpdate. All other actions go to the base provider, which calls
 * onUpdate or onDeleted. Per-widget images, text colour and the name setting are read from
 * WiMinimalFiConfig, and onDeleted removes all three for the deleted ids.
 */
package com.belvemex.wifiwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.RemoteViews;

public class WiMinimalFi extends AppWidgetProvider {
	private static final String ACTION_TOGGLE = "com.belvemex.wifiwidget.TOGGLE";
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		for(int appWidgetId : appWidgetIds) {
			updateAppWidget(context, appWidgetManager, appWidgetId);
		}
	}
	
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		for(int appWidgetId : appWidgetIds) {
			WiMinimalFiConfig.deleteWidgetBitmaps(context, appWidgetId);
			WiMinimalFiConfig.deleteSsidPrefs(context, appWidgetId);
			WiMinimalFiConfig.deleteSavedColor(context, appWidgetId);
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if(ACTION_TOGGLE.equals(action)) {
			WifiManager wifi = getWifiManager(context);
			// The redraw that follows may still show the enabling or disabling state. The later
			// WIFI_STATE_CHANGED broadcast redraws again once the change settles.
			wifi.setWifiEnabled(!wifi.isWifiEnabled());
		} else if(!WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)
				&& !WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
			super.onReceive(context, intent);
			// Returning here avoids a second redraw on top of what the base class already
			// dispatched.
			return;
		}
		// The tap and Wi-Fi's own broadcasts redraw every widget of this provider.
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		onUpdate(context, appWidgetManager,
				appWidgetManager.getAppWidgetIds(new ComponentName(context, WiMinimalFi.class)));
	}
	
	public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
		WifiManager wifi = getWifiManager(context);
		int state = wifi.getWifiState();
		boolean isOn = state == WifiManager.WIFI_STATE_ENABLED;
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.wiminimalfi);
		
		// A saved tinted image is used where there is one, the default art otherwise.
		Bitmap bitmap;
		int defaultImage;
		// Only the two transitional states use the middle image. An unknown state falls through
		// with isOn false and shows the off image.
		if(state == WifiManager.WIFI_STATE_ENABLING || state == WifiManager.WIFI_STATE_DISABLING) {
			bitmap = WiMinimalFiConfig.LoadButtonBitmapIntermediate(context, appWidgetId);
			defaultImage = R.drawable.salvo_wifi_mid;
		} else {
			bitmap = WiMinimalFiConfig.LoadButtonBitmap(context, isOn, appWidgetId);
			defaultImage = isOn ? R.drawable.salvo_wifi_on : R.drawable.salvo_wifi_off;
		}
		if(null != bitmap) {
			views.setImageViewBitmap(R.id.wifi_button, bitmap);
		} else {
			views.setImageViewResource(R.id.wifi_button, defaultImage);
		}
		
		if(isOn && WiMinimalFiConfig.showSsidFor(context, appWidgetId)) {
			// getSSID wraps the name in double quotes, so a reported "\"Home\"" is shown as Home.
			views.setTextViewText(R.id.ssid_text, wifi.getConnectionInfo().getSSID().replace("\"", ""));
			views.setTextColor(R.id.ssid_text, WiMinimalFiConfig.LoadColor(context, appWidgetId));
			views.setViewVisibility(R.id.ssid_text, View.VISIBLE);
		} else {
			views.setViewVisibility(R.id.ssid_text, View.GONE);
		}
		
		Intent toggle = new Intent(context, WiMinimalFi.class).setAction(ACTION_TOGGLE);
		// Every widget gets the same intent with request code 0, so they share one PendingIntent.
		// This works because a tap redraws all widgets, not just the tapped one.
		views.setOnClickPendingIntent(R.id.wifi_button,
				PendingIntent.getBroadcast(context, 0, toggle, PendingIntent.FLAG_IMMUTABLE));
		appWidgetManager.updateAppWidget(appWidgetId, views);
	}
	
	private static WifiManager getWifiManager(Context context) {
		return (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}
}
