/*
 * Holds crossfade settings read from the default shared preferences and chooses how one track
 * passes to the next. setEnabled honours a request only when isEnabled() allows it. While active,
 * the plugin loads the preferences and listens for changes; after every enable, disable or
 * relevant preference change it tells the engine's CrossfadeListener. getTransitionType combines
 * the gapless flag, the criteria string and the engine's shuffle mode. The duration getters return
 * 0 while the plugin is disabled.
 */
package com.selnenix.cartunes.plugins;

import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.catalog.ThemeCatalog.PluginItem;
import com.selnenix.cartunes.engine.NowPlaying;
import com.selnenix.cartunes.engine.PlayOrder;
import com.selnenix.cartunes.engine.PlaybackEngine;

public class CrossfadePlugin extends Plugin
	implements SharedPreferences.OnSharedPreferenceChangeListener {

	public enum TransitionType {Normal, Crossfade, Gapless}

	public interface CrossfadeListener {
		public void onCrossfadeSettingsChanged();
	}

	boolean enabled;
	String criteria;
	boolean gaplessAlbums;
	int crossfadeStart = 0;
	int fadeOutDuration = 0;
	int fadeInDuration = 0;

	@Override
	void onEngineAttached(PlaybackEngine engine) {
		super.onEngineAttached(engine);
		// The listener is notified only when both the engine and its listener exist.
		if ((engine != null) && (engine.getCrossfadeListener() != null)) {
			engine.getCrossfadeListener().onCrossfadeSettingsChanged();
		}
	}

	@Override
	void setEnabled(boolean enabled, boolean doNotify) {
		// The asked state is honoured only when isEnabled() is true; otherwise the plugin is forced inactive.
		this.enabled = isEnabled() ? enabled : false;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		if (isActive()) {
			loadPreferences(prefs);
			prefs.registerOnSharedPreferenceChangeListener(this);
		} else {
			prefs.unregisterOnSharedPreferenceChangeListener(this);
		}

		PlaybackEngine player = PlaybackEngine.getInstance();
		if (player != null) {
			// Tells the engine after every enable or disable so it picks up the new durations and
			// transition type.
			player.getCrossfadeListener().onCrossfadeSettingsChanged();
		}
	}

	@Override
	boolean isActive() {
		return enabled;
	}

	@Override
	PluginItem getPreferenceKey() {
		return PluginItem.Crossfade;
	}

	public TransitionType getTransitionType() {
		TransitionType ttype = TransitionType.Normal;
		PlaybackEngine engine = PlaybackEngine.getInstance();

		if (enabled && (engine != null)) {
			NowPlaying np = engine.getNowPlaying();
			boolean canDoGapless = (np == null) ? false : np.canDoGaplessTransition();
			int shuffleMode = (engine.getPlayOrder() == null) ? -1 : engine.getPlayOrder().getShuffleMode();

			CarTunesApp.logFormatted(CarTunesApp.LogLevel.VERBOSE,
				"CrossfadePlugin.getTransitionType(crossfadeCriteria=%s,isGaplessAlbums=%b, isEnabled=%b, shuffleMode=%d, canDoGapless=%b)",
				criteria,
				gaplessAlbums,
				enabled,
				shuffleMode,
				canDoGapless);

			// Gapless takes precedence over every criteria value. If criteria is "shuffle" but the
			// shuffle mode is not SHUFFLE_TRACKS, or criteria is an unknown value, the result
			// stays Normal.
			if (gaplessAlbums && canDoGapless) {
				ttype = TransitionType.Gapless;
			} else if ("never".equals(criteria)) {
				ttype = TransitionType.Normal;
			} else if ("always".equals(criteria)) {
				ttype = TransitionType.Crossfade;
			} else if ("shuffle".equals(criteria) && (shuffleMode == PlayOrder.SHUFFLE_TRACKS)) {
				ttype = TransitionType.Crossfade;
			} else if ("infinite".equals(criteria) && (shuffleMode == PlayOrder.SHUFFLE_INFINITE)) {
				ttype = TransitionType.Crossfade;
			}
		}
		return ttype;
	}

	private void loadPreferences(SharedPreferences prefs) {
		fadeInDuration = prefs.getInt("fade_in_duration", 0);
		// Defaults: fade in 0, fade out 4000, start 7000, criteria "always". gaplessAlbums can be
		// true only on JELLY_BEAN and later.
		fadeOutDuration = prefs.getInt("fade_out_duration", 4000);
		crossfadeStart = prefs.getInt("crossfade_start", 7000);
		criteria = prefs.getString("crossfade_criteria", "always");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			gaplessAlbums = prefs.getBoolean("gaplessAlbums", true);
		} else {
			gaplessAlbums = false;
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		PlaybackEngine engine = PlaybackEngine.getInstance();

		// Only these five keys trigger a reload, and only while an engine instance exists.
		if ((engine != null) &&
			("fade_in_duration".equals(key) ||
			 "fade_out_duration".equals(key) ||
			 "crossfade_start".equals(key) ||
			 "crossfade_criteria".equals(key) ||
			 "gaplessAlbums".equals(key))) {
			loadPreferences(prefs);
			engine.getCrossfadeListener().onCrossfadeSettingsChanged();
		}
	}

	public int getMaxFadeDuration() {
		// The larger of the start point and the fade out; for example, 7000 and 4000 give 7000.
		return !enabled ? 0 : Math.max(crossfadeStart, this.getFadeOutDuration());
	}

	public int getFadeOutDuration() {
		return !enabled ? 0 : fadeOutDuration;
	}

	public int getFadeInDuration() {
		return !enabled ? 0 : fadeInDuration;
	}
}
