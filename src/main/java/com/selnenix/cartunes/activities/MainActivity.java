package com.selnenix.cartunes.activities;

import android.Manifest;
import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.ads.InterstitialAdManager;
import com.selnenix.cartunes.albumart.AlbumArtCache;
import com.selnenix.cartunes.catalog.BillingManager;
import com.selnenix.cartunes.catalog.BillingResult;
import com.selnenix.cartunes.catalog.Album;
import com.selnenix.cartunes.catalog.ProductEntry;
import com.selnenix.cartunes.catalog.ThemeCatalog;
import com.selnenix.cartunes.colorfilter.ThemeManager;
import com.selnenix.cartunes.engine.MediaPlaybackService;
import com.selnenix.cartunes.engine.PlaybackListener;
import com.selnenix.cartunes.engine.PlayState;
import com.selnenix.cartunes.engine.ServiceController;
import com.selnenix.cartunes.fragments.CircularPlayerFragment;
import com.selnenix.cartunes.fragments.ControlCastFragment;
import com.selnenix.cartunes.fragments.PagerPlayerFragment;
import com.selnenix.cartunes.fragments.PermissionDeniedFragment;
import com.selnenix.cartunes.fragments.PlaybackControlFragment;
import com.selnenix.cartunes.fragments.TrackListFragment;
import com.selnenix.cartunes.plugins.CastServerPlugin.ActivityCastManager;
import com.selnenix.cartunes.view.PluginItemView;
import com.selnenix.cartunes.free.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosts the playback controls, the navigation drawer and, on split-screen layouts, a now-playing
 * list, and hands its ServiceController to fragments through ControllerProvider.
 */
public class MainActivity extends AppCompatActivity implements ServiceController.ControllerProvider {

	private DrawerLayout drawerLayout;
	private View drawerView;
	private ActionBarDrawerToggle drawerToggle;
	private ServiceController playbackController;

