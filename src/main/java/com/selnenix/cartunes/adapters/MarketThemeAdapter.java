/*
 * Lists the themes of one catalog product, either the themes of a theme set or those contained in
 * a combo store pack, as horizontal cards. The product's category decides both which catalog query
 * loadItems runs and whether the cards show status labels.
 */
package com.selnenix.cartunes.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.free.R;
import com.selnenix.cartunes.catalog.ProductEntry;
import com.selnenix.cartunes.catalog.ThemeCatalog.Product;
import com.selnenix.cartunes.catalog.ThemeCatalog.ProductType;
import com.selnenix.cartunes.catalog.ThemeCatalog.StorePack;
import com.selnenix.cartunes.catalog.ThemeCatalog.ThemePack;

public class MarketThemeAdapter extends AbstractItemAdapter<RecyclerView.ViewHolder> {
	Product category;

	public MarketThemeAdapter(CarTunesApp app, ItemClickListener listener, Product category) {
		super(app, listener);
		this.category = category;
		loadItems();
	}

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    	return createThemeViewHolder(parent, viewType);
    }

	public MarketThemeViewHolder createThemeViewHolder(ViewGroup parent, int viewType) {
		View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.market_cardview_theme_horizontal, parent, false);
		return new MarketThemeViewHolder(rootView, listener);
	}

    @Override
	public void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
		bindThemeViewHolder((MarketThemeViewHolder) vh, position);
	}


    public void bindThemeViewHolder(MarketThemeViewHolder view, int position) {
		ProductEntry entry = items.get(position);
		String key = entry.getKey();

		// Only theme-set lists show labels; for a combo pack the holder hides them. The
		// isCustomTheme result for the entry's key fills the holder's isCurrent argument.
		boolean displayCurrent = (category.getCategory() == ProductType.ThemeSet);
		view.bindItem(position, entry, imageOptions, displayCurrent, themeManager.isCustomTheme(key), prefs.getState());
    }

	@Override
	public void loadItems() {
		// The casts rely on the category: a ThemeSet product is a ThemePack and a ComboPack
		// product a StorePack. Any other category leaves items as they were, though the change is
		// still announced.
		if(category.getCategory() == ProductType.ThemeSet)
			items = prefs.getCatalog().getThemesBySet((ThemePack) category);
		else if(category.getCategory() == ProductType.ComboPack)
			items = prefs.getCatalog().getThemesFor((StorePack) category);

		notifyDataSetChanged();
	}
}
