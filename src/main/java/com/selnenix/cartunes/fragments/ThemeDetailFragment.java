/*
 * Shows the store detail page for one theme as a swipeable pager of screenshots covering all
 * themes in the same theme pack. The view opens on the theme that was tapped. Each swipe replaces
 * the inherited item with the page's entry and reruns updateUi, which picks exactly one of three
 * states: an apply button, two buy buttons (single theme or whole pack), or a status text based on
 * ownership and billing connection state. Tapping a screenshot toggles fullscreen, and a system UI
 * listener hides or shows the toolbars and the pager padding to match. The menu's info action is
 * visible only when the current item has a custom name.
 */
package com.selnenix.cartunes.fragments;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.activities.GenericActivity;
import com.selnenix.cartunes.catalog.BillingManager;
import com.selnenix.cartunes.catalog.ProductEntry;
import com.selnenix.cartunes.catalog.ThemeCatalog;
import com.selnenix.cartunes.colorfilter.ThemeManager;
import com.selnenix.cartunes.free.R;

import java.util.List;

public class ThemeDetailFragment extends MarketDetailFragment {

	ViewPager viewPager;
	TextView statusText;

	Button applyButton;
	Button singleButton;
	Button setButton;

	ThemeScreenshotAdapter adapter;
	ThemeCatalog.ThemePack theme;

