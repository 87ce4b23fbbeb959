package com.selnenix.cartunes.plugins;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.selnenix.cartunes.catalog.ThemeCatalog.PluginItem;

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
		}
	}
}
