/*
 * Lists store catalog entries of one product type as cards, leaving out entries that should not be
 * offered. The list is built in the constructor through loadItems and rebuilt whenever loadItems
 * is called again; binding passes each entry and its position to MarketItemViewHolder.
 */
package com.selnenix.cartunes.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.free.R;
import com.selnenix.cartunes.catalog.ProductEntry;
import com.selnenix.cartunes.catalog.ThemeCatalog.ProductType;
import com.selnenix.cartunes.catalog.ThemeCatalog.StorePack;

import java.util.ArrayList;
import java.util.List;

public class MarketItemAdapter extends AbstractItemAdapter<RecyclerView.ViewHolder> {
	ProductType category;

	public MarketItemAdapter(CarTunesApp app, ItemClickListener listener, ProductType category) {
		super(app, listener);
		this.category = category;
		loadItems();
	}

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    	return createMarketItemViewHolder(parent, viewType);
    }

	public MarketItemViewHolder createMarketItemViewHolder(ViewGroup parent, int viewType) {
		View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.market_cardview_item, parent, false);
		return new MarketItemViewHolder(rootView, listener);
	}

    @Override
	public void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
		bindMarketItem((MarketItemViewHolder) vh, position);
	}

    public void bindMarketItem(MarketItemViewHolder view, int position) {
		ProductEntry entry = items.get(position);
		view.bindItem(context.getResources(), position, entry, imageOptions);
    }


	@Override
	public void loadItems() {
		// First match wins: a bundled plugin is dropped, The_Basics is dropped when prefs reports
		// entitlement to Classic, and anything else is listed if selected or not hidden. For
		// example a hidden, unselected entry is skipped, while the same entry once selected is
		// listed.
		List<ProductEntry> catalogEntries = prefs.getCatalog().getItemsByType(category);
		// A new list replaces the old one, so entries filtered out now disappear on reload.
		items = new ArrayList<ProductEntry>();

		for(ProductEntry entry : catalogEntries) {
			if(entry.isPluginProduct() && entry.getProduct().isBundled()) {
				continue;
			} else if(entry.getProduct() == StorePack.The_Basics && prefs.isEntitled(StorePack.Classic)) {
				continue;
			} else if(entry.isSelected() || !entry.getProduct().isHidden()) {
				// hidden products are only listed once owned
				items.add(entry);
			}
		}

		notifyDataSetChanged();
	}
}
