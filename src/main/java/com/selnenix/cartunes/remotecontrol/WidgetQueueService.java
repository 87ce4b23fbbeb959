package com.selnenix.cartunes.remotecontrol;

import android.content.Intent;
import android.widget.RemoteViewsService;

/**
 * Serves the rows of the queue widget's list.
 */
public class WidgetQueueService extends RemoteViewsService {
	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		return new QueueRemoteViewsFactory(getApplicationContext(), intent);
	}
}
