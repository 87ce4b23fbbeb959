/*
 * Handles two broadcast actions. A widget update names a widget class by its fully qualified name,
 * which is loaded by reflection and passed to the app's widget manager. A kill request stops the
 * playback service through the engine, but only when nothing is playing.
 */
package com.selnenix.cartunes.engine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selnenix.cartunes.CarTunesApp;

/**
 * Receives the widget-update broadcast registered by MediaPlaybackService, and the kill broadcast
 * the notification sends to this class (a manifest receiver).
 */
public class ServiceBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "ServiceBroadcastReceiver.onReceive(), action=" + intent.getAction());

        if ("com.diabolicalsoftware.cartunes.WidgetUpdateCommand".equals(intent.getAction())) {
            String widgetClassName = intent.getStringExtra("com.diabolicalsoftware.cartunes.WidgetClassName");
            try {
                // An unknown class name is logged and the update is skipped.
                Class widgetClass = Class.forName(widgetClassName);
                CarTunesApp.getInstance(context).getWidgetManager().updateWidgets(widgetClass);
            }
            catch (ClassNotFoundException e) {
                CarTunesApp.logException(e);
            }
        }
        else if ("com.diabolicalsoftware.cartunes.killmusicservice".equals(intent.getAction())) {
            PlaybackEngine controller = PlaybackEngine.getInstance();
            // With no engine there is no service to stop, so the broadcast is ignored.
            if (controller != null) {
                if (!controller.getPlayState().isPlaying()) {
                    controller.stopService();
                }
            }
        }
    }

}
