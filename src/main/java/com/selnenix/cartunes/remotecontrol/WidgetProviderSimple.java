/*
 * Simple home-screen widget provider that takes its views from the app's shared WidgetManager and
 * hides an info area when the widget is narrow.
 */
package com.selnenix.cartunes.remotecontrol;

import android.annotation.TargetApi;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.free.R;

public class WidgetProviderSimple extends WidgetProviderBase
{
    @Override
    WidgetRemoteViews buildViews(Context context)
    {
        WidgetManager remote = CarTunesApp.getInstance(context).getWidgetManager();
        return remote.getSimpleWidget();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void updateOptions(RemoteViews views, Bundle options)
    {
        // without widget options the info area is shown
        if (options == null)
        {
            views.setViewVisibility(R.id.appwidget_info_area, View.VISIBLE);
            return;
        }

        int minimumWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0);
        // Widths from 11 to 184 dp hide the info area. For example, 150 hides it and 250 shows it,
        // and 0, the value used when the width option is missing, shows it too.
        if (minimumWidth > 10 && minimumWidth < 185)
        {
            views.setViewVisibility(R.id.appwidget_info_area, View.GONE);
        }
        else
        {
            views.setViewVisibility(R.id.appwidget_info_area, View.VISIBLE);
        }
    }
}
