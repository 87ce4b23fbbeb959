/*
 * Coordinates the home screen widgets with playback. It holds one lazily created WidgetRemoteViews
 * per widget kind and the current album art, which the widgets and the playback notification
 * share. refresh checks whether the album changed, starts an art load if so and updates the
 * notification, then rebuilds each widget kind that has instances on the home screen. When the art
 * arrives, the listener stores it and runs the same refresh with reloadArtwork set. The static
 * commitUpdate and commitUpdateView publish a built view set to the AppWidgetManager.
 */
package com.selnenix.cartunes.remotecontrol;

import android.annotation.TargetApi;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.CarTunesApp.LogLevel;
import com.selnenix.cartunes.activities.MediaLibraryActivity.TrackListType;
import com.selnenix.cartunes.albumart.AlbumArtListener;
import com.selnenix.cartunes.albumart.AlbumArtLoader;
import com.selnenix.cartunes.albumart.AlbumArtUtils;
import com.selnenix.cartunes.colorfilter.ThemeColors;
import com.selnenix.cartunes.colorfilter.ThemeManager;
import com.selnenix.cartunes.colorfilter.IconTarget;
import com.selnenix.cartunes.engine.PlaybackEngine;
import com.selnenix.cartunes.free.R;
import com.selnenix.cartunes.adapters.TrackInfo;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;

import java.util.Arrays;

public class WidgetManager {

	Context context;

	/**
	 * One instance per widget kind, made on first use by its getter and reused by later updates.
	 */
	private WidgetRemoteViews simpleWidget;
	private WidgetRemoteViews smallWidget;
	private WidgetRemoteViews largeWidget;
	private WidgetRemoteViews queueWidget;
	
	/**
	 * Last loaded art for the current album. It is null while a load is pending or when the load
	 * gave no image.
	 */
	private Bitmap albumArt;
	/**
	 * -1 means no album has been seen yet; albumChanged() treats any negative id as changed.
	 */
	private long lastAlbumId = -1;

	public WidgetManager(Context context) {
		this.context = context;
	}
	
	public WidgetRemoteViews getSimpleWidget() {
		if (this.simpleWidget == null) {
			this.simpleWidget = new WidgetRemoteViews(context, IconTarget.HomeWidget, R.layout.widget_basic);
		}
		return simpleWidget;
	}
	
	public WidgetRemoteViews getSmallWidget() {
		if (this.smallWidget == null) {
			this.smallWidget= new SmallWidgetRemoteViews(context, IconTarget.HomeWidget, R.layout.widget_small);
		}
		return smallWidget;
	}
	
	public WidgetRemoteViews getLargeWidget() {
		if (this.largeWidget == null) {
			this.largeWidget = new LargeWidgetRemoteViews(context, IconTarget.HomeWidget, R.layout.widget_large);
		}
		return largeWidget;
	}
	
	public WidgetRemoteViews getQueueWidget() {
		if (this.queueWidget == null) {
			this.queueWidget = new QueueWidgetRemoteViews(context, IconTarget.HomeWidget, R.layout.widget_queue);
		}
		return queueWidget;
	}
	
	/**
	 * Delivers art for the widgets and the notification. A loaded image triggers a refresh with
	 * reloadArtwork set. That path skips albumChanged(), so it never starts another load.
	 */
	AlbumArtListener albumArtListener = new AlbumArtListener() {

		@Override
	    public Context getContext() {
			return context;
		}

		@Override
		public ImageView getImageView() {
			return null;
		}

		NonViewAware artTarget;
		
		@Override
		public ImageAware getFallbackImage() {
			// Created once and reused as the loader's sized target: a square of
			// AlbumArtUtils.getArtSize on each side, with crop scaling.
			if (artTarget == null) {
				int size = AlbumArtUtils.getArtSize(context);
				artTarget = new NonViewAware(new ImageSize(size, size), ViewScaleType.CROP);
			}
			return artTarget;
		}
		
	    @Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			CarTunesApp.log(LogLevel.VERBOSE, "WidgetManager.mAlbumArtListener.onLoadingComplete()");
			// A null result keeps the current art, which albumChanged() already cleared for a new
			// album.
			if (loadedImage != null) {
				// Exceptions from the refresh are logged here rather than thrown back into the
				// loader's callback.
				try {
					albumArt = loadedImage;
					refreshAllWidgets(true);
				}
				catch (Exception e) {
					CarTunesApp.logException(e);
				}
			}
		}

