/*
 * Widget views for the queue layout. createViews adds to the base layout a list bound to
 * WidgetQueueService, plus a click template that sends a QUEUE_POSITION command to
 * MediaPlaybackService. notifyDataChanged makes every placed queue widget reload that list. Like
 * the large widget, it ignores themes and uses one ring drawable for both play states.
 */
package com.selnenix.cartunes.remotecontrol;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import com.selnenix.cartunes.colorfilter.IconTarget;
import com.selnenix.cartunes.colorfilter.ThemeColors;
import com.selnenix.cartunes.engine.MediaKeyAction;
import com.selnenix.cartunes.engine.MediaPlaybackService;
import com.selnenix.cartunes.free.R;

public class QueueWidgetRemoteViews extends WidgetRemoteViews {

	public QueueWidgetRemoteViews(Context context, IconTarget widgetType, int layoutId) {
		super(context, widgetType, layoutId);
	}
	
	@Override
	protected RemoteViews createViews() {
		// The base call also stores the new RemoteViews in views, so the adapter and template
		// below land on the same object the widget publishes.
		RemoteViews v = super.createViews();
		
		// Add adapter
    	Intent intent = new Intent(context, WidgetQueueService.class);
        // Intent.filterEquals compares data, so setting the intent's own URI form as its data is
        // what identifies this adapter intent.
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

        v.setRemoteAdapter(R.id.play_queue, intent);
        
        Intent commandIntent = new Intent(context, MediaPlaybackService.class);
        commandIntent.setAction("com.example.cartunes.musicservicecommand");
        commandIntent.putExtra("com.example.cartunes.command", MediaKeyAction.QUEUE_POSITION.name());
		// Template for list rows; each row's fill-in intent adds its queue position.
		// FLAG_UPDATE_CURRENT keeps one PendingIntent and refreshes its extras on every rebuild;
		// it is mutable so the row's fill-in intent can add its position.
		PendingIntent pendingIntent = PendingIntent.getService(context, 0, commandIntent, 
			PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
		
		v.setPendingIntentTemplate(R.id.play_queue, pendingIntent);
		
		return v;
	}
	
	@Override
	public void notifyDataChanged() {
		// Covers every placed queue widget at once; the framework then calls onDataSetChanged on
		// the list's factory.
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		int[] appWidgetIDs = manager.getAppWidgetIds(new ComponentName(context, WidgetProviderQueue.class));
		manager.notifyAppWidgetViewDataChanged(appWidgetIDs, R.id.play_queue);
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
}
