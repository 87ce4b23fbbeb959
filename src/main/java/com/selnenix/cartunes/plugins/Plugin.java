package com.selnenix.cartunes.plugins;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.catalog.BillingManager;
import com.selnenix.cartunes.catalog.ThemeCatalog.PluginItem;
import com.selnenix.cartunes.engine.PlaybackEngine;

/**
 * Base of the plugins that PluginManager creates for owned plugin items; app and settings are set
 * by the manager right after construction.
 */
public abstract class Plugin {

	CarTunesApp app;
	BillingManager settings;

	void onEngineAttached(PlaybackEngine engine) {
	}

	void stop() {
	}

	abstract void setEnabled(boolean enabled, boolean doNotify);

	abstract boolean isActive();

	abstract PluginItem getPreferenceKey();

	boolean isEnabled() {
		return settings.isEntitled(getPreferenceKey());
	}
}
