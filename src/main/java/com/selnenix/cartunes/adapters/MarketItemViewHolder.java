/*
 * Holds the views of one market card and fills them from a ProductEntry. bindItem stores the
 * position and entry in fields, and the click listener set up in the constructor reads those
 * fields when tapped, so a click reports the item last bound to this recycled view. The subtitle
 * is chosen from a chain of ownership and pricing states.
 */
package com.selnenix.cartunes.adapters;

import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selnenix.cartunes.free.R;
import com.selnenix.cartunes.catalog.ProductEntry;

public class MarketItemViewHolder extends RecyclerView.ViewHolder {
	TextView titleText;
	TextView subtitleText;
	TextView detailText;
	ImageView background;
	ImageView leftIcon;
	ImageView rightIcon;

	int position;
	ProductEntry item;
	View rootView;

	public MarketItemViewHolder(View rootView, final AbstractItemAdapter.ItemClickListener listener) {
		super(rootView);
		this.rootView = rootView;

		titleText = (TextView) rootView.findViewById(R.id.textLine1);
		subtitleText = (TextView) rootView.findViewById(R.id.textLine2);
		detailText = (TextView) rootView.findViewById(R.id.textLine3);

		background = (ImageView) rootView.findViewById(R.id.background);
		leftIcon = (ImageView) rootView.findViewById(R.id.leftIcon);
		rightIcon = (ImageView) rootView.findViewById(R.id.rightIcon);

		this.rootView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With a null listener the card ignores taps.
				if(listener != null)
					listener.onItemClick(position, item);
			}
		});

	}


	public void bindItem(Resources resources, int position, ProductEntry entry, com.nostra13.universalimageloader.core.DisplayImageOptions options) {
		this.position = position;
		item = entry;

		titleText.setText(item.getDisplayName());

		// Reset to visible on each bind because a recycled holder may still have it hidden from
		// its previous item.
		subtitleText.setVisibility(View.VISIBLE);
		// The first matching case wins, and ownership cases come first, so a selected bundled
		// theme reads as owned rather than free. An unselected bundled theme shows free, other
		// bundled products show included with app, promoted ones the short free-with-purchase
		// text, and an entry with an artist its description; otherwise the subtitle is hidden.
		if(entry.isSelected() && entry.isThemeProduct())
			subtitleText.setText(R.string.market_theme_owned);
		else if(entry.isSelected() && entry.isPluginProduct())
			subtitleText.setText(R.string.market_plugin_owned);
		else if(entry.isSelected() && entry.hasSubscription())
			subtitleText.setText(R.string.market_subscribed);
		else if(entry.isSelected())
			subtitleText.setText(R.string.market_item_owned);
		else if(entry.getProduct().isBundled() && entry.isThemeProduct())
			subtitleText.setText(R.string.market_free);
		else if(entry.getProduct().isBundled())
			subtitleText.setText(R.string.market_included_with_app);
		else if(entry.getProduct().isPromoted())
			subtitleText.setText(R.string.market_free_with_purchase_short);
		else if(entry.getArtist() != null)
			subtitleText.setText(entry.getDescription(resources));
		else
			subtitleText.setVisibility(View.GONE);

		detailText.setText(entry.getCustomName());

		background.setImageResource(entry.getImageRes());
		leftIcon.setImageResource(entry.getSecondaryRes());
		// Both side icons show the same secondary image.
		rightIcon.setImageResource(entry.getSecondaryRes());

	}



}
