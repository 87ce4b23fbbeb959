/*
 * Base for store detail screens that show one ProductEntry and run its purchase through the app's
 * BillingManager. newInstance picks the subclass by product kind and passes the entry as a
 * serialized argument; onResume and the catalog callbacks replace it with the catalog's current
 * copy before calling the subclass's updateUi. The buy and owned click listeners set one of
 * inAppSku or subscriptionSku and call startPurchase. If connected, startPurchase launches the
 * matching flow; if not, it sets retryPurchase and connects, and onSetupFinished starts the
 * purchase once setup succeeds.
 */
package com.selnenix.cartunes.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.CarTunesApp.LogLevel;
import com.selnenix.cartunes.catalog.Album;
import com.selnenix.cartunes.catalog.BillingManager;
import com.selnenix.cartunes.catalog.BillingManager.BillingListener;
import com.selnenix.cartunes.catalog.BillingManager.ConnectionState;
import com.selnenix.cartunes.catalog.BillingResult;
import com.selnenix.cartunes.catalog.ProductEntry;
import com.selnenix.cartunes.catalog.ThemeCatalog.PluginItem;
import com.selnenix.cartunes.catalog.ThemeCatalog.Theme;
import com.selnenix.cartunes.colorfilter.ThemeManager;
import com.selnenix.cartunes.free.R;
import com.selnenix.cartunes.plugins.PluginManager;

import java.util.List;

public abstract class MarketDetailFragment extends Fragment {
	
	protected CarTunesApp app;
	protected BillingManager billingClient;
	ProductEntry item;
	/**
	 * Set when a purchase was asked for while disconnected; cleared when a flow is actually
	 * launched.
	 */
	boolean retryPurchase = false;
	
	/**
	 * Each click handler leaves exactly one of these two non-null; startPurchase checks inAppSku
	 * first.
	 */
	String subscriptionSku;
	String inAppSku;
	
	/**
	 * Records whether enterFullscreen is in effect, so toggleFullscreen knows which way to switch.
	 */
	boolean fullscreenPreview = false;
	
	/**
	 * Kinds are checked in the order theme, pack, plugin; an entry matching none of them throws
	 * RuntimeException, so this never returns null.
	 */
	public static MarketDetailFragment newInstance(ProductEntry item) {
		MarketDetailFragment fragment = null;
		if (item.isThemeProduct()) {
			fragment = new ThemeDetailFragment();
		} else if (item.isPackProduct()) {
			fragment = new MarketPackDetailFragment();
		} else if (item.isPluginProduct()) {
			fragment = new MarketPluginDetailFragment();
		} else {
			throw new RuntimeException("Unknown store item type");
		}
		
		Bundle args = new Bundle();
		args.putSerializable("item", item);
		fragment.setArguments(args);
		fragment.setRetainInstance(false);
		return fragment;
	}
	
	// reads the store item from the arguments
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The billing client is taken from the application object.
		app = (CarTunesApp) getContext().getApplicationContext();
		billingClient = app.getPlayerEngine();
		item = (ProductEntry) getArguments().getSerializable("item");
		
		CarTunesApp.log(LogLevel.VERBOSE, getClass().getSimpleName() + ".onCreate()");
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Added here and removed in onStop(), so billing callbacks arrive only in between. Keep the two
		// calls paired so the listener is never registered twice.
		billingClient.addListener(billingListener);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		CarTunesApp.log(LogLevel.VERBOSE, getClass().getSimpleName() + ".onStop()");
		billingClient.removeListener(billingListener);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The catalog copy of the item is fetched before updateUi, so the screen reflects the
		// latest ownership state.
		refreshInventory();
		updateUi();
		
