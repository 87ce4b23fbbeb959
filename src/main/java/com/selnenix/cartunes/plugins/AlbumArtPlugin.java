/*
 * Keeps one enabled flag under the Album_Art_Download key; isActive returns whatever setEnabled
 * last stored, and the notify flag is ignored.
 */
package com.selnenix.cartunes.plugins;

import com.selnenix.cartunes.catalog.ThemeCatalog.PluginItem;

public class AlbumArtPlugin extends Plugin {

	boolean enabled;

	@Override
	public PluginItem getPreferenceKey() {
		return PluginItem.Album_Art_Download;
	}

	@Override
	void setEnabled(boolean enabled, boolean doNotify) {
		this.enabled = enabled;
	}

	@Override
	public boolean isActive() {
		return enabled;
	}
}
