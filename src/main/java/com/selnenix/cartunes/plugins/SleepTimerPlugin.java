/*
 * Pauses playback after a delay, using the main thread's handler. setEnabled cancels any pending
 * timer and, when turned on while the item is owned, posts timeUp. timeUp turns the plugin off
 * through PluginManager, so the stored on/off state is cleared, then pauses the engine if one
 * exists.
 */
package com.selnenix.cartunes.plugins;

import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.selnenix.cartunes.catalog.ThemeCatalog.PluginItem;
import com.selnenix.cartunes.engine.PlaybackEngine;

/**
 * Once turned on, pauses playback when the minutes in "sleep_timer_minutes" (default 30) have
 * passed, then turns itself off.
 */
public class SleepTimerPlugin extends Plugin {

	final Handler handler = new Handler(Looper.getMainLooper());
	boolean active;

	final Runnable timeUp = new Runnable() {
		@Override
		public void run() {
			app.getPluginManager().setPluginEnabled(PluginItem.Sleep_Timer, false, false);
			PlaybackEngine engine = PlaybackEngine.getInstance();
			if (engine != null) {
				engine.getPlayStateController().pause();
			}
		}
	};

	@Override
	void setEnabled(boolean enabled, boolean doNotify) {
		// Cancelled first, so enabling again restarts the countdown rather than adding a second
		// one.
		handler.removeCallbacks(timeUp);
		active = enabled && isEnabled();
		if (active) {
			int minutes = 30;
			try {
				minutes = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(app)
					.getString("sleep_timer_minutes", "30").trim());
			} catch (NumberFormatException e) {
				// keep the default
			}
			// Minutes become milliseconds as a long, e.g. 30 gives 1,800,000 ms.
			handler.postDelayed(timeUp, minutes * 60000L);
		}
	}

	@Override
	void stop() {
		setEnabled(false, false);
	}

	@Override
	boolean isActive() {
		return active;
	}

	@Override
	PluginItem getPreferenceKey() {
		return PluginItem.Sleep_Timer;
	}
}
