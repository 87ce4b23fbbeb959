/*
 * Common base for the widget providers. The lifecycle callbacks log under the class's simple name
 * and defer to AppWidgetProvider. onUpdate publishes views from buildViews, then broadcasts an
 * update command naming the concrete class. onAppWidgetOptionsChanged applies new options to one
 * widget. Subclasses supply buildViews and may override updateOptions.
 */
package com.selnenix.cartunes.remotecontrol;

import android.annotation.TargetApi;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.selnenix.cartunes.CarTunesApp;

import java.util.Arrays;

abstract public class WidgetProviderBase extends AppWidgetProvider {

	/**
	 * Shared by all provider subclasses, since it is static.
	 */
	static CarTunesApp.LogLevel logLevel = CarTunesApp.LogLevel.VERBOSE;
	
	@Override
	public void onEnabled(Context context) { 
		CarTunesApp.log(logLevel, getClass().getSimpleName() + ".onEnabled()");
		super.onEnabled(context); 
	}

	@Override
	public void onDisabled(Context context) { 
		CarTunesApp.log(logLevel, getClass().getSimpleName() + ".onDisabled()");
		super.onDisabled(context); 
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) { 
		CarTunesApp.logFormatted(logLevel, getClass().getSimpleName() + ".onDeleted(%s)", Arrays.toString(appWidgetIds));
		super.onDeleted(context, appWidgetIds); 
	}
    
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIDs) {
		CarTunesApp.logFormatted(logLevel, getClass().getSimpleName() + ".onUpdate(%s)", Arrays.toString(appWidgetIDs));
		// Views are published before the broadcast is sent, so widgets are filled even when no
		// receiver is registered to answer it.
		WidgetManager.commitUpdate(context, this, appWidgetIDs);
		
		// Broadcast an update command naming this widget class
		Intent startupIntent = new Intent("com.diabolicalsoftware.cartunes.WidgetUpdateCommand");
		startupIntent.putExtra("com.diabolicalsoftware.cartunes.WidgetClassName", getClass().getName());
		// Only receivers registered at run time get this broadcast; no receiver declared in a
		// manifest is started for it.
		startupIntent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
		context.sendBroadcast(startupIntent);
	}
    
    @Override
    @TargetApi(android.os.Build.VERSION_CODES.JELLY_BEAN)
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
    	CarTunesApp.logFormatted(logLevel, getClass().getSimpleName() + ".onAppWidgetOptionsChanged(appWidgetId=%d)", appWidgetId);
    	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
	    	super.onAppWidgetOptionsChanged( context, appWidgetManager, appWidgetId, newOptions);
	    	// partiallyUpdateAppWidget merges these actions into the widget's current views rather
	    	// than replacing them.
	    	WidgetRemoteViews views = buildViews(context);
	    	updateOptions(views.getViews(), newOptions);
	    	appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views.getViews());
    	}
    }
    
    /**
     * Does nothing here; a subclass overrides it to adjust the views for the options bundle that
     * commitUpdate and onAppWidgetOptionsChanged pass in.
     */
    @TargetApi(android.os.Build.VERSION_CODES.JELLY_BEAN)
    public void updateOptions(RemoteViews views, Bundle options) {
    }
	
	/**
	 * Package-private hook returning the views a provider publishes on update and on options
	 * change.
	 */
	abstract WidgetRemoteViews buildViews(Context context);
}
