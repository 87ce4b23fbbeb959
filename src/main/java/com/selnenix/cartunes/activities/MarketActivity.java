package com.selnenix.cartunes.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.albumart.AlbumArtCache;
import com.selnenix.cartunes.catalog.BillingManager;
import com.selnenix.cartunes.fragments.MarketFragment;

/**
 * Market screen that shows MarketFragment inside GenericActivity.
 */
public class MarketActivity extends GenericActivity {

	@Override
	Fragment createContentFragment() {
		return new MarketFragment();
	}

	BillingManager inventory;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE,
				"MarketActivity.onCreate()");
		CarTunesApp app = (CarTunesApp)getApplicationContext();
		inventory = app.getPlayerEngine();
		AlbumArtCache.refresh(app);
		// Setting this flag lets MainActivity consider the rate prompt again.
		CarTunesApp.ratePromptAllowed = true;
	}

	@Override
	protected void onStop() {
		super.onStop();
		CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE,
				"MarketActivity.onStop()");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		CarTunesApp.logFormatted(CarTunesApp.LogLevel.VERBOSE,
			"MarketActivity.onActivityResult, requestCode=%d, resultCode=%d",
			requestCode, resultCode);

		// Billing results go to inventory first; only the ones it does not handle reach super.
		if (!inventory.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
