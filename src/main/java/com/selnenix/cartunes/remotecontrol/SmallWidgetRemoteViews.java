/*
 * Small widget views: after the base theming, this sets the themed background image and color and
 * paints the icon's background with the divider color.
 */
package com.selnenix.cartunes.remotecontrol;

import android.content.Context;
import android.graphics.Color;

import com.selnenix.cartunes.colorfilter.IconTarget;
import com.selnenix.cartunes.free.R;

public class SmallWidgetRemoteViews extends WidgetRemoteViews {
	
	public SmallWidgetRemoteViews(Context context, IconTarget widgetType, int layoutId) {
		super(context, widgetType, layoutId);
	}

	@Override
	protected void updateTheme() {
		super.updateTheme();
		views.setImageViewResource(R.id.background, theme.widgetBackground);
		// When the theme has no background color, transparent is applied so that only the
		// background image shows.
		if (theme.widgetBackgroundColor != null) {
			views.setInt(R.id.background,  "setBackgroundColor", theme.widgetBackgroundColor);
		}
		else {
			views.setInt(R.id.background,  "setBackgroundColor", Color.TRANSPARENT);
		}
		views.setInt(R.id.icon,  "setBackgroundColor", theme.widgetDividerColor);
	}
}