	SharedPreferences prefs;
	ActivityCastManager castSessionManager;
	boolean drawerOpen;
	boolean drawerSwipeEnabled = true;
	View.OnClickListener drawerClickListener = new View.OnClickListener() {

		Context context = MainActivity.this;

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.drawer_action_library:
					launchActivity(MediaLibraryActivity.class);
					break;
				case R.id.drawer_action_market:
					launchActivity(MarketActivity.class);
					break;
				case R.id.drawer_action_settings:
					Intent intent = new Intent(context, SettingsActivity.class);
					startActivity(intent);
					break;
				case R.id.drawer_action_help:
					showHelp();
					break;
				case R.id.drawer_action_twitter:
					CarTunesApp.openTwitter(context);
					break;
				case R.id.drawer_action_facebook:
					CarTunesApp.openFacebook(context);
					break;
				case R.id.drawer_action_email:
					CarTunesApp.sendEmail(context);
					break;
			}
			// Every click, including ids not listed above, closes the drawer 450 ms later through
			// message 2 rather than at once.
			closeDrawerHandler.sendEmptyMessageDelayed(2, 450);
		}
	};

	/**
	 * Only message 2 is handled, and any other code is ignored. The no-argument Handler binds to
	 * the Looper of the thread that builds the activity.
	 */
	private Handler closeDrawerHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 2:
					closeDrawer();
					break;
			}
		}
	};

	/**
	 * A value of -1 means no theme has been recorded yet; onResume compares against it to detect a
	 * theme change.
	 */
	int appliedTheme = -1;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme is applied before setContentView so that the inflated views pick it up.
		ThemeManager.getInstance().applyThemeTo(this);
		appliedTheme = ThemeManager.getInstance().getThemeResId();

		setContentView(R.layout.main_activity);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		CarTunesApp.applySystemBarSettings(this);

		Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
		GenericActivity.setupActionBar(this, myToolbar, false);

		CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "MainActivity.onCreate()");

		PlaybackControlFragment fragment = null;
		// castPlayer takes priority over standardPlayer, and the circular player is used when
		// neither is set.
		if (CarTunesApp.castPlayer)
			fragment = new ControlCastFragment();
		else if (CarTunesApp.standardPlayer)
			fragment = new PagerPlayerFragment();
		else
			fragment = new CircularPlayerFragment();
		getSupportFragmentManager().beginTransaction().replace(
			R.id.controls_container, fragment, "PlaybackControls").commit();

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// This must be set before the controller is created, because onServiceConnected calls
		// refreshPlugins, which reads inventory.
		inventory = CarTunesApp.getInstance(this).getPlayerEngine();
		playbackController = new ServiceController(this, playbackListener);

		// Initializes the drawer and enables the burger action on the upper left
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawerView = drawerLayout.findViewById(R.id.drawer);
		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, myToolbar,
				R.string.drawer_open, R.string.drawer_close) {
			// Remembers the previous offset so the slide callback can tell which way the drawer is
			// moving.
			float lastSlideOffset = 0;
			@Override
			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
				drawerOpen = false;
				MainActivity.this.supportInvalidateOptionsMenu();
				if (!drawerSwipeEnabled) {
					drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawerView);
				}
			}

			// When swiping is disabled, the drawer is unlocked while it is open so a swipe can
			// close it.
			@Override
			public void onDrawerOpened(View view) {
				super.onDrawerOpened(view);
				drawerOpen = true;
				MainActivity.this.supportInvalidateOptionsMenu();
				if (!drawerSwipeEnabled) {
					drawerLayout
							.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, drawerView);
				}
			}
			// The drawer is marked open as soon as the offset grows, but marked closed only when
			// the offset shrinks below 0.1. For example, 0.05→0.2 marks it open, 0.3→0.2 keeps it
			// open, and 0.3→0.08 clears it.
			@Override
			public void onDrawerSlide(View view, float slideOffset) {
				super.onDrawerSlide(view, slideOffset);
				if (slideOffset > lastSlideOffset && !drawerOpen) {
					drawerOpen = true;
					MainActivity.this.supportInvalidateOptionsMenu();
				} else if (lastSlideOffset > slideOffset) {
					if(slideOffset<.1f) {
						if (drawerOpen) {
							drawerOpen = false;
							MainActivity.this.supportInvalidateOptionsMenu();
						}
					}
				}
				lastSlideOffset = slideOffset;
			}
		};

		// The toolbar button flips the START drawer depending on whether it currently reports
		// open.
		myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (MainActivity.this.drawerLayout.isDrawerVisible(Gravity.START)) {
					MainActivity.this.drawerLayout.closeDrawer(Gravity.START);
				} else {
					MainActivity.this.drawerLayout.openDrawer(Gravity.START);
				}
			}
		});

		drawerLayout.setDrawerListener(drawerToggle);
		drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
		setupDrawerActions();

		// The following section is for split screen - need to create track list fragment
		// for the right panel that will be displayed when in Landscape.
		if (getResources().getBoolean(R.bool.isSplitScreen)) {
			findViewById(R.id.right_panel).setVisibility(View.VISIBLE);
		}
		// A recreated activity gets the panel back from the fragment manager.
		if (getResources().getBoolean(R.bool.isSplitScreen)
			&& getSupportFragmentManager().findFragmentById(R.id.right_panel) == null) {
			Bundle args = new Bundle();
			args.putString("title",
				getResources().getString(R.string.nowplaying_title));
			args.putSerializable("track_list_type",
				MediaLibraryActivity.TrackListType.NowPlaying);
			TrackListFragment nowPlayingFragment =
				TrackListFragment.newInstance(true, args);

			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.add(R.id.right_panel, nowPlayingFragment);
			transaction.disallowAddToBackStack();
			transaction.commit();
		}

		// Restores intentConsumed across recreation, such as a rotation.
		if (savedInstanceState != null) {
			intentConsumed = savedInstanceState.getBoolean(KEY_CONSUMED_INTENT);
		}

		// Connected once here; register and unregister are paired with onResume and onPause.
		castSessionManager = new ActivityCastManager(this);
		castSessionManager.connect();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		drawerToggle.syncState();
	}

	private static final String KEY_CONSUMED_INTENT =
		"CONSUMED_INTENT";
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(KEY_CONSUMED_INTENT, intentConsumed);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		drawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
		String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		CarTunesApp.onPermissionResult(this, requestCode, grantResults);
	}

	@Override
	protected void onStart() {
		super.onStart();
		CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "MainActivity.onStart()");

		// Started on every onStart and paired with disconnect in onStop.
		playbackController.connect();
		// The listener is added before the refresh so that the refresh's callbacks reach it. It is
		// removed in onStop.
		inventory.addListener(inventoryListener);
		if (inventory.getCatalog().isStale(120))
			inventory.refresh();
		showStartupPrompts();
	}

	/**
	 * The sequence is: showHelp or showRecentChanges sets launching; the first resume flips it to
	 * returning without requesting permission; later resumes request it.
	 */
	boolean returningFromSubActivity, launchingSubActivity;
	@Override
	protected void onResume() {
		super.onResume();

		int currentTheme = ThemeManager.getInstance().getThemeResId();
		// If the theme changed since onCreate, the activity finishes and relaunches itself, and
		// the rest of onResume is skipped. A negative id never triggers this.
		if (currentTheme >= 0 && currentTheme != appliedTheme) {
			CarTunesApp.log(CarTunesApp.LogLevel.INFO,
				">>>>>>>>>>>>>MainActivity.onResume(): RESTARTING to apply new theme");
			finish();
			launchActivity(MainActivity.class);
		}
		else {
			CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE,
				"MainActivity.onResume()");

			if (launchingSubActivity) {
				returningFromSubActivity = true;
				launchingSubActivity = false;
				updateMainContent(false);
			}
			else if (returningFromSubActivity) {
				updateMainContent(true);
			}
			else {
				updateMainContent(false);
			}

			castSessionManager.register();
			applyDisplaySettings();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "MainActivity.onPause()");
		castSessionManager.unregister();
	}

	@Override
	protected void onStop() {
		super.onStop();
		CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "MainActivity.onStop()");
		playbackController.disconnect();

		// getChangingConfigurations() is 0 only for a real stop, so a rotation does not end
		// shuffle playback.
		if (playbackController.isManualSkip() &&
			getChangingConfigurations() == 0) {
			playbackController.stop();
		}
		inventory.removeListener(inventoryListener);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		CarTunesApp.applySystemBarSettings(this);
	}

	/**
	 * Retrieves the proper views for the drawer actions and sets their click listeners to
	 *  the shared OnClickListener
	 */
	void setupDrawerActions() {
		View drawerLibraryAction = drawerView.findViewById(
				R.id.drawer_action_library);
		View drawerMarketAction = drawerView.findViewById(
				R.id.drawer_action_market);

		View drawerSettingsAction = drawerView.findViewById(
				R.id.drawer_action_settings);
		View drawerHelpAction = drawerView.findViewById(
				R.id.drawer_action_help);

		View drawerFacebookAction = drawerView.findViewById(
				R.id.drawer_action_facebook);
		View drawerTwitterAction = drawerView.findViewById(
				R.id.drawer_action_twitter);
		View drawerEmailAction = drawerView.findViewById(
				R.id.drawer_action_email);

		drawerLibraryAction.setOnClickListener(drawerClickListener);
		drawerSettingsAction.setOnClickListener(drawerClickListener);
		drawerHelpAction.setOnClickListener(drawerClickListener);
		drawerFacebookAction.setOnClickListener(drawerClickListener);
		drawerTwitterAction.setOnClickListener(drawerClickListener);

		drawerEmailAction.setOnClickListener(drawerClickListener);

		drawerMarketAction.setOnClickListener(drawerClickListener);

		// The market entry is always visible.
		drawerMarketAction.setVisibility(View.VISIBLE);

		refreshPlugins();
	}

	/**
	 * Rebuilds the plugin rows from scratch, so repeated calls never duplicate views. An empty
	 * list hides both the container and the divider.
	 */
	private void refreshPlugins() {
		// Skipped while finishing, since it is also called from service and inventory callbacks.
		if (!isFinishing()) {
			List<ProductEntry> plugins =
				inventory.getCatalog().getSelectablePlugins();
				ViewGroup pluginsContainer = (ViewGroup)
					drawerView.findViewById(
						R.id.drawer_plugins_container);
				View pluginsDivider =
					drawerView.findViewById(R.id.drawer_plugins_divider);
				pluginsContainer.removeAllViews();
				if(plugins.size() > 0) {
					pluginsContainer.setVisibility(View.VISIBLE);
					pluginsDivider.setVisibility(View.VISIBLE);
					for(ProductEntry plugin : plugins) {
						PluginItemView view = new PluginItemView(MainActivity.this);
						view.setPlugin(plugin);
						pluginsContainer.addView(view);
					}
					supportInvalidateOptionsMenu();
				} else {
					pluginsContainer.setVisibility(View.GONE);
					pluginsDivider.setVisibility(View.GONE);
				}
		}
	}

	/**
	 * Launches a new activity of the specified type
	 * @param activityClass the exact Activity to launch
	 * @param <T> type of activity
	 */
	private <T extends Activity> void launchActivity(Class<T> activityClass) {
		Intent intent = new Intent();
		intent.setClass(this, activityClass);
		// CLEAR_TOP removes any activities above an existing instance of the target in the task.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	@Override
	protected void onActivityResult(int requestCode,
		int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Request code 500 is only logged.
		if (requestCode == 500 &&
			resultCode == Activity.RESULT_OK) {
			Uri uri = intent.getData();
			CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE,
				"MainActivity.onActivityResult(), result=" + uri);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_activity_menu, menu);
		ThemeManager.getInstance().tintMenuIcons(menu);

		castSessionManager.updateMenu(menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// drawerOpen is set as soon as a drag starts, so the items hide before the layout itself
		// reports the drawer open.
		boolean drawerIsOpen = drawerOpen || isDrawerOpen();
		int size = menu.size();
		for (int i = 0; i < size; i++) {
			menu.getItem(i).setVisible(!drawerIsOpen);
		}

		castSessionManager.updateMenu(menu);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		// The drawer toggle gets the first chance to consume the item.
		if (!drawerToggle.onOptionsItemSelected(item)) {
			switch (item.getItemId()) {
				case R.id.action_search:
					launchActivity(SearchActivity.class);
					break;
				case R.id.action_recent_changes:
					showRecentChanges();
					break;
				case R.id.action_exit:
					// Exit pauses with reason User, stops the service, and then finishes.
					playbackController.pauseWith(PlayState.PauseReason.User);
					stopService(new Intent(this, MediaPlaybackService.class));
					finish();
					break;
				default:
					ret = super.onOptionsItemSelected(item);
					break;
			}
		}
		return ret;
	}

	boolean isDrawerOpen() {
		return drawerLayout.isDrawerOpen(drawerView);
	}

	void closeDrawer() {
		drawerLayout.closeDrawer(drawerView);
	}

	/**
	 * Utility method to handle the various opportunities to prompt the user at startup
	 * ie: Getting Started, Recent Changes, Rate This App, interstitial ads
	 */
	private void showStartupPrompts() {
		// Shows at most one prompt per call, and only when more than 24 h (86,400,000 ms) have
		// passed since the last stamped popup. fourDays is 345,600,000 ms, which still fits in an
		// int before widening.
		long lastPopupTime = prefs.getLong("lastPopupTime", 0);
		long fourDays = 96 * 3600 * 1000;

		if (lastPopupTime <= 0 ||
			(System.currentTimeMillis() - lastPopupTime) > (24 * 3600 * 1000)) {
			int recentChangesVersion = prefs.getInt("recentChangesVersion", 0);
			boolean blockRatePromptVersion1 = prefs.getBoolean("blockRatePrompt", false);
			long lastRatePromptTime = prefs.getLong("lastRatePromptTime", 0);
			int interstitialPlayCount = prefs.getInt("interstitialPlayCount", 0);

			boolean showGettingStarted = prefs.getBoolean(
				"showGettingStarted", true);
			// A value of 0 means nothing is stored, so no prompt is shown. Values 1–58 show the
			// changes, and 59 or higher does not.
			boolean showRecentChanges = recentChangesVersion > 0 && recentChangesVersion < 59;
			// At least 4 counted plays are needed.
			boolean showInterstitial = interstitialPlayCount > 3;

			boolean showRateThisApp = !blockRatePromptVersion1
				&& CarTunesApp.ratePromptAllowed
				&& inventory.getCatalog().hasProvider();

			SharedPreferences.Editor editor = prefs.edit();
			// Only these three prompts stamp lastPopupTime; the interstitial never does.
			if (showGettingStarted || showRecentChanges || showRateThisApp) {
				editor.putLong("lastPopupTime", System.currentTimeMillis());
			}
			if (showRateThisApp) {
				editor.putLong("lastRatePromptTime", System.currentTimeMillis());
			}
			// Flags are written before any prompt opens, so Getting Started and Recent Changes
			// each show once even if the activity is recreated.
			editor.putBoolean("showGettingStarted", false);
			int installVersion = 59;
			editor.putInt("recentChangesVersion", installVersion);
			editor.apply();

			// Priority order is help, then permission, then recent changes, then rating, then
			// interstitial; only the first match runs.
			if (showGettingStarted) {
				showHelp();
			} else if (!CarTunesApp.checkStoragePermission(this)) {
				updateMainContent(true);
			} else if (showRecentChanges) {
				showRecentChanges();
			} else if (showRateThisApp &&
				 (lastRatePromptTime <= 0 ||
				 (System.currentTimeMillis() - lastRatePromptTime) > fourDays)) {
				// Once this is cleared, showRateThisApp stays false until MarketActivity.onCreate
				// sets the flag again.
				CarTunesApp.ratePromptAllowed = false;
				CarTunesApp.showRatePrompt(this);
			} else if (!inventory.isEntitled(ThemeCatalog.PluginItem.Ad_Removal) && showInterstitial) {
				if (inventory.getCatalog().hasProvider()) {
					InterstitialAdManager iam = new InterstitialAdManager(this);
					iam.prepare();
					pendingInterstitial = false;
				} else {
					// Deferred: onCatalogRefreshed prepares the ad once the catalog reloads.
					pendingInterstitial = true;
				}
			}
		}
	}

	boolean pendingInterstitial;

	/*
	 * Shows the permission screen in the main pane, or restores the content once
	 * storage access has been granted
	 */
	private void updateMainContent(boolean shouldRequestPermission) {
		if (!CarTunesApp.checkStoragePermission(this)) {
			if (shouldRequestPermission && !android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
				if (shouldRequestPermission) {
					CarTunesApp.requestStoragePermission(this);
				}
			}
			else {
				getSupportFragmentManager().beginTransaction().replace(R.id.content,
					new PermissionDeniedFragment()).commit();
			}
		} else if (findViewById(R.id.permissionDeniedFragment) != null) {
			CarTunesApp.restartActivity(this);
		}
	}

	private void showHelp() {
		// Marks the launch so that the next onResume does not request storage permission.
		launchingSubActivity = true;
		launchActivity(HelpActivity.class);
	}

	private void showRecentChanges() {
		launchingSubActivity = true;
		launchActivity(RecentChangesActivity.class);
	}

	BillingManager inventory;
	private void applyDisplaySettings() {
		CarTunesApp.getInstance(this).getPluginManager().refresh(getApplicationContext());
		AlbumArtCache.refresh(getApplicationContext());
		// "default" or any unknown value leaves the orientation unchanged.
		String rotation = prefs.getString("screen_rotation_settings", "default");
		if ("auto".equals(rotation)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		} else if ("landscape".equals(rotation)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else if ("portrait".equals(rotation)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		// Read on every resume; the drawer open and close callbacks also consult this flag.
		drawerSwipeEnabled = prefs.getBoolean("drawerSwipeEnabled", true);
		if (drawerSwipeEnabled) {
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, drawerView);
		} else {
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawerView);
		}
	}

	@Override
	public ServiceController getController() {
		return playbackController;
	}

	boolean intentConsumed;
	PlaybackListener playbackListener =
		new PlaybackListener() {

		@Override
		public void onServiceConnected() {
			// Intents are acted on only once the service is connected, which handleIntent
			// requires.
			handleIntent();
			refreshPlugins();
		}

		@Override
		public void onPlayStateChanged(PlayState.PlayStateEvent event) {
			// While a single URI plays (manual skip), finishing playback also closes the activity.
			if (playbackController.isManualSkip() &&
				event == PlayState.PlayStateEvent.PLAYBACK_COMPLETE) {
				MainActivity.this.finish();
			}
			else if(event == PlayState.PlayStateEvent.PLAYSTATE_CHANGED) {
				refreshPlugins();
			}
		}
	};

	BillingManager.BillingListener inventoryListener =
		new BillingManager.BillingListener() {

		@Override
		public void onSetupFinished(BillingResult result) {
			CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE,
				"MainActivity.onConnectionStatusChange()");
		}

		@Override
		public void onCatalogRefreshed() {
			CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE,
				"MainActivity.onInventoryRefresh()");
			refreshPlugins();
			if (pendingInterstitial) {
				new InterstitialAdManager(MainActivity.this).prepare();
				pendingInterstitial = false;
			}
		}

		@Override
		public void onFailure(String message, int errorCode) {
			CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE,
				"MainActivity.onInventoryRefreshFailed()");
		}

		@Override
		public void onPurchaseFinished(BillingResult result, Album purchase) {
		}
	};

	@Override
	protected void onNewIntent(Intent newIntent) {
		super.onNewIntent(newIntent);
		// Replaces the stored intent so handleIntent reads the new one.
		setIntent(newIntent);
		intentConsumed = false;
		handleIntent();
	}

	private void handleIntent() {
		Intent intent = getIntent();
		CarTunesApp.logFormatted(CarTunesApp.LogLevel.VERBOSE,
			"MainActivity.handleIntent(): action=%s",
			(intent == null ? "null" : intent.getAction()));
		// Launches from history are skipped so an old request is not replayed.
		boolean fromHistory = intent == null ? false :
			(intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0;
		// While the controller is disconnected, the intent is left for onServiceConnected; one
		// already handled, such as the launch intent that a recreated activity gets again, is not.
		if (!fromHistory && !intentConsumed && playbackController != null &&
			!playbackController.isDisconnected()) {
			intentConsumed = true;
			String artist = intent.getStringExtra(MediaStore.EXTRA_MEDIA_ARTIST);
			String album = intent.getStringExtra(MediaStore.EXTRA_MEDIA_ALBUM);
			String track = intent.getStringExtra(MediaStore.EXTRA_MEDIA_TITLE);

			String focus = intent.getStringExtra(MediaStore.EXTRA_MEDIA_FOCUS);
			Uri data = intent.getData();
			CarTunesApp.logFormatted(CarTunesApp.LogLevel.VERBOSE,
				"MainActivity.handleIntent(): focus=%s, "
				+ "artist=%s, album=%s, title=%s, uri=%s", focus,
				artist, album, track, data == null ? null : data.toString());

			String query = intent.getStringExtra(SearchManager.QUERY);
			// The focus decides which extra becomes the query. Any other focus keeps
			// SearchManager.QUERY.
			if (MediaStore.Audio.Media.ENTRY_CONTENT_TYPE.equals(focus))  {
				query = track;
			}
			else if (MediaStore.Audio.Albums.ENTRY_CONTENT_TYPE.equals(focus))  {
				query = album;
			}
			else if (MediaStore.Audio.Artists.ENTRY_CONTENT_TYPE.equals(focus))  {
				query = artist;
			}

			// Swapped for an empty intent so that a later call, such as from onServiceConnected,
			// cannot replay it.
			intent.removeExtra(SearchManager.QUERY);
			setIntent(new Intent());

			// A non-empty query wins over a data URI, which wins over the autoshuffle and autoplay
			// extras.
			if (query != null && query.length() > 0) {
				ArrayList<String> queries = new ArrayList<String>();
				queries.add(query);
				if (VoiceSearch.handleResults(this,
					playbackController, null, queries)) {
					// Playback is resumed only when voice search matched and nothing is already
					// playing.
					if (!playbackController.isPlaying()) {
						playbackController.doPauseResume();
					}
				}
			}
			else if (data != null && data.toString().length() > 0) {
				playbackController.playUri(data);
				// If no current track exists and nothing is playing after playUri, the activity
				// finishes.
				if (playbackController.getCurrentTrack() == null &&
					!playbackController.isPlaying()) {
					//there was an error
					CarTunesApp.log(CarTunesApp.LogLevel.ERROR,
						"MainActivity.handleIntent(): getTrackInfo=null, isPlaying=false");
					finish();
				}
			}
			else {
				if("true".equals(intent.getStringExtra("autoshuffle"))) {
					playbackController.enableInfinitePlaylist();
				}
				if ("cartunes.autoplay.action".equals(intent.getAction())) {
					playbackController.play();
				}
			}
		}
	}
}
