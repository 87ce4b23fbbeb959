/*
 * Shows one plugin from the store with its image, description and either a status line or a single
 * action button. onCreateView binds the views, hooks the action button to the inherited
 * buyClickListener and hides the pricing table and pack label; updateUi then fills the texts from
 * the inherited item and its plugin product and picks the button or status. The show helpers keep
 * one of the status text and the button visible and hide the other.
 */
package com.selnenix.cartunes.fragments;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.selnenix.cartunes.activities.GenericActivity;
import com.selnenix.cartunes.catalog.Artist;
import com.selnenix.cartunes.catalog.BillingManager.ConnectionState;
import com.selnenix.cartunes.catalog.ThemeCatalog.PluginItem;
import com.selnenix.cartunes.free.R;

/**
 * Details UI for a plugin
 * 
 */
public class MarketPluginDetailFragment extends MarketDetailFragment {
    TextView titleText;
    TextView descriptionText;
    ViewGroup pricingTable;
    View comboPackListLabel;
    TextView statusText;
    Button actionButton;
    ImageView itemImage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.market_plugin_detail, container, false);

        Toolbar toolbar = (Toolbar) view.findViewById(R.id.my_toolbar);
        GenericActivity.setupActionBar((AppCompatActivity) getActivity(), toolbar, false);

        titleText = (TextView) view.findViewById(R.id.main_title);
        itemImage = (ImageView) view.findViewById(R.id.itemImage);
        descriptionText = (TextView) view.findViewById(R.id.descriptionText);
        statusText = (TextView) view.findViewById(R.id.statusText);
        actionButton = (Button) view.findViewById(R.id.button);
        comboPackListLabel = view.findViewById(R.id.comboPackListLabel);
        pricingTable = (ViewGroup) view.findViewById(R.id.pricingTable);

        actionButton.setOnClickListener(buyClickListener);

        PluginItem plugin = (PluginItem) item.getProduct();
        pricingTable.setVisibility(View.GONE);
        comboPackListLabel.setVisibility(View.GONE);

        return view;
    }

    @Override
    void updateUi() {
        PluginItem plugin = (PluginItem) item.getProduct();
        Artist artist = item.getArtist();

        titleText.setText(item.getDisplayName());
        // The image comes from the plugin's own drawable resource, not from the store listing.
        itemImage.setImageResource(plugin.getDrawableRes());

        // Fill out description
        if ((artist != null) && (artist.getDescription().isEmpty() == false)) {
            // The artist's text is used only when non-empty; otherwise a promoted plugin gets the
            // long free-with-purchase text and any other plugin the not-found text.
            descriptionText.setText(artist.getDescription());
        } else if (plugin.isPromoted()) {
            descriptionText.setText(R.string.market_free_with_purchase_long);
        } else {
            descriptionText.setText(R.string.market_item_not_found);
        }

        // Owned when bundled or already selected
        boolean owned = plugin.isBundled() || item.isSelected();

        // These stay hidden here as well as in onCreateView, so repeated updates leave them
        // hidden.
        pricingTable.setVisibility(View.GONE);
        comboPackListLabel.setVisibility(View.GONE);

        // Fill out status text or button based on ownership
        if ((owned == true) && (plugin.isPurchasable() == true)) {
            // First match wins: an owned, purchasable plugin opens settings; owned and not
            // purchasable shows owned; unowned and promoted shows free with purchase; unowned with
            // an artist offers a buy button at the artist's price. E.g. a bundled, purchasable
            // plugin gets the settings button even if never selected. The store state is checked
            // only for an unowned, unpromoted plugin with no artist.
            showButtonMessage(R.string.plugin_settings_button);
        } else if ((owned == true) && (plugin.isPurchasable() == false)) {
            showStatus(R.string.market_plugin_owned);
        } else if ((owned == false) && (plugin.isPromoted() == true)) {
            showStatus(R.string.market_free_with_purchase_short);
        } else if ((owned == false) && (artist != null)) {
            showButton(getString(R.string.market_buy_button, artist.getPrice()));
        } else if (billingClient.getState() == ConnectionState.Connecting) {
            showStatus(R.string.connecting);
        } else if (billingClient.getState() == ConnectionState.Error) {
            showStatus(R.string.store_offline);
        } else {
            showStatus(R.string.market_item_not_found);
        }

    }

    private void showStatus(int status) {
        statusText.setVisibility(View.VISIBLE);
        actionButton.setVisibility(View.GONE);
        statusText.setText(status);
    }

    private void showButtonMessage(int message) {
        showButton(getString(message));
    }

    private void showButton(String text) {
        statusText.setVisibility(View.GONE);
        actionButton.setVisibility(View.VISIBLE);
        actionButton.setText(text);
    }
}
