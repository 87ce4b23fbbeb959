/*
 * Holds the RemoteViews for one widget layout and rebuilds them on each update. updateTrack makes
 * a fresh RemoteViews through createViews with the click handlers bound, applies the theme, and
 * sets the play button and track text. updateTrackWithArt then adds the album art. The theme is
 * stored beforehand through setTheme and read during the update. The public static helpers build
 * the pending intents that open the app, start voice search and send media commands to
 * MediaPlaybackService.
 */
package com.selnenix.cartunes.remotecontrol;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.RemoteViews;

import com.selnenix.cartunes.activities.MainActivity;
import com.selnenix.cartunes.activities.VoiceSearch;
import com.selnenix.cartunes.albumart.AlbumArtUtils;
import com.selnenix.cartunes.colorfilter.IconCache;
import com.selnenix.cartunes.colorfilter.IconTarget;
import com.selnenix.cartunes.colorfilter.ThemeColors;
import com.selnenix.cartunes.engine.MediaKeyAction;
import com.selnenix.cartunes.engine.MediaPlaybackService;
import com.selnenix.cartunes.engine.ServiceBroadcastReceiver;
import com.selnenix.cartunes.free.R;
import com.selnenix.cartunes.adapters.TrackInfo;

/**
 * Builds and updates the RemoteViews of a home screen widget.
 */
public class WidgetRemoteViews {
	
    /**
     * Passed to theme.getIcon to pick the icon variants for this widget kind.
     */
    IconTarget widgetType;	
	int layoutId;
	/**
	 * Replaced by each createViews call; updates and getViews act on the latest instance.
	 */
	RemoteViews views;
	Context context;
	/**
	 * Null until setTheme is called. While it is null, updateTheme does nothing and the play
	 * button uses the ring drawables.
	 */
	ThemeColors theme;
	

	public WidgetRemoteViews(Context context, IconTarget widgetType, int layoutId) {
		super();
		this.context = context;
		this.widgetType = widgetType;
		this.layoutId = layoutId;
		// Runs after the fields are assigned because overrides such as the queue widget's
		// createViews read context. It also runs before any subclass constructor body.
		createViews();
	}


	public RemoteViews getViews() {
		return views;
	}
	
	protected RemoteViews createViews() {
		// Starting from a new RemoteViews keeps actions from earlier updates from piling up on the
		// published views.
		RemoteViews views = new RemoteViews(context.getPackageName(), layoutId);
		bindClickHandlers(context, views);
		
		this.views = views;
		return views;
	}
	
	public void notifyDataChanged() {
	}
	
	public static void bindClickHandlers(Context context, RemoteViews views) {

		// The info area and the art both open the main activity.
		views.setOnClickPendingIntent(R.id.appwidget_info_area, activityPendingIntent(context));
		views.setOnClickPendingIntent(R.id.icon, activityPendingIntent(context));
		views.setOnClickPendingIntent(R.id.control_play, servicePendingIntent(context, MediaKeyAction.TOGGLE_PAUSE));
		views.setOnClickPendingIntent(R.id.control_prev, servicePendingIntent(context, MediaKeyAction.PREVIOUS));
		views.setOnClickPendingIntent(R.id.control_next, servicePendingIntent(context, MediaKeyAction.NEXT));
		views.setOnClickPendingIntent(R.id.control_voicesearch, voiceSearchPendingIntent(context));
		
		// The exit command is built the same way as servicePendingIntent(EXIT).
		ComponentName serviceName = new ComponentName(context, MediaPlaybackService.class);
    	Intent serviceIntent = new Intent(MediaKeyAction.EXIT.getActionName());
		serviceIntent.setComponent(serviceName);
		PendingIntent exitServicePendingIntent = PendingIntent.getService(context, 0, serviceIntent, PendingIntent.FLAG_IMMUTABLE);
		views.setOnClickPendingIntent(R.id.notification_close, exitServicePendingIntent);
	}
	
	public static PendingIntent activityPendingIntent(Context context) {
		Intent intent = new Intent(context, MainActivity.class);
		// CLEAR_TOP brings an existing MainActivity forward by closing the activities above it.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        int requestCode = 0;
        int flags = PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pendingIntent = 
        	PendingIntent.getActivity(context, requestCode, intent, flags);
        
        return pendingIntent;
	}
	
	public static PendingIntent killServicePendingIntent(Context context) {
		Intent intent = new Intent(context, ServiceBroadcastReceiver.class);
		intent.setAction("com.diabolicalsoftware.cartunes.killmusicservice");
		
        int requestCode = 0;
        // FLAG_CANCEL_CURRENT cancels any earlier pending intent for this action before making a
        // new one, so holders of the old one can no longer send it.
        int flags = PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pendingIntent = 
        	PendingIntent.getBroadcast(context, requestCode, intent, flags);
        
        return pendingIntent;
	}
	
	public static PendingIntent voiceSearchPendingIntent(Context context) {
		Intent intent = new Intent(Intent.ACTION_SEARCH, null, context, VoiceSearch.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
						Intent.FLAG_ACTIVITY_NO_ANIMATION);

        int requestCode = 0;
        int flags = PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pendingIntent = 
        	PendingIntent.getActivity(context, requestCode, intent, flags);
        
        return pendingIntent;
	}