		// A stale catalog starts a refresh, and its result comes back through onCatalogRefreshed,
		// which updates the item and UI again.
		if (billingClient.getCatalog().isStale(15)) {
			billingClient.refresh();
		}
	}
	
	private void startPurchase() {
		// A purchase is launched only while connected; otherwise the request is remembered and
		// replayed from onSetupFinished.
		if (billingClient.getState() == ConnectionState.Connected) {
			retryPurchase = false;
			if (inAppSku != null) {
				billingClient.launchPurchaseFlow(getActivity(), inAppSku);
			} else if (subscriptionSku != null) {
				billingClient.launchSubscriptionFlow(getActivity(), subscriptionSku);
			}
		} else {
			// retry after connecting
			retryPurchase = true;
			billingClient.connect(false);
		}
	}
	
	private void refreshInventory() {
		// Replaces item with the catalog's entry for the same key, so ownership changes after a
		// purchase or refresh become visible.
		item = billingClient.getCatalog().findItem(item.getKey());
	}
	
	BillingListener billingListener = new BillingListener() {
		
		@Override
		public void onSetupFinished(BillingResult result) {
			CarTunesApp.log(LogLevel.INFO, "AbstractMarketDetailFragment.onConnectionStatusChange()");
			// On failed setup the UI is refreshed and a connect error shown; retryPurchase stays
			// set, so a later successful setup still starts the purchase.
			if (!result.isSuccess()) {
				updateUi();
				billingClient.showConnectError(getActivity());
			} else {
				if (retryPurchase) {
					startPurchase();
				}
			}
		}
		
		@Override
		public void onFailure(String title, int responseCode) {
			CarTunesApp.showAlert(getActivity(), R.string.title, R.string.store_connect_error);
		}
		
		@Override
		public void onCatalogRefreshed() {
			CarTunesApp.log(LogLevel.INFO, "AbstractMarketDetailFragment.onInventoryRefresh()");
			refreshInventory();
			updateUi();
		}
		
		@Override
		public void onPurchaseFinished(BillingResult result, Album purchase) {
			CarTunesApp.log(LogLevel.INFO,
					"AbstractMarketDetailFragment.onPurchaseFinished(result=" + result + ", purchase=" + purchase + ")");
			// A success only shows the result's alert here; refreshInventory and updateUi run in
			// this callback only on failure.
			if (result.isSuccess()) {
				CarTunesApp.showAlert(getActivity(), result.getTitle(), result.getMessage());
			} else {
				refreshInventory();
				updateUi();
			}
		}
	};
	
	View.OnClickListener buyClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The item counts as owned if its product is bundled or the entry is selected.
			boolean owned = item.getProduct().isBundled() || item.isSelected();
			
			// The cases in order: an owned theme is applied and the activity restarted so the
			// theme takes effect; an owned plugin opens its settings; an owned subscription with a
			// purchased album opens app rating. Everything else buys this item's key, as a
			// subscription if the item has one.
			if (owned && item.isThemeProduct()) {
				ThemeManager.getInstance().applyTheme(item.getKey());
				restartActivity();
				
			} else if (owned && item.isPluginProduct()) {
				PluginManager.launchSettings(getActivity(), (PluginItem) item.getProduct());
				
			} else if (owned && item.hasSubscription() && item.getAlbum() != null && item.getAlbum().isPurchased()) {
				CarTunesApp.rateApp(getActivity());
				
			} else {
				if (item.hasSubscription()) {
					subscriptionSku = item.getKey();
					inAppSku = null;
				} else {
					subscriptionSku = null;
					inAppSku = item.getKey();
				}
				startPurchase();
			}
		}
	};
	
	View.OnClickListener ownedClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The item must be a Theme product, or the cast throws; what is bought is the theme's
			// pack as an in-app item, not the theme itself.
			Theme theme = (Theme) item.getProduct();
			subscriptionSku = null;
			inAppSku = theme.getThemePack().getKey();
			startPurchase();
		}
	};
	
	void toggleFullscreen() {
		if (fullscreenPreview) {
			exitFullscreen();
			
		} else {
			enterFullscreen();
		}
	}
	
	/*
	 * Restarts the hosting activity in a new task, passing the current item along.
	 */
	private void restartActivity() {
		// Does nothing once detached, when getActivity returns null; the current activity is
		// finished before the same activity class is started again.
		Activity a = getActivity();
		if (a != null) {
			a.finish();
			
			Intent intent = new Intent();
			intent.setClass(a, a.getClass());
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("item", item);
			a.startActivity(intent);
		}
	}
	
	private void enterFullscreen() {
		Window window = getActivity().getWindow();
		
		// FLAG_FULLSCREEN hides the status bar, and the immersive and hide-navigation flags also
		// hide the navigation bar while content is laid out beneath both bars.
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		window.getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_IMMERSIVE
				| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		fullscreenPreview = true;
		
		Toast toast = Toast.makeText(getContext(), R.string.theme_exit_preview, Toast.LENGTH_SHORT);
		toast.show();
	}
	
	private void exitFullscreen() {
		Window window = getActivity().getWindow();
		
		window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Clearing FLAG_FULLSCREEN and setting visibility to 0 undoes everything enterFullscreen
		// set, bringing both system bars back.
		window.getDecorView().setSystemUiVisibility(0);
		fullscreenPreview = false;
	}
	
	abstract void updateUi();
	
	/**
	 * Pager adapter with one page per ProductEntry; each page shows the entry's image resource and
	 * shares a single click listener.
	 */
	static class ThemeScreenshotAdapter extends android.support.v4.view.PagerAdapter {
		
		Context context;
		List<ProductEntry> items;
		View.OnClickListener clickListener;
		
		ThemeScreenshotAdapter(Context context, List<ProductEntry> items, View.OnClickListener clickListener) {
			this.context = context;
			this.items = items;
			this.clickListener = clickListener;
		}
		
		// inflates the screenshot page for the given position
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ProductEntry item = items.get(position);

			LayoutInflater inflater = LayoutInflater.from(context);
			View view = inflater.inflate(R.layout.market_theme_screenshot, container, false);
			view.setOnClickListener(clickListener);
			
			ImageView layoutImage = (ImageView) view.findViewById(R.id.itemImage);
			layoutImage.setImageResource(item.getImageRes());
	
			// The page view itself is returned as the pager's key object, which is why
			// isViewFromObject compares by identity.
			container.addView(view);
			return view;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the view that instantiateItem added and returned.
			container.removeView((View) object);
		}
		
		@Override
		public int getCount() {
			return items.size();
		}
		
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			return items.get(position).getDisplayName();
		}
		
		@Override
		public float getPageWidth(int position) {
			// A width of 1 makes each page fill the whole pager.
			return (float) 1;
		}
		
		public List<ProductEntry> getItems() {
			return items;
		}
	}
}
