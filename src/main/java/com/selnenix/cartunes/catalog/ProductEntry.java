/*
 * Wraps one catalog product (theme, plugin or store pack) as an entry that can also carry store
 * data looked up by the product's key. Until loadFrom fills in the Artist and Album from an
 * Inventory, the display name comes from the catalog and the description has an empty price. The
 * selection flag and custom name are plain mutable fields that callers set.
 */
package com.selnenix.cartunes.catalog;

import android.content.res.Resources;

import com.selnenix.cartunes.catalog.ThemeCatalog.PluginItem;
import com.selnenix.cartunes.catalog.ThemeCatalog.Product;
import com.selnenix.cartunes.catalog.ThemeCatalog.StorePack;
import com.selnenix.cartunes.catalog.ThemeCatalog.SubscriptionPeriod;
import com.selnenix.cartunes.catalog.ThemeCatalog.Theme;
import com.selnenix.cartunes.free.R;

import java.io.Serializable;

public class ProductEntry implements Serializable {

	ThemeCatalog.Product product;
	String key;
	Artist artist;
	Album album;
	boolean selected;
	/**
	 * Extra drawable id set by the plugin and pack constructors: the plugin's icon or the pack's
	 * star. It stays 0 for themes and for products built through the generic constructor.
	 */
	int secondaryRes;
	String customName;

	public ProductEntry(Theme theme) {
		// The cast selects the Product constructor, which sets key and product and leaves
		// secondaryRes at 0.
		this((ThemeCatalog.Product)theme);
	}
	
	public ProductEntry(PluginItem plugin) {
		this((ThemeCatalog.Product)plugin);
		this.secondaryRes = plugin.getIconRes();
	}

	public ProductEntry(ThemeCatalog.StorePack pack) {
		this((ThemeCatalog.Product)pack);
		this.secondaryRes = pack.getStarRes();
	}

	public ProductEntry(ThemeCatalog.Product product) {
		this.key = product.getKey();
		this.product = product;
	}
	
	public String getKey() {
		return key;
	}
	
	public String getDisplayName() {
		// Once an artist is loaded, its title is shown with any late parenthesised tail cut off by
		// stripSuffix. Before loadFrom, the catalog's underscore-free name is used.
		return artist != null ? stripSuffix(artist.getTitle()) : product.getDisplayName();
	}
	
	public String getDescription(Resources res) {
		// With no loaded artist the price is empty, so the formatted wording is built around an
		// empty price slot.
		String result = artist == null ? "" : artist.getPrice();
		SubscriptionPeriod subsPeriod = null;
		if (isPackProduct()) {
			subsPeriod = ((StorePack)product).getSubscription();
		}
		// Non-pack products and packs without a period both get the lifetime wording. For example,
		// Bronze has a Yearly period, so it gets market_subscription_yearly.
		if (subsPeriod == null) {
			result = res.getString(R.string.market_for_life, result);
		} else if (subsPeriod == SubscriptionPeriod.Monthly) {
			result = res.getString(R.string.market_subscription_monthly, result);
		} else if (subsPeriod == SubscriptionPeriod.Quarterly) {
			result = res.getString(R.string.market_subscription_quarterly, result);
		} else if (subsPeriod == SubscriptionPeriod.Yearly) {
			result = res.getString(R.string.market_subscription_yearly, result);
		}
		return result;
	}
	
	public Product getProduct() {
		return product;
	}

	public boolean isSelected() {
		return selected;
	}

	public boolean isThemeProduct() {
		return product instanceof Theme;
	}
	
	public boolean isPackProduct() {
		return product instanceof StorePack;
	}
	
	public boolean hasSubscription() {
		return isPackProduct() ? ((StorePack)product).getSubscription() != null : false;
	}
	
	public boolean isPluginProduct() {
		return product instanceof ThemeCatalog.PluginItem;
	}
	
	/**
	 * Only plugins and themes can belong to a pack; packs, theme packs and other products give
	 * false.
	 */
	public boolean isAvailableIn(StorePack pack) {
		boolean result = false;
		if (isPluginProduct()) {
			result = ((PluginItem)product).isIncludedIn(pack);
		} else if (isThemeProduct()) {
			result = ((Theme)product).isIncludedIn(pack);
		}
		return result;
	}
	
	public Artist getArtist() {
		return artist;
	}

	public Album getAlbum() {
		return album;
	}

	public int getImageRes() {
		return product.getImageRes();
	}

	public int getSecondaryRes() {
		return secondaryRes;
	}

	public String getCustomName() {
		return customName;
	}

	public void setCustomName(String customName) {
		this.customName = customName;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public void loadFrom(Inventory storeInventory) {
		// Both lookups use the key fixed at construction, and getDisplayName and getDescription
		// only show store data after this runs.
		artist = storeInventory.getArtist(key);
		album = storeInventory.getAlbum(key);
	}
	
	// Cuts the title at its last '(' when that lies past the fifth character.
	private static String stripSuffix(String title) {
		if (title != null && !title.isEmpty()) {
			int parenIndex = title.lastIndexOf('(');
			// Example: "Dark Blue (Set)" has '(' at index 10, so it becomes "Dark Blue " with the
			// trailing space kept. In "Abc (x)" the '(' is at index 4, so the title is returned
			// whole.
			if (parenIndex > 4) {
				title = title.substring(0, parenIndex);
			}
		}
		return title;
	}
}
