package com.selnenix.cartunes.plugins;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.activities.EqualizerActivity;
import com.selnenix.cartunes.catalog.BillingManager;
import com.selnenix.cartunes.catalog.ItemCatalog;
import com.selnenix.cartunes.catalog.ThemeCatalog.PluginItem;
import com.selnenix.cartunes.engine.PlaybackEngine;
import com.selnenix.cartunes.free.R;

import java.util.EnumMap;
import java.util.Map;

/**
 * Holds one plugin for each owned plugin item and attaches them to the playback engine. A plugin
 * whose item is not owned is stopped and dropped. The on/off state set through setPluginEnabled is
 * kept under the item's prefs key and given back to the plugin when it is created.
 */
public class PluginManager {

	final CarTunesApp app;
	final Map<PluginItem, Plugin> plugins = new EnumMap<PluginItem, Plugin>(PluginItem.class);
	PlaybackEngine engine;

	public PluginManager(CarTunesApp app) {
		this.app = app;
	}

	public synchronized Plugin getPlugin(PluginItem item) {
		Plugin plugin = plugins.get(item);
		if ((item.getPluginClass() == null) || !app.getPlayerEngine().isEntitled(item)) {
			if (plugin != null) {
				plugin.stop();
				plugins.remove(item);
			}
			return null;
		}
		if (plugin == null) {
			try {
				plugin = item.getPluginClass().newInstance();
			} catch (Exception e) {
				CarTunesApp.logException(e);
				return null;
			}
			plugin.app = app;
			plugin.settings = app.getPlayerEngine();
			plugins.put(item, plugin);
			plugin.setEnabled(PreferenceManager.getDefaultSharedPreferences(app)
				.getBoolean(item.getPrefsKey(), false), false);
			if (engine != null) {
				plugin.onEngineAttached(engine);
			}
		}
		return plugin;
	}

	public boolean isPluginEnabled(PluginItem item) {
		Plugin plugin = getPlugin(item);
		return (plugin != null) && plugin.isActive();
	}

	/**
	 * Returns the state the plugin is in afterwards; an item that is not owned stays off.
	 */
	public boolean setPluginEnabled(PluginItem item, boolean enabled, boolean notify) {
		Plugin plugin = getPlugin(item);
		if (plugin != null) {
			plugin.setEnabled(enabled, notify);
			PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean(item.getPrefsKey(), plugin.isActive()).apply();
		}
		return (plugin != null) && plugin.isActive();
	}

	/**
	 * Creates the plugins of newly owned items and drops those no longer owned.
	 */
	public synchronized void applySettings(ItemCatalog catalog) {
		for (PluginItem item : PluginItem.values()) {
			getPlugin(item);
		}
	}

	public void refresh(Context context) {
		applySettings(null);
	}

	public synchronized void registerEngine(PlaybackEngine engine) {
		for (Plugin plugin : plugins.values()) {
			plugin.onEngineAttached(engine);
		}
		this.engine = engine;
		applySettings(null);
	}

	public synchronized void unregisterEngine() {
		engine = null;
		for (Plugin plugin : plugins.values()) {
			plugin.stop();
		}
	}

	public CrossfadePlugin getCrossfadePlugin() {
		return (CrossfadePlugin) getPlugin(PluginItem.Crossfade);
	}

	public EqualizerPlugin getEqualizerPlugin() {
		return (EqualizerPlugin) getPlugin(PluginItem.Equalizer);
	}

	public CastServerPlugin getCastServerPlugin() {
		return (CastServerPlugin) getPlugin(PluginItem.Cast);
	}

	/**
	 * Opens the equalizer screen, or the preference screen of an item with preferences.
	 */
	public static void launchSettings(Activity activity, PluginItem item) {
		if (item == PluginItem.Equalizer) {
			activity.startActivity(new Intent(activity, EqualizerActivity.class));
		} else if (item.getXmlRes() > 0) {
			activity.startActivity(new Intent(activity, PluginSettingsActivity.class).putExtra("plugin", item));
		}
	}

	/**
	 * Unless the item is owned, shows the not-purchased alert, whose OK finishes the activity.
	 */
	public static boolean checkOwned(final Activity activity, PluginItem item) {
		if (BillingManager.checkEntitlement(activity, item)) {
			return true;
		}
		new AlertDialog.Builder(activity).setTitle(item.getDisplayName()).setMessage(R.string.plugin_not_authorized)
			.setCancelable(false).setPositiveButton(R.string.ok, (d, w) -> activity.finish()).show();
		return false;
	}
}
