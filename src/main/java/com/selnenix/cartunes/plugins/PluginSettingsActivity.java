package com.selnenix.cartunes.plugins;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.SwitchPreference;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.catalog.ThemeCatalog.PluginItem;
import com.selnenix.cartunes.free.R;

/**
 * The preference screen of the plugin item in extra "plugin"; refused while the item is not owned.
 */
public class PluginSettingsActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PluginItem item = (PluginItem) getIntent().getSerializableExtra("plugin");
		setTitle(item.getDisplayName());
		if (PluginManager.checkOwned(this, item)) {
			addPreferencesFromResource(item.getXmlRes());
			// Each plugin gets an on/off switch at the top; Last.fm has none, signing in turns it on.
			if (item.getPluginClass() != null) {
				PluginManager plugins = CarTunesApp.getInstance(this).getPluginManager();
				SwitchPreference on = new SwitchPreference(this);
				on.setPersistent(false);
				on.setOrder(-1);
				on.setTitle(R.string.lt_plugin_enabled);
				on.setChecked(plugins.isPluginEnabled(item));
				on.setOnPreferenceChangeListener((p, v) -> plugins.setPluginEnabled(item, (Boolean) v, true) == (Boolean) v);
				getPreferenceScreen().addPreference(on);
			}
		}
	}
}
