/*
 * Manages an android.media.audiofx.Equalizer bound to the engine's audio session and keeps its
 * state in the default shared preferences. onEngineAttached records the session id and creates the
 * equalizer on demand. stop releases it and sets the id to -1 so it is not created again.
 * setEnabled and usePreset change the effect, then save its properties, its enabled flag and
 * whether a custom preset is in use; loadSettings restores these when the equalizer is first
 * created. Custom band levels are stored separately under eq_custom_preset and applied band by
 * band.
 */
package com.selnenix.cartunes.plugins;

import android.content.SharedPreferences;
import android.media.audiofx.Equalizer;
import android.preference.PreferenceManager;
import android.util.Log;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.catalog.ThemeCatalog.PluginItem;
import com.selnenix.cartunes.engine.PlaybackEngine;
import com.selnenix.cartunes.free.R;

public class EqualizerPlugin extends Plugin {

	Equalizer equalizer;
	/**
	 * Only a positive id leads to creation; it is -1 after stop.
	 */
	int sessionId;

	@Override
	void onEngineAttached(PlaybackEngine engine) {
		this.sessionId = engine.getSessionId();
		updateEqualizer();
	}

	@Override
	void stop() {
		sessionId = -1;
		releaseEqualizer();
	}

	private void releaseEqualizer() {
		if (equalizer != null) {
			equalizer.release();
			equalizer = null;
		}
	}

	@Override
	public PluginItem getPreferenceKey() {
		return PluginItem.Equalizer;
	}

	public Equalizer getEqualizer(boolean requestUpdate) {
		if (requestUpdate) {
			updateEqualizer();
		}
		return equalizer;
	}

	private void updateEqualizer() {
		// When the plugin is switched off, the effect is released rather than only disabled.
		if (!isEnabled()) {
			releaseEqualizer();
		}
		else if ((equalizer == null) && (sessionId > 0)) {
			createEqualizer(true);
		}
	}

	private boolean createEqualizer(boolean loadSavedSettings) {
		boolean status = true;
		if (!isEnabled()) {
			releaseEqualizer();
			status = false;
		} else if (equalizer == null) {
			try {
				// Priority 100 on the engine's session. On any error the failure is logged,
				// equalizer stays null and the method returns false.
				equalizer = new Equalizer(100, sessionId);
				CarTunesApp.logFormatted(CarTunesApp.LogLevel.DEBUG,
					"EqualizerPlugin.createdEqualizer with sessionId=%d", sessionId);
			} catch (Exception e) {
				CarTunesApp.logException(e);
			} catch (Throwable t) {
				CarTunesApp.logException(new Exception(t));
			}
			// Saved settings are restored only on request; usePreset passes false so its own
			// preset is not overwritten.
			if (loadSavedSettings && equalizer != null) {
				loadSettings();
				try {
					if (equalizer.getProperties() != null) {
						CarTunesApp.logFormatted(CarTunesApp.LogLevel.VERBOSE,
							"EqualizerPlugin: Equalizer Control Status=%b, Enabled=%b, properties=%s",
							equalizer.hasControl(), equalizer.getEnabled(),
							equalizer.getProperties().toString());
					}
				} catch (Exception e) {
					Log.w("Caught exception", e);
				}
			}
			if (equalizer == null) {
				status = false;
			}
		}
		return status;
	}

	@Override
	public boolean isActive() {
		// Active requires both an existing instance and the effect being enabled.
		return (equalizer != null) && equalizer.getEnabled();
	}

	@Override
	void setEnabled(boolean enabled, boolean notify) {
		// When the effect is already in the requested state, nothing happens, including no save.
		if (isActive() != enabled) {
			updateEqualizer();
			if (!enabled) {
				// updateEqualizer has already let the equalizer go when the plugin is off.
				if (equalizer != null) {
					equalizer.setEnabled(false);
				}
			} else if ((equalizer != null) && (equalizer.getCurrentPreset() >= 0) &&
				(equalizer.getCurrentPreset() < equalizer.getNumberOfPresets())) {
				equalizer.setEnabled(true);

				if (notify) {
					showMessage(equalizer.getPresetName(equalizer.getCurrentPreset()));
				}
			} else if (equalizer != null) {
				equalizer.setEnabled(true);

				if (notify) {
					showMessage(app.getString(R.string.equalizer_custom_preset_name));
				}
			} else if (notify) {
				showMessage(app.getString(R.string.plugin_not_found));
			}

			saveSettings();
		}
	}

