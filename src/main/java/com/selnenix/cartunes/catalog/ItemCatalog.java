package com.selnenix.cartunes.catalog;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.CarTunesApp.LogLevel;
import com.selnenix.cartunes.catalog.ThemeCatalog.PluginItem;
import com.selnenix.cartunes.catalog.ThemeCatalog.ProductType;
import com.selnenix.cartunes.catalog.ThemeCatalog.StorePack;
import com.selnenix.cartunes.catalog.ThemeCatalog.Theme;
import com.selnenix.cartunes.catalog.ThemeCatalog.ThemePack;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ItemCatalog {

	/** Cache of all items to determine status and state. */
	List<ProductEntry> allItems = new ArrayList<ProductEntry>();
	
	/** Items grouped by product type. */
	List<ProductEntry> comboPacks = new ArrayList<ProductEntry>();
	List<ProductEntry> plugins = new ArrayList<ProductEntry>();
	List<ProductEntry> themes = new ArrayList<ProductEntry>();
	List<ProductEntry> themeSets = new ArrayList<ProductEntry>();

	/** Active inventory provider to determine item status. */
	Inventory provider;
	
	/** Last refresh time of the catalog. */
	long lastRefresh;
	
	/**
	 * Initialize the catalog.
	 */
	public ItemCatalog(Context context) {
		Resources resources = context.getResources();

		for (StorePack item : StorePack.values()) {
			ProductEntry entry = new ProductEntry(item);
			entry.setCustomName(item.getMarketLabel(resources));
			comboPacks.add(entry);
		}
		for (Theme item : Theme.values()) {
			ProductEntry entry = new ProductEntry(item);
			entry.setCustomName(item.getLicenseText(resources));
			themes.add(entry);
		}
		for (ThemePack item : ThemePack.values()) {
			ProductEntry entry = new ProductEntry(item);
			entry.setCustomName(item.getLicenseText(resources));
			themeSets.add(entry);
		}
		for (PluginItem item : PluginItem.values()) {
			ProductEntry entry = new ProductEntry(item);
			entry.setCustomName(item.getLicenseText(resources));
			plugins.add(entry);
		}
		
		allItems.addAll(comboPacks);
		allItems.addAll(plugins);
		allItems.addAll(themeSets);
		allItems.addAll(themes);
		
		connect(context, null);
		
		lastRefresh = 0L;
	}

	/**
	 * Check whether the catalog should be refreshed.
	 */
	public synchronized boolean isStale(int staleSeconds) {
		return lastRefresh == 0L ||
			System.currentTimeMillis() - lastRefresh > staleSeconds * 1000 ||
			provider == null;
	}
	
	public synchronized boolean hasProvider() {
		return provider != null;
	}

	/**
	 * Connect the catalog. This attaches an inventory provider and updates
	 * the state of all items.
	 */
	public synchronized void connect(Context context, Inventory provider) {
		this.provider = provider;
		this.lastRefresh = System.currentTimeMillis();
		
		// Reload the local device UUID. If there is none, create and 
		// store one locally.
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		String uuid = sharedPreferences.getString("uuid", null);
		if (uuid == null || uuid.isEmpty()) {
			UUID newUuid = UUID.randomUUID();
			Editor editor = sharedPreferences.edit();
			editor.putString("uuid", newUuid.toString());
			editor.commit();
			CarTunesApp.logFormatted(LogLevel.INFO, 
					"Setting device uuid to %s", newUuid.toString());
		}
		
		// Update all items. The plugin state cache needs a device uuid.
		boolean forceSupport = isAnySupported();
		Editor editor = null;
		if (provider != null && uuid != null)
			editor = sharedPreferences.edit();
		for (ProductEntry e : allItems) {
			updateItemState(e, forceSupport);
			
			// Determine plugin state.
			if (uuid == null || !e.isPluginProduct())
				continue;
			
			PluginItem plugin = (PluginItem)e.getProduct();
			
			String cached2 = sharedPreferences.getString(
					plugin.getCachedStateKey(), null);
			// Restore cached state when no provider exists yet.
			if (provider == null && !e.isSelected()) {
				String cached = makeStateKey(plugin, uuid);
				if (cached != null && !cached.isEmpty() && cached.equals(cached2))
					e.setSelected(true);
			// Remove cached state of plugins that are no longer selected.
			} else if (provider != null && cached2 != null && !e.isSelected()) {
				editor.remove(plugin.getCachedStateKey());
			// Set cached state if current state is new.
			} else if (provider != null && e.isSelected()) {
				String cached = makeStateKey(plugin, uuid);
				if (cached != null && !cached.isEmpty() && !cached.equals(cached2)) {
					editor.putString(plugin.getCachedStateKey(), cached);
				}
			}
		}
		
		// Commit any cache changes.
		if (provider != null && uuid != null)
			editor.commit();
	}
	
	private static String makeStateKey(PluginItem plugin, String uuid) {
		if (uuid == null || uuid.isEmpty())
			return null;
		int uuidKey = (uuid + plugin.name()).hashCode();
		return String.valueOf(uuidKey);
	}
	
	/**
	 * Update the state of a single item depending on the current connection
	 * to a provider.
	 */
	private void updateItemState(ProductEntry entry, boolean force) {
		if (!entry.getProduct().isBundled()) {
			if (provider != null) {
				boolean isSupported = isSupported(entry.getKey());
				entry.loadFrom(provider);
				
				if (!isSupported && entry.getProduct().isPromoted() && force)
					isSupported = true;
				
				// An item is also supported when a pack containing it
				// is supported.
				if (!isSupported && force) {
					for (StorePack booster : StorePack.values()) {
						if (entry.isAvailableIn(booster)) {
							if (isSupported(booster.getKey())) {
								isSupported = true;
								break;
							}
						}
					}
					if (entry.isThemeProduct() && !isSupported) {
						Theme theme = (Theme)entry.getProduct();
						for (ThemePack pack : ThemePack.values()) {
							if (theme.getThemePack() == pack) {
								if (isSupported(pack.getKey())) {
									isSupported = true;
									break;
								}
							}
						}
					}
				}
				entry.setSelected(isSupported);
			}
		} else {
			entry.setSelected(true);
		}
	}	
	
	/**
	 * Find an item in the catalog.
	 */
	public ProductEntry findItem(String key) {
		for (ProductEntry entry : allItems) {
			if (entry.getKey().equals(key))
				return entry;
		}
		return null;
	}
	
	/**
	 * Apply a store purchase item by adding it to the provider and changing
	 * the state of the catalog.
	 */
	public ProductEntry applyItem(Album album) {
		ProductEntry entry = null;
		if (provider == null || album == null)
			return entry;
		if (BillingManager.consumePurchase(album)) {
			provider.addAlbum(album);
			
			entry = findItem(album.getKey());
			boolean force = isAnySupported();
			updateItemState(entry, force);
		}
		return entry;
	}
	
	/**
	 * Determine whether a store item is supported.
	 */
	public boolean isSupported(String key) {
		if (provider == null)
			return false;
		Album album = provider.getAlbum(key);
		if (album != null && album.getStatus() == 0)
			return BillingManager.consumePurchase(album);
		return false;
	}
	
	/**
	 * Determine whether any purchased item is supported.
	 */
	public boolean isAnySupported() {
		if (CarTunesApp.carPaid)
			return true;
		if (provider == null)
			return false;
		List<String> items = provider.getPurchasedIds();
		if (items == null || items.size() <= 0)
			return false;
		for (String key : items) {
			if (isSupported(key))
				return true;
		}
		return false;
	}

	public List<String> getActiveComboPackIds() {
		List<String> items = new ArrayList<String>();
		for (ProductEntry entry : comboPacks) {
			if (!entry.hasSubscription() || !entry.isSelected() ||
					entry.getAlbum() == null || !entry.getAlbum().isFeatured())
				continue;
			items.add(entry.getKey());
		}
		return items;
	}
	public List<ProductEntry> getThemesBySet(ThemePack set) {
		List<ProductEntry> entries = themes;
		if (set != null) {
			entries = new ArrayList<ProductEntry>();
			for (ProductEntry entry : themes) {
				if (set != ((Theme)entry.getProduct()).getThemePack())
					continue;
				entries.add(entry);
			}
		}
		return entries;
	}

	/**
	 * Return a list of store items depending on the product's type.
	 */
	public List<ProductEntry> getItemsByType(ProductType type) {
		if (type == ProductType.ComboPack)
			return comboPacks;
		if (type == ProductType.Plugin)
			return plugins;
		if (type == ProductType.ThemeSet)
			return themeSets;
		if (type == ProductType.Theme)
			return themes;
		return allItems;
	}
	
	public List<ProductEntry> getComboPacksFor(ProductEntry parent) {
		if (parent == null)
			return null;
		List<ProductEntry> items = new ArrayList<ProductEntry>();
		for (ProductEntry entry : comboPacks) {
			if (!parent.isAvailableIn((StorePack)entry.getProduct()))
				continue;
			items.add(entry);
		}
		return items;
	}
	
	public List<ProductEntry> getPluginsFor(StorePack pack) {
		if (pack == null)
			return null;
		List<ProductEntry> items = new ArrayList<ProductEntry>();
		for (ProductEntry entry : plugins) {
			if (!entry.isAvailableIn(pack))
				continue;
			items.add(entry);
		}
		return items;
	}
	
	public List<ProductEntry> getThemesFor(StorePack pack) {
		if (pack == null)
			return null;
		List<ProductEntry> items = new ArrayList<ProductEntry>();
		for (ProductEntry entry : themes) {
			if (!entry.isAvailableIn(pack))
				continue;
			items.add(entry);
		}
		return items;
	}

	public List<ProductEntry> getPlugins() {
		return plugins;
	}

	/**
	 * Get the subset of enabled plugins.
	 */
	public List<PluginItem> getEnabledPlugins() {
		List<PluginItem> enabled = new ArrayList<PluginItem>();
		for (ProductEntry e : plugins) {
			if (e.isSelected())
				enabled.add((PluginItem)e.getProduct());
		}
		return enabled;
	}
	
	/**
	 * Get the subset of selected plugins that are purchasable.
	 */
	public List<ProductEntry> getSelectablePlugins() {
		List<ProductEntry> owned = new ArrayList<ProductEntry>();
		for (ProductEntry e : plugins) {
			PluginItem plugin = (PluginItem)e.getProduct();
			if (e.isSelected() && plugin.isPurchasable())
				owned.add(e);
		}
		return owned;
	}
}
