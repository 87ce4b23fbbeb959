package com.selnenix.cartunes.remotecontrol;

import android.content.Context;

import com.selnenix.cartunes.CarTunesApp;

/**
 * Small widget variant whose views come from the app's WidgetManager.
 */
public class WidgetProviderSmall extends WidgetProviderBase
{
    @Override
    WidgetRemoteViews buildViews(Context context)
    {
        return CarTunesApp.getInstance(context).getWidgetManager().getSmallWidget();
    }
}
