/*
 * Shows the store screen: a loading banner, a promo banner and a column of product rows, kept in
 * step with the billing manager held by the application. When the view is built, the fragment
 * takes that manager, registers connectionListener on it, and either asks for a catalog refresh or
 * sets the promo at once. The billing callbacks then update both banners and make each row in
 * marketRows refresh itself, so any row that should follow catalog changes must be added to that
 * list. The listener stays registered until onDestroy.
 */
package com.selnenix.cartunes.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.CarTunesApp.LogLevel;
import com.selnenix.cartunes.catalog.Album;
import com.selnenix.cartunes.catalog.BillingManager;
import com.selnenix.cartunes.catalog.BillingManager.BillingListener;
import com.selnenix.cartunes.catalog.BillingManager.ConnectionState;
import com.selnenix.cartunes.catalog.BillingResult;
import com.selnenix.cartunes.catalog.ThemeCatalog.ThemePack;
import com.selnenix.cartunes.free.R;
import com.selnenix.cartunes.view.MarketRow;

import java.util.ArrayList;
import java.util.List;

import static com.selnenix.cartunes.CarTunesApp.log;
import static com.selnenix.cartunes.CarTunesApp.logFormatted;
import static com.selnenix.cartunes.CarTunesApp.showAlert;

/**
 * Market UI
 * 
 */
public class MarketFragment extends Fragment {

	CarTunesApp app;
	/**
	 * Rows refreshed on each catalog refresh; filled in onViewCreated with the packs row, the
	 * plugins row unless castPlayer is set, and one row per visible theme pack.
	 */
	List<MarketRow> marketRows = new ArrayList<MarketRow>();
	BillingManager store;
	View loadingContainer;
	View promoContainer;
	TextView messageText;

	BillingListener connectionListener = new BillingListener() {
		@Override
		public void onSetupFinished(BillingResult result) {
			log(LogLevel.VERBOSE, "MarketFragment.onConnectionStatusChange()");

			// On a failed setup the message reads the error string and the billing manager shows
			// its connect error for this activity; whether the banner stays visible is then left
			// to refreshLoadingMessage.
			if (result.isError()) {
				messageText.setText(R.string.error);
				store.showConnectError(getActivity());
			}

			refreshLoadingMessage();
		}

		@Override
		public void onCatalogRefreshed() {
			log(LogLevel.VERBOSE, "MarketFragment.onInventoryRefresh()");
			for (MarketRow row : marketRows) {
				row.refresh();
			}

			refreshPromoVisibility();
			refreshLoadingMessage();
		}

		@Override
		public void onFailure(String s, int i) {
			refreshLoadingMessage();

			showAlert(MarketFragment.this.getActivity(), R.string.title, R.string.store_connect_error);
		}

		@Override
		public void onPurchaseFinished(BillingResult result, Album album) {
		}
	};

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		log(LogLevel.VERBOSE, "MarketFragment.onCreate()");

		app = (CarTunesApp) getContext().getApplicationContext();

		setHasOptionsMenu(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.market_fragment, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		log(LogLevel.VERBOSE, "MarketFragment.onViewCreated()");

		loadingContainer = view.findViewById(R.id.message_container);
		messageText = (TextView) view.findViewById(R.id.message_content);
		promoContainer = view.findViewById(R.id.promo_message_container);

		store = app.getPlayerEngine();
		// Registering before refresh() is requested lets the refresh's onCatalogRefreshed callback
		// update the rows and promo.
		store.addListener(connectionListener);

		// A catalog that reports stale for 20 is refreshed and the promo waits for
		// onCatalogRefreshed; otherwise the promo is set now from the current catalog.
		if (store.getCatalog().isStale(20)) {
			store.refresh();
		} else {
			refreshPromoVisibility();
		}

		// Rows of an earlier view of this fragment are dropped.
		marketRows.clear();
		MarketRow packsRow = (MarketRow) view.findViewById(R.id.packsRow);
		packsRow.showPacks();
		marketRows.add(packsRow);

		MarketRow pluginsRow = (MarketRow) view.findViewById(R.id.pluginsRow);
		// With castPlayer set, the plugins row is hidden and left out of marketRows, so catalog
		// refreshes skip it.
		if (CarTunesApp.castPlayer) {
			pluginsRow.setVisibility(View.GONE);
		} else {
			pluginsRow.showPlugins();
			marketRows.add(pluginsRow);
		}

		ViewGroup container = (ViewGroup) view.findViewById(R.id.marketRowContainer);

		// Each theme pack not marked hidden gets a new row appended to the container, in the
		// enum's declaration order.
		for (ThemePack pack : ThemePack.values()) {
			if (!pack.isHidden()) {
				MarketRow row = new MarketRow(getContext());
				container.addView(row);
				row.showGroup(pack);
				marketRows.add(row);
			}
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		log(LogLevel.VERBOSE, "MarketFragment.onDestroy()");

		store.removeListener(connectionListener);
	}

	@Override
	public void onStart() {
		super.onStart();
		log(LogLevel.VERBOSE, "MarketFragment.onStart()");

		refreshLoadingMessage();
	}

	void refreshLoadingMessage() {
		logFormatted(LogLevel.VERBOSE, "MarketFragment.refreshLoadingMessage(status=%s)", store.getState().toString());

		// The banner shows the loading text while connecting or while a refresh runs; any other
		// state with no refresh in progress, including after an error, hides it.
		if ((store.getState() == ConnectionState.Connecting) || (store.isRefreshing())) {
			messageText.setText(R.string.loading);
			loadingContainer.setVisibility(View.VISIBLE);
		} else {
			loadingContainer.setVisibility(View.GONE);
		}

	}

	void refreshPromoVisibility() {
		// The promo stays visible until the catalog reports a supported purchase.
		if (store.getCatalog().isAnySupported()) {
			promoContainer.setVisibility(View.GONE);
		} else {
			promoContainer.setVisibility(View.VISIBLE);
		}
	}
}
