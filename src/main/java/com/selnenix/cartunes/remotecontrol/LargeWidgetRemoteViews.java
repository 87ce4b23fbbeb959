/*
 * Widget views for the large layout. setTheme and updateTheme do nothing, so the theme stays null,
 * and every update draws the play button from the ring drawable, which is the same for playing and
 * paused.
 */
package com.selnenix.cartunes.remotecontrol;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.selnenix.cartunes.colorfilter.IconTarget;
import com.selnenix.cartunes.colorfilter.ThemeColors;
import com.selnenix.cartunes.free.R;

public class LargeWidgetRemoteViews extends WidgetRemoteViews {

	public LargeWidgetRemoteViews(Context context, IconTarget widgetType, int layoutId) {
		super(context, widgetType, layoutId);
	}
	
	@Override
	public void setTheme(ThemeColors theme) {}
	  
	@Override
	protected void updateTheme() {}
	
	@Override
	protected int getPlayRingResource() {
		return R.drawable.buttons_play_pause_ring;
	}
	
	@Override
	protected int getPauseRingResource() {
		return R.drawable.buttons_play_pause_ring;
	}
	
	@Override
	public void setAlbumArt(Bitmap albumArt) {
		// This reverses the base rule: the logo is hidden over real art and shown over the cropped
		// placeholder.
		if (albumArt != null) {
			views.setImageViewBitmap(R.id.icon, albumArt);
			views.setViewVisibility(R.id.logo, View.GONE);
		}
		else {
			views.setImageViewResource(R.id.icon, R.drawable.default_album_art_crop);
			views.setViewVisibility(R.id.logo, View.VISIBLE);
		}
	}

}
