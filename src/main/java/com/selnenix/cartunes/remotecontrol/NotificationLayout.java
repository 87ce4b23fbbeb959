/*
 * Themes the notification's remote views by extending the base theme update, coloring the track,
 * album and artist text and the container background with the theme's notification colors.
 */
package com.selnenix.cartunes.remotecontrol;

import android.content.Context;

import com.selnenix.cartunes.colorfilter.IconTarget;
import com.selnenix.cartunes.free.R;

public class NotificationLayout extends WidgetRemoteViews {

    public NotificationLayout(Context context, IconTarget iconTarget, int viewLayout)
    {
        super(context, iconTarget, viewLayout);
    }

    @Override
    protected void updateTheme()
    {
        // The base theming runs first, so these notification-specific colors override anything it
        // set on the same views.
        super.updateTheme();
        views.setTextColor(R.id.trackname, theme.textPrimaryColor);
        views.setTextColor(R.id.albumname, theme.textSecondaryColor);
        views.setTextColor(R.id.artistname, theme.textSecondaryColor);
        views.setInt(R.id.container, "setBackgroundColor", theme.notificationBackgroundColor);
    }
}
