package com.selnenix.cartunes.remotecontrol;

import android.content.Context;

import com.selnenix.cartunes.CarTunesApp;

/**
 * Queue widget variant whose views come from the app's WidgetManager.
 */
public class WidgetProviderQueue extends WidgetProviderBase
{
    @Override
    WidgetRemoteViews buildViews(Context context)
    {
        return CarTunesApp.getInstance(context).getWidgetManager().getQueueWidget();
    }
}
