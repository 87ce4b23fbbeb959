/*
 * Holds one theme card: an image plus a text label shown either plain or highlighted. bindItem
 * records the position and entry for the click listener, picks the label from the entry's state,
 * and loads the image through AlbumArtCache.
 */
package com.selnenix.cartunes.adapters;

import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selnenix.cartunes.albumart.AlbumArtCache;
import com.selnenix.cartunes.free.R;
import com.selnenix.cartunes.catalog.ProductEntry;
import com.selnenix.cartunes.catalog.BillingManager;

public class MarketThemeViewHolder extends RecyclerView.ViewHolder {
	TextView normalText;
	TextView highlightedText;
	ImageView itemImage;

	int position;
	ProductEntry item;
	View rootView;

	public MarketThemeViewHolder(View rootView, final AbstractItemAdapter.ItemClickListener listener) {
		super(rootView);
		this.rootView = rootView;

		itemImage = (ImageView) rootView.findViewById(R.id.itemImage);
		normalText = (TextView) rootView.findViewById(R.id.textNormal);
		highlightedText = (TextView) rootView.findViewById(R.id.textHighlighted);

		this.rootView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(listener != null)
					listener.onItemClick(position, item);
			}
		});
	}


	public void bindItem(int position, ProductEntry entry, com.nostra13.universalimageloader.core.DisplayImageOptions options, boolean isThemeSet, boolean isCurrent, BillingManager.ConnectionState state) {
		this.position = position;
		this.item = entry;

		// Checks run in order, so the current theme shows the current label even when it is also
		// bundled or owned, and bundled shows free before owned; the artist name appears, plain,
		// only when nothing above applies.
		if(!isThemeSet) {
			setLabel(null, false);
		} else if(isCurrent) {
			setTextResource(R.string.theme_current, true);
		} else if(entry.getProduct().isBundled()) {
			setTextResource(R.string.market_free, true);
		} else if(entry.isSelected()) {
			setTextResource(R.string.market_theme_owned, true);
		} else if(entry.getArtist() != null) {
			setLabel(entry.getArtist().getDisplayName(), false);
		} else {
			setLabel(null, false);
		}

		AlbumArtCache.display(itemImage, entry.getImageRes(), options);
	}


	public void setTextResource(int id, boolean highlighted) {
		Resources resources = normalText.getResources();
		setLabel(resources.getString(id), highlighted);
	}


	/**
	 * At most one text view is visible: highlighted text goes to highlightedText, plain text to
	 * normalText, and null or empty text hides both. For example ("Free", true) hides normalText
	 * and shows "Free" in highlightedText.
	 */
	public void setLabel(String text, boolean highlighted) {
		if(highlighted || text == null || text.isEmpty()) {
			normalText.setVisibility(View.GONE);
		} else {
			normalText.setVisibility(View.VISIBLE);
			normalText.setText(text);
		}

		if(!highlighted || text == null || text.isEmpty()) {
			highlightedText.setVisibility(View.GONE);
		} else {
			highlightedText.setVisibility(View.VISIBLE);
			highlightedText.setText(text);
		}
	}
}