	 public static PendingIntent servicePendingIntent(Context context, MediaKeyAction command) {
		 ComponentName serviceName = new ComponentName(context, MediaPlaybackService.class);
    	 Intent serviceIntent = new Intent(command.getActionName());
		 serviceIntent.setComponent(serviceName);
		 // All service pending intents use request code 0 and differ only by action, which is
		 // enough for the system to keep TOGGLE_PAUSE, PREVIOUS, NEXT and EXIT apart.
		 PendingIntent pendingService = 
			 PendingIntent.getService(context, 0, serviceIntent, PendingIntent.FLAG_IMMUTABLE);
		 return pendingService;
	 }
	 
	 // Start of theme specific code.
	
	public void setTheme(ThemeColors theme) {
		// Only stores the theme; it takes effect at the next updateTrack, which calls updateTheme.
		this.theme = theme;
	}
	  
	public ThemeColors getTheme() {
		return this.theme;
	}
	
	protected void updateTheme() {
		// Without a theme, the layout's own icons and colors stay. The play icon is set by
		// updateTrack, not here.
		if (theme != null) {

			views.setImageViewBitmap(R.id.control_voicesearch, theme.getIcon(widgetType, IconCache.ButtonType.Voice));
			views.setImageViewBitmap(R.id.control_prev, theme.getIcon(widgetType, IconCache.ButtonType.Previous));
			views.setImageViewBitmap(R.id.control_next, theme.getIcon(widgetType, IconCache.ButtonType.Next));
			
			views.setInt(R.id.divider1, "setBackgroundColor", theme.widgetDividerColor);
			views.setInt(R.id.divider2, "setBackgroundColor", theme.widgetDividerColor);
			views.setInt(R.id.divider3, "setBackgroundColor", theme.widgetDividerColor);
		
			views.setTextColor(R.id.trackname, theme.widgetPrimaryColor);
			views.setTextColor(R.id.albumname, theme.widgetSecondaryColor);
			views.setTextColor(R.id.artistname, theme.widgetSecondaryColor);
			
		}
	}
	
	/**
	 * Used only when no theme is set: the play ring shows while paused and the pause ring while
	 * playing.
	 */
	protected int getPlayRingResource() {
		return R.drawable.buttons_play_pause_ring;
	}
	
	protected int getPauseRingResource() {
		return R.drawable.buttons_pause_ring;
	}
	
	public void setAlbumArt(Bitmap albumArt) {
		
		Bitmap artwork = null;
		// Real art shows the logo, while the default art from AlbumArtUtils hides it;
		// LargeWidgetRemoteViews reverses this.
		if (albumArt != null) {
			artwork = albumArt;
			views.setImageViewBitmap(R.id.icon, artwork);
			views.setViewVisibility(R.id.logo, View.VISIBLE);
		}
		else {
			artwork = AlbumArtUtils.getDefaultArt(context);
			views.setImageViewBitmap(R.id.icon, artwork);
			views.setViewVisibility(R.id.logo, View.GONE);
		}
	}

	public void updateTrackWithArt(TrackInfo track, boolean isPlaying, Bitmap albumArt) {
		// Order matters: updateTrack replaces views, so the art must be set after it, or it would
		// land on the discarded object.
		updateTrack(track, isPlaying);
		setAlbumArt(albumArt);
	}
	
	public void updateTrack(TrackInfo track, boolean isPlaying) {
		
		// Same object as the field, which has just been replaced; everything below writes to it.
		RemoteViews views = createViews();
		
		updateTheme();

		// With a theme, the themed icon shows Pause while playing and Play while paused. Without
		// one, isPlaying true, for example, picks getPauseRingResource.
		if (theme != null) {
			// Update user selected theme icon
			IconCache.ButtonType buttonType = 
					isPlaying ? 
					IconCache.ButtonType.Pause : 
					IconCache.ButtonType.Play;
			views.setImageViewBitmap(R.id.control_play, theme.getIcon(widgetType, buttonType));
			
		} else {
			int iconRing = isPlaying ? 
					getPauseRingResource() : 
					getPlayRingResource();
			views.setImageViewResource(R.id.control_play, iconRing);
		}
			
		 // Set text
		if (track != null) {
			
			views.setTextViewText(R.id.trackname, track.getTitle());
			views.setTextViewText(R.id.albumname, track.getAlbumDisplay());
			views.setTextViewText(R.id.artistname, track.getArtistDisplay());
		}
		else {
			// With no track, a welcome title and body replace the track text and the album line is
			// cleared.
			String welcomeTitle = context.getString(R.string.widget_welcome_text);
			String welcomeBody = context.getString(R.string.widget_welcome_text2);
			views.setTextViewText(R.id.trackname, welcomeTitle);
			views.setTextViewText(R.id.albumname, null);
			views.setTextViewText(R.id.artistname, welcomeBody);
		}
		
		 // Close button: hidden while the service is in use or on Jelly Bean and later
		 int hideCloseButton = 
				(MediaPlaybackService.isServiceInUse() || android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) 
				? View.GONE : View.VISIBLE;
		 views.setViewVisibility(R.id.notification_close, hideCloseButton);
	}
}
