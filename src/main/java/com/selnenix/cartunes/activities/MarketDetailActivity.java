package com.selnenix.cartunes.activities;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.catalog.ProductEntry;
import com.selnenix.cartunes.colorfilter.ThemeManager;
import com.selnenix.cartunes.fragments.MarketDetailFragment;
import com.selnenix.cartunes.free.R;

/**
 * Detail page for one ProductEntry, which is passed as the "item" extra.
 */
public class MarketDetailActivity extends AppCompatActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeManager.getInstance().applyThemeTo(this);
		setContentView(R.layout.market_detail_activity);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		CarTunesApp.applySystemBarSettings(this);

		ProductEntry marketItem = getMarketItem();
		String name = marketItem.getDisplayName();
		// A null or empty display name falls back to the generic market-details title.
		if (name != null && !name.isEmpty()) {
			setTitle(name);
		}
		else {
			setTitle(R.string.activity_market_details);
		}

		getSupportFragmentManager().beginTransaction()
			.add(R.id.content, MarketDetailFragment.newInstance(marketItem)).commit();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		CarTunesApp.applySystemBarSettings(this);
	}

	ProductEntry getMarketItem() {
		return (ProductEntry) getIntent().getSerializableExtra("item");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		CarTunesApp.logFormatted(CarTunesApp.LogLevel.VERBOSE,
			"MarketDetailActivity.onActivityResult, requestCode=%d, resultCode=%d",
			requestCode, resultCode);

		// Purchase flow results are offered to the player engine first; only unhandled ones reach
		// super.
		if (!((CarTunesApp)getApplicationContext()).getPlayerEngine().handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