		@Override
		public void onLoadingStarted(String imageUri, View view) {
			CarTunesApp.log(LogLevel.VERBOSE, "WidgetManager.mAlbumArtListener.onLoadingStarted()");
		}

		@Override
		public void onLoadingFailed(String imageUri, View view,
				FailReason reason) {
			CarTunesApp.log(LogLevel.WARN, "WidgetManager.mAlbumArtListener.onLoadingFailed(): " + reason.toString());
		}

		@Override
		public void onLoadingCancelled(String imageUri, View view) {
			CarTunesApp.log(LogLevel.WARN, "WidgetManager.mAlbumArtListener.onLoadingCancelled(), view=" + view);
		}

		@Override
		public void showDefaultArt() {
		}
	};
	
	/**
	 * Compares album ids, not track ids. A new track on the same album counts as unchanged and
	 * keeps the loaded art. For example, lastAlbumId 12 and a new track on album 12 gives false,
	 * while album -1 gives true on every call and reloads art each time. A null track gives false
	 * and resets nothing.
	 */
	private boolean albumChanged(PlaybackEngine engine) {
		TrackInfo track = engine.getNowPlaying().getCurrentTrack();
		boolean albumChanged = false;
		if (track != null) {
			long id = track.getAlbumId();
			albumChanged = !(lastAlbumId == id && id >= 0);
			if (albumChanged) {
				lastAlbumId = id;
				albumArt = null;
				AlbumArtLoader.getInstance(context).loadAlbumArt(TrackListType.Track, track.getPlayingId(), track.getArtist(), track.getAlbum(), albumArtListener);
			}
		}
		
		return albumChanged;
	}
	
	/**
	 * With setDefault false, a missing image stays null; updateWidgets passes that on so each
	 * widget's setAlbumArt picks its own placeholder.
	 */
	public Bitmap getAlbumArt(boolean setDefault) {
		Bitmap artwork = albumArt;
		
		if (artwork == null && setDefault) {
			artwork = AlbumArtUtils.getDefaultArt(context);
		}
		
		return artwork;
	}
	
	public void refresh() {
		refreshAllWidgets(false);
	}
	
	private void refreshAllWidgets(boolean reloadArtwork) {
		CarTunesApp.log(LogLevel.VERBOSE, "WidgetManager.refreshAllWidgets()");
		PlaybackEngine engine = PlaybackEngine.getInstance();
		if (engine != null) {
			PlaybackNotification notification = engine.getPlaybackNotification();
			// Art has just arrived, so only the notification's artwork is redrawn and resubmitted,
			// with no album check.
			if (reloadArtwork) {
				notification.updateArtwork();
				notification.submit();
			}
			else {
				// albumChanged runs before the widget updates below, so a new album's old art is
				// cleared before any widget is drawn.
				boolean albumChanged = albumChanged(engine);
				notification.updateNotification(albumChanged);
			}
		}
		
		// Widgets are updated even when no playback engine exists; updateWidgets then shows its
		// idle state.
		updateWidgets(WidgetProviderSimple.class);
		updateWidgets(WidgetProviderSmall.class);
		updateWidgets(WidgetProviderLarge.class);
		updateWidgets(WidgetProviderQueue.class);
	}
	
	public void updateWidgets(Class<? extends WidgetProviderBase> cls) {
    	// Kinds with no placed instances are skipped without building views.
    	if (hasWidgets(context, cls)) {
    		
    		ThemeColors theme = ThemeManager.getInstance().getColors();
			WidgetRemoteViews views = null;

			if (WidgetProviderSimple.class.equals(cls)) {
				views = getSimpleWidget();
			}
			else if (WidgetProviderSmall.class.equals(cls)) {
				views = getSmallWidget();
			}
			else if (WidgetProviderLarge.class.equals(cls)) {
				views = getLargeWidget();
			}
			else if (WidgetProviderQueue.class.equals(cls)) {
				views = getQueueWidget();
			}
			else {
				return;
			}
			
			// The theme is applied only when it differs. For kinds whose setTheme does nothing,
			// getTheme stays null, so this runs on every update.
			if (views.getTheme() == null || !views.getTheme().equals(theme)) {
				views.setTheme(theme);
			}
			
		    PlaybackEngine engine = PlaybackEngine.getInstance();
		    if (engine != null) {
		        TrackInfo track = engine.getNowPlaying().getCurrentTrack();
		    	boolean isPlaying = engine.getPlayState().isPlaying();
		        // Passes the cached art without a default, then tells the kind its list data
		        // changed, which only the queue widget acts on.
		        views.updateTrackWithArt(track, isPlaying, getAlbumArt(false));
		        views.notifyDataChanged();
		    }
		    else {
		    	// With no engine, the widget shows the welcome text and placeholder art, with the
		    	// play icon.
		    	views.updateTrackWithArt(null, false, null);
		    }
	    	// Update the widget with the last cached album art
	        commitUpdateView(context, cls, views);
    	}
    }
	
	/**
	 * Publishes freshly built views for the given ids. On Jelly Bean and later, each id gets its
	 * own options applied through updateOptions before its update. Otherwise, or when ids is null,
	 * one update goes to every instance of the provider.
	 */
	@TargetApi(android.os.Build.VERSION_CODES.JELLY_BEAN)
	public static void commitUpdate(Context context, WidgetProviderBase widgetBase, int[] appWidgetIDs) {
		CarTunesApp.logFormatted(LogLevel.VERBOSE, "WidgetManager.commitUpdate(widgetBase=%s, appWidgetIDs=%s)", widgetBase.getClass().getName(), Arrays.toString(appWidgetIDs));
		if (appWidgetIDs != null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
			AppWidgetManager manager = AppWidgetManager.getInstance(context);
			WidgetRemoteViews views = widgetBase.buildViews(context);
			for (int widgetId : appWidgetIDs) {
				Bundle options = manager.getAppWidgetOptions(widgetId);
				widgetBase.updateOptions(views.getViews(), options);
				manager.updateAppWidget(widgetId, views.getViews());
			}
		}
		else {
			commitUpdateView(context, widgetBase.getClass(), widgetBase.buildViews(context));
		}
	}
	
	/**
	 * Replaces the views of every placed instance of cls in one call, addressed by component name
	 * rather than by widget id.
	 */
	public static void commitUpdateView(Context context, Class<? extends WidgetProviderBase> cls, WidgetRemoteViews views) {
		CarTunesApp.logFormatted(LogLevel.VERBOSE, "WidgetManager.commitUpdate(widgetBase=%s, appWidgetIDs=%s)", cls.getName(), views.getClass().getName());

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName widget = new ComponentName(context, cls);
    	appWidgetManager.updateAppWidget(widget, views.getViews());
	}
	
	/**
	 * True only when at least one widget of cls is placed; also false when no AppWidgetManager is
	 * available.
	 */
	private static boolean hasWidgets(Context context, Class<? extends AppWidgetProvider> cls) {
		boolean hasWidgets = false;
		
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        if (appWidgetManager != null) {
        	ComponentName component = new ComponentName(context, cls);
	        int[] appIds = appWidgetManager.getAppWidgetIds(component);
	        hasWidgets = appIds.length > 0;
        }
        return hasWidgets;
	}
}