	public void usePreset(int index) {
		// Also returns true when an equalizer already exists.
		if (createEqualizer(false)) {
			String name = equalizer.getPresetName((short)index);
			CarTunesApp.logFormatted(CarTunesApp.LogLevel.INFO,
				"EqualizerPlugin: Setting EQ to %s (%d)", name, index);

			// An index outside the preset range, such as -1 or the preset count, selects the saved
			// custom preset. If none is saved, the bands stay as they are but the effect is still
			// enabled and saved.
			if (index >= equalizer.getNumberOfPresets() || index < 0) {
				Equalizer.Settings setting = loadCustomPreset();
				if (setting != null) {
					applyCustomPreset(setting);
					showMessage(app.getString(R.string.equalizer_custom_preset_name));
				}
			} else {
				equalizer.usePreset((short)index);
				showMessage(name);
			}
			equalizer.setEnabled(true);
			saveSettings();
		}
	}

	private void showMessage(String s) {
		CarTunesApp.showToast(app, s);
	}

	public void saveSettings() {
		// Saves only when an equalizer exists and the user is entitled; any failure is logged.
		if ((equalizer != null) && settings.isEntitled(PluginItem.Equalizer)) {
			try {
				Equalizer.Settings s = equalizer.getProperties();
				clampPreset(s);
				CarTunesApp.logFormatted(CarTunesApp.LogLevel.VERBOSE, "Saving EQ settings=%s",
					s.toString());

				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app)
					.edit();
				editor.putString("eq_settings", s.toString());
				editor.putBoolean("eq_enabled", equalizer.getEnabled());
				// Marks the preset as custom when the current preset lies outside [0, number of
				// presets).
				editor.putBoolean("eq_use_custom_preset",
					((equalizer.getCurrentPreset() < 0) ||
					 (equalizer.getCurrentPreset() >= equalizer.getNumberOfPresets())));
				editor.apply();
			} catch (Exception e) {
				CarTunesApp.logException(e);
			}

		}
	}

	public void loadSettings() {
		if (equalizer != null) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
			boolean eqEnabled = prefs.getBoolean("eq_enabled", false);
			boolean useCustom = prefs.getBoolean("eq_use_custom_preset", false);
			String eqSettings = prefs.getString("eq_settings", null);
			CarTunesApp.logFormatted(CarTunesApp.LogLevel.VERBOSE,
				"EqualizerPlugin.loadPreferences(enabled=%b, isCustom=%b), hasControl=%b",
				eqEnabled, useCustom, equalizer.hasControl());

			if (eqSettings != null) {
				try {
					Equalizer.Settings settings = new Equalizer.Settings(eqSettings);
					CarTunesApp.logFormatted(CarTunesApp.LogLevel.VERBOSE, "Setting EQ to=%s",
						eqSettings);
					clampPreset(settings);
					// A custom preset restores only the band levels; otherwise the whole property
					// set, including the preset index, is applied.
					if (useCustom) {
						applyCustomPreset(settings);
					} else {
						equalizer.setProperties(settings);
					}
				} catch (Exception e) {
					CarTunesApp.logException(e);
				}
			}
			// The enabled state is restored even if the settings string is missing or fails to
			// parse.
			equalizer.setEnabled(eqEnabled);
		}
	}

	public Equalizer.Settings loadCustomPreset() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		String eqPreset = prefs.getString("eq_custom_preset", null);
		if (eqPreset != null) {
			try {
				Equalizer.Settings settings = new Equalizer.Settings(eqPreset);
				return settings;
			} catch (Exception e) {
				CarTunesApp.logException(e);
			}
		}
		return null;
	}

	void applyCustomPreset(Equalizer.Settings settings) {
		if ((equalizer != null) && (settings != null) &&
			this.settings.isEntitled(PluginItem.Equalizer)) {
			CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "EqualizerFragment.applyCustomPreset()");

			clampPreset(settings);
			// Requires settings.bandLevels to hold at least getNumberOfBands entries.
			for (short i = 0; i < equalizer.getNumberOfBands(); i++) {
				equalizer.setBandLevel(i, settings.bandLevels[i]);
			}
		}
	}

	public void saveCustomPreset(Equalizer.Settings settings) {
		clampPreset(settings);
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app)
			.edit();
		editor.putString("eq_custom_preset",
			(settings == null) ? null : settings.toString());
		editor.apply();
	}

	public void clampPreset(Equalizer.Settings settings) {
		if ((equalizer != null) && (settings != null) &&
			(settings.curPreset >= equalizer.getNumberOfPresets())) {
			settings.curPreset = -1;
		}
	}
}