	View container;
	View bottomToolbar;
	Toolbar toolbar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// The inherited item must already hold a ThemeCatalog.Theme product when onCreate runs;
		// the pack found here fixes which themes the pager lists.
		theme = ((ThemeCatalog.Theme) item.getProduct()).getThemePack();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.market_theme_detail, container, false);

		viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
		statusText = (TextView) rootView.findViewById(R.id.statusText);

		applyButton = (Button) rootView.findViewById(R.id.button_apply);
		singleButton = (Button) rootView.findViewById(R.id.button_single);
		setButton = (Button) rootView.findViewById(R.id.button_set);

		this.container = rootView.findViewById(R.id.container);
		bottomToolbar = rootView.findViewById(R.id.bottom_toolbar);

		toolbar = (Toolbar) rootView.findViewById(R.id.my_toolbar);

		GenericActivity.setupActionBar((AppCompatActivity) getActivity(), toolbar, true);

		// Configure pager to show portion of next/prev images
		int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());

		// Add the slide fragments here
		List<ProductEntry> items = billingClient.getCatalog().getThemesBySet(theme);
		adapter = new ThemeScreenshotAdapter(getContext(), items, screenshotClickListener);
		viewPager.setAdapter(adapter);
		viewPager.setPageMargin(pageMargin);
		viewPager.setOnPageChangeListener(pageChangeListener);

		// Default to the clicked item
		for (int i = 0; i < items.size(); i++) {
			// If several entries share the key, the last one wins; if none match, the pager stays
			// on the first page.
			if (item.getKey().equals(items.get(i).getKey())) {
				viewPager.setCurrentItem(i);
			}
		}

		this.container.setBackgroundColor(theme.getColor());
		applyButton.setOnClickListener(buyClickListener);
		singleButton.setOnClickListener(buyClickListener);
		setButton.setOnClickListener(ownedClickListener);

		return rootView;
	}

	View.OnClickListener screenshotClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			toggleFullscreen();
		}
	};

	ViewPager.SimpleOnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
		public void onPageSelected(int position) {
			// The shared item field now follows the visible page, so updateUi and the menu's info
			// visibility both describe this screenshot.
			item = adapter.getItems().get(position);
			updateUi();
			getActivity().supportInvalidateOptionsMenu();
		}
	};


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		final float scale = getResources().getDisplayMetrics().density;
		// 60dp in pixels, for example 120px on each side at density 2.0, applied only while the
		// toolbars are shown.
		final int padding = (int) (60 * scale);
		final AppCompatActivity activity = (AppCompatActivity) getActivity();
		View.OnSystemUiVisibilityChangeListener listener = new View.OnSystemUiVisibilityChangeListener() {
			@Override
			public void onSystemUiVisibilityChange(int visibility) {
				int position = viewPager.getCurrentItem();
				if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
					activity.getSupportActionBar().show();
					bottomToolbar.setVisibility(View.VISIBLE);
					viewPager.setPadding(padding, 0, padding, 0);
				} else {
					activity.getSupportActionBar().hide();
					bottomToolbar.setVisibility(View.GONE);
					viewPager.setPadding(0, 0, 0, 0);
				}
				// Jumping to a neighbour and back without animation makes the pager redo its page
				// layout after the padding change. On page 0 the neighbour is page 1, because
				// there is no page -1.
				if (adapter != null && adapter.getCount() > 0) {
					if (position > 0) {
						viewPager.setCurrentItem(position - 1, false);
						viewPager.setCurrentItem(position, false);
					} else {
						viewPager.setCurrentItem(1, false);
						viewPager.setCurrentItem(position, false);
					}
				}
			}
		};
		activity.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(listener);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.market_details_activity_menu, menu);
		ThemeManager.getInstance().tintMenuIcons(menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getItemId() == R.id.action_info) {
				item.setVisible(this.item.getCustomName() != null);
			}
		}
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		if (item.getItemId() == R.id.action_info) {
			CarTunesApp.showLinkAlert(getActivity(), R.string.title, this.item.getCustomName());
			handled = true;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	void updateUi() {
		ThemeCatalog.Theme selected = (ThemeCatalog.Theme) item.getProduct();
		toolbar.setTitle(adapter.getPageTitle(viewPager.getCurrentItem()));
		// owned means this theme is the one currently applied.
		boolean owned = ThemeManager.getInstance().isCustomTheme(item.getKey());

		// Branch example: a theme that is not applied and is bundled shows Apply; one that is not
		// applied, not bundled, not selected and has an artist shows the two buy buttons.
		if (!owned && (selected.isBundled() || item.isSelected())) {
			// Not the current theme, but available to apply
			showApplyButton();
		} else if (!owned && !selected.isBundled() && !item.isSelected() && item.getArtist() != null) {
			// This is a paid theme that's purchasable
			ProductEntry packItem = billingClient.getCatalog().findItem(theme.getKey());
			// The pack button takes its label from the catalog entry for the whole pack, found by
			// the pack's key.
			showBuyButtons(getString(R.string.market_buy_single_button, item.getArtist().getDisplayName()),
					getString(R.string.market_buy_pack_button, packItem.getArtist().getDisplayName()));
		} else if (owned) {
			// This is our current theme
			showStatus(R.string.theme_current);
		} else if (billingClient.getState() == BillingManager.ConnectionState.Connecting) {
			showStatus(R.string.connecting);
		} else if (billingClient.getState() == BillingManager.ConnectionState.Error) {
			showStatus(R.string.store_offline);
		} else {
			showStatus(R.string.market_item_not_found);
		}
	}

	/**
	 * showApplyButton, showBuyButtons and showStatus each set all four views, so exactly one state
	 * is visible after any updateUi.
	 */
	private void showApplyButton() {
		applyButton.setVisibility(View.VISIBLE);
		singleButton.setVisibility(View.GONE);
		setButton.setVisibility(View.GONE);
		statusText.setVisibility(View.GONE);
	}

	private void showBuyButtons(String singleText, String packText) {
		applyButton.setVisibility(View.GONE);
		singleButton.setVisibility(View.VISIBLE);
		setButton.setVisibility(View.VISIBLE);
		statusText.setVisibility(View.GONE);

		singleButton.setText(singleText);
		setButton.setText(packText);
	}

	private void showStatus(int textResId) {
		applyButton.setVisibility(View.GONE);
		singleButton.setVisibility(View.GONE);
		setButton.setVisibility(View.GONE);
		statusText.setVisibility(View.VISIBLE);
		statusText.setText(textResId);
	}
}
