/*
 * Builds and drives a player screen. onCreateView inflates the layout, connects every control to
 * one click listener plus a seek listener, and tints the icons from the current theme using color
 * filters kept in fields. The update callbacks then redraw the screen from playbackService state:
 * the play/pause icon and tints, the shuffle, infinite and repeat labels and colors, the track
 * text, the time, progress on a 0–1000 scale, and album art with its reflection. A banner ad
 * starts hidden. onStart registers billingListener and then either refreshes a stale catalog,
 * whose outcome loads the ad, or loads the ad at once; onStop removes the listener.
 */
package com.selnenix.cartunes.fragments;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.ColorFilter;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selnenix.cartunes.AlbumArtUrls;
import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.ads.BannerAdManager;
import com.selnenix.cartunes.albumart.AlbumArtUtils;
import com.selnenix.cartunes.catalog.Album;
import com.selnenix.cartunes.catalog.BillingManager;
import com.selnenix.cartunes.catalog.BillingManager.BillingListener;
import com.selnenix.cartunes.catalog.BillingResult;
import com.selnenix.cartunes.colorfilter.ColorFilterGenerator;
import com.selnenix.cartunes.colorfilter.IconCache;
import com.selnenix.cartunes.colorfilter.IconCache.ButtonType;
import com.selnenix.cartunes.colorfilter.IconCache.IconSet;
import com.selnenix.cartunes.colorfilter.IconTarget;
import com.selnenix.cartunes.colorfilter.ThemeManager;
import com.selnenix.cartunes.engine.PlayOrder;
import com.selnenix.cartunes.free.R;
import com.selnenix.cartunes.adapters.TrackInfo;
import com.selnenix.cartunes.view.TrackTextHolder;

public class ControlCastFragment extends PlaybackControlFragment {

	private Button shuffleButton;
	private ImageButton nextButton;
	private ImageButton prevButton;
	private Button repeatButton;
	private Button infiniteButton;
	private View emptyQueueView;
	private TrackTextHolder trackInfoView;
	private ProgressBar progressBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageView albumArtView;
	private ImageView albumArtReflectionView;
	private ImageView backgroundArtView;
	private ImageButton listButton;
	private ImageButton playButton;
	private View progressContainer;
	/**
	 * Taken from the app's player engine in onCreateView. onStart adds billingListener to it and
	 * onStop removes it.
	 */
	private BillingManager billingManager;

	/**
	 * Built in applyIconTheme. Each filter stays null when its theme color does not resolve, and
	 * updateControls switches the buttons between normalFilter and disabledFilter.
	 */
	ColorFilter normalFilter = null;
	ColorFilter disabledFilter = null;
	ColorFilter pressedFilter = null;
	ColorFilter voiceFilter = null;
	/**
	 * Copied from the theme in applyIconTheme. textColor is stored with its alpha already set to
	 * 0x88.
	 */
	Integer accentColor;
	Integer textColor;
	IconCache iconTheme;
	BannerAdManager adController;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Lets the fragment take part in the options menu, which updateTrack invalidates whenever
		// a track is shown.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.cast_player, container, false);

		currentTimeView = (TextView)view.findViewById(R.id.currenttime);
		totalTimeView = (TextView)view.findViewById(R.id.totaltime);
		progressBar = (ProgressBar)view.findViewById(android.R.id.progress);
		progressContainer = view.findViewById(R.id.progressBar);
		listButton = (ImageButton)view.findViewById(R.id.button_list);
		playButton = (ImageButton)view.findViewById(R.id.button_play);
		prevButton = (ImageButton)view.findViewById(R.id.button_prev);
		nextButton = (ImageButton)view.findViewById(R.id.button_next);
		repeatButton = (Button)view.findViewById(R.id.button_repeat);
		shuffleButton = (Button)view.findViewById(R.id.button_shuffle);
		infiniteButton = (Button)view.findViewById(R.id.button_infinite);
		albumArtView = (ImageView)view.findViewById(R.id.albumArt);
		albumArtReflectionView = (ImageView)view.findViewById(R.id.albumArtReflection);
		backgroundArtView = (ImageView)view.findViewById(R.id.backgroundAlbumArt);
		emptyQueueView = view.findViewById(R.id.emptyQueueMessage);

		trackInfoView = new TrackTextHolder(context, view);

		// Controls button click listeners
		if (progressBar instanceof SeekBar) {
			SeekBar seeker = (SeekBar)progressBar;
			seeker.setOnSeekBarChangeListener(seekListener);
		}
		// Progress uses a 0–1000 scale, matching the per-mille value computed in
		// updateTimeDisplay.
		progressBar.setMax(1000);

		// Some layouts have no list button, so it is null-checked here and everywhere else it is
		// used.
		if (listButton != null) {
			listButton.setOnClickListener(controlClickListener);
		}
		playButton.setOnClickListener(controlClickListener);
		prevButton.setOnClickListener(controlClickListener);
		nextButton.setOnClickListener(controlClickListener);
		repeatButton.setOnClickListener(controlClickListener);
		shuffleButton.setOnClickListener(controlClickListener);
		infiniteButton.setOnClickListener(controlClickListener);

		// Must run after the buttons are found, since it sets their bitmaps, and before
		// updateControls uses the filters and colors it stores.
		applyIconTheme();

		// get cast manager
		billingManager = CarTunesApp.getInstance(context).getPlayerEngine();
		// ads
		View adView = view.findViewById(R.id.adView);
		this.adController = new BannerAdManager(adView, null);
		// Starts hidden. Ad loads come later, from onStart() and the catalog callbacks.
		this.adController.setAdVisibility(false);

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Registered here and removed in onStop(), so keep the two paired. It must be registered before
		// refresh() so the refresh outcome reaches billingListener, which then loads the ad. Without
		// a refresh, the ad loads directly.
		billingManager.addListener(billingListener);

		// if last load was too long ago, do another
		if (billingManager.getCatalog().isStale(120))
			billingManager.refresh();
		else
			adController.loadAd();

		// Runs on every start, so a changed reversedLandscape preference takes effect when the
		// screen comes back.
		arrangeLandscapeControls();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		billingManager.removeListener(billingListener);
	}

	@Override
	public void onDestroy() {
		// Releases the ad controller created in onCreateView before the fragment's own teardown.
		adController.destroy();
		super.onDestroy();
	}

	/**
	 * Reads icon contrast, icon set and colors from ThemeManager. It builds the four color filters
	 * against one background color, stores the accent and text colors, and sets the fixed button
	 * bitmaps.
	 */
	private void applyIconTheme()
	{
		// get theme parameters
		ThemeManager theme = ThemeManager.getInstance();
		// Outside edit mode, ThemeManager must already be initialized, or the first getIntAttr
		// call below fails on null.
		if (theme == null && playButton.isInEditMode()) {
			ThemeManager.getInstance();
			ThemeManager.initialize(context, getContext().getTheme());
			theme = ThemeManager.getInstance();
		}
		// get theme parameters
		Integer contrast = theme.getIntAttr(R.attr.playerIconContrast, 0);
		Integer iconSet = theme.getIntAttr(R.attr.playerIconSet, IconSet.Ring.ordinal());
		Integer accentColor = theme.resolveColorAttr(R.attr.colorAccent);
		Integer textColor = theme.resolveColorAttr(R.attr.trackProgressText);
		Integer normalColor = theme.resolveColorAttr(R.attr.playerIconNormal);
		Integer disabledColor = theme.resolveColorAttr(R.attr.playerIconDisabled);
		Integer pressedColor = theme.resolveColorAttr(R.attr.playerIconPressed);
		Integer voiceColor = theme.resolveColorAttr(R.attr.playerVoiceIcon);

		// add some transparency to track view text 0x88, for contrast
		textColor = textColor & 0xffffff | 0x88000000;

		// link color filters
		iconTheme = theme.getIconCache();
		IconSet set = iconTheme.setIconSet(iconSet);
		// The average color of the Next icon is the background that every filter is computed
		// against, so all four filters share one reference color.
		int bgColor = ColorFilterGenerator.averageColor(iconTheme.getIcon(IconTarget.Player, ButtonType.Next));
		if (normalColor != null) {
			normalFilter = ColorFilterGenerator.createFilter(set, bgColor, normalColor, contrast);
		}
		if (disabledColor != null) {
			disabledFilter = ColorFilterGenerator.createFilter(set, bgColor, disabledColor, contrast);
		}
		if (pressedColor != null) {
			pressedFilter = ColorFilterGenerator.createFilter(set, bgColor, pressedColor, contrast);
		}
		if (voiceColor != null) {
			voiceFilter = ColorFilterGenerator.createFilter(set, bgColor, voiceColor, contrast);
		}

		// These locals hide the fields of the same name, so they are copied into the fields
		// explicitly.
		this.accentColor = accentColor;
		this.textColor = textColor;
		// choose icons from set
		if (listButton != null) {
			listButton.setImageBitmap(iconTheme.getIcon(IconTarget.Player, ButtonType.Playlist));
		}
		// Play_Pause is only the starting icon; updateControls replaces it with Play or Pause.
		playButton.setImageBitmap(iconTheme.getIcon(IconTarget.Player, ButtonType.Play_Pause));
		prevButton.setImageBitmap(iconTheme.getIcon(IconTarget.Player, ButtonType.Previous));
		nextButton.setImageBitmap(iconTheme.getIcon(IconTarget.Player, ButtonType.Next));
	}

	/**
	 * In landscape, moves the control container and its divider, if there is one, to the end of
	 * their parent, or to the start when reversedLandscape is true. Both views are removed first,
	 * because addView throws on a view that already has a parent. getView() must already exist,
	 * which holds when this is called from onStart.
	 */
	private void arrangeLandscapeControls()
	{
		boolean isLandscape = getResources().getBoolean(R.bool.isLandscape);
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

		View divider = getView().findViewById(R.id.landscapeControlsDivider);
		View buttonContainer = getView().findViewById(R.id.landscapeControlsContainer);

		if (isLandscape && buttonContainer != null)
		{
			boolean reversedLandscape = preferences.getBoolean("reversedLandscape", false);
			ViewGroup controlsView = (ViewGroup) buttonContainer.getParent();

			if(divider != null)
				controlsView.removeView(divider);

			controlsView.removeView(buttonContainer);

			//If not reversed
			if (!reversedLandscape)
			{
				if(divider != null)
					controlsView.addView(divider);

				controlsView.addView(buttonContainer);
			}
			else //If reversed
			{
				if(divider != null)
					controlsView.addView(divider, 0);

				// The container is inserted at 0 after the divider, so it lands before the divider
				// and the reversed order is container then divider.
				controlsView.addView(buttonContainer, 0);
			}
		}
	}

	private void showEmptyQueue() {
		// be sure the "Empty Queue" view is showing
		emptyQueueView.setVisibility(View.VISIBLE);
		progressContainer.setVisibility(View.GONE);
		trackInfoView.showWelcome();
	}

	private void showQueue() {
		// be sure the player view is showing
		progressContainer.setVisibility(View.VISIBLE);
		emptyQueueView.setVisibility(View.GONE);
	}

	View.OnClickListener controlClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Dispatch is by view id, and clicks on views with no matching branch are ignored.
			if (v.getId() == R.id.button_play) { togglePlayPause(); }
			else if (v.getId() == R.id.button_prev) { playPrevious(); }
			else if (v.getId() == R.id.button_next) { playNext(); }
			else if (v.getId() == R.id.button_shuffle) { toggleShuffleMode(); }
			else if (v.getId() == R.id.button_repeat) { cycleRepeatMode(); }
			else if (v.getId() == R.id.button_infinite) { toggleInfinitePlaylist(); }
			else if (v.getId() == R.id.button_list) { showNowPlaying(); }
		}

	};

	@Override
	void updateControls()
	{
		// Pause shows while playing and Play otherwise. Play, previous and next are tinted normal
		// only while playing, so they look disabled when paused as well as when there is no track.
		ButtonType icon = (playbackService.isPlaying()) ? ButtonType.Pause : ButtonType.Play;
		playButton.setImageBitmap(iconTheme.getIcon(IconTarget.Player, icon));
		// controls use the disabled color while nothing is playing
		playButton.setColorFilter((playbackService.isPlaying()) ? normalFilter : disabledFilter);
		prevButton.setColorFilter((playbackService.isPlaying()) ? normalFilter : disabledFilter);
		nextButton.setColorFilter((playbackService.isPlaying()) ? normalFilter : disabledFilter);
		if (listButton != null) {
			// The list button follows a different rule: it stays enabled whenever a current track
			// exists, even while paused.
			listButton.setColorFilter((playbackService.getCurrentTrack() != null) ? normalFilter : disabledFilter);
		}

		// update shuffle text
		if (playbackService.getShuffleMode() == PlayOrder.SHUFFLE_TRACKS) {
			shuffleButton.setText(R.string.shuffle_on);
			shuffleButton.setTextColor(accentColor);
			infiniteButton.setTextColor(textColor);
		}
		else if (playbackService.getShuffleMode() == PlayOrder.SHUFFLE_INFINITE) {
			shuffleButton.setText(R.string.shuffle_on);
			shuffleButton.setTextColor(accentColor);
			infiniteButton.setTextColor(accentColor);
		}
		else {
			shuffleButton.setText(R.string.shuffle_off);
			shuffleButton.setTextColor(textColor);
			infiniteButton.setTextColor(textColor);
		}

		// update repeat text
		if (playbackService.getRepeatMode() == PlayOrder.REPEAT_ONE) {
			repeatButton.setText(R.string.repeat_current);
			repeatButton.setTextColor(accentColor);
		}
		else if (playbackService.getRepeatMode() == PlayOrder.REPEAT_ALL) {
			repeatButton.setText(R.string.repeat_all);
			repeatButton.setTextColor(accentColor);
		}
		else {
			repeatButton.setText(R.string.repeat_off);
			repeatButton.setTextColor(textColor);
		}
	}

	@Override
	void updateTrack(TrackInfo track) {
		if (track == null) {
			// no currently playing track, show queue dialog
			showEmptyQueue();
		}
		else {
			// The options menu is refreshed only when a track exists; the empty-queue branch
			// leaves it as it is.
			getActivity().supportInvalidateOptionsMenu();
			// be sure the player view is showing, and update track info
			showQueue();
			trackInfoView.showTrack(track);
			// The duration is divided by 1000 and the remainder dropped, so 185500 becomes 185
			// before formatting.
			totalTimeView.setText(AlbumArtUrls.formatDuration(context, track.getDuration()/1000L));
		}
	}

	@Override
	void updateTimeDisplay(String display, long pos, long duration, int visibility)
	{
		currentTimeView.setText(display);
		currentTimeView.setVisibility(visibility);
		// For example, pos 45000 and duration 180000 give 1000*45000/180000 = 250, a quarter of
		// the bar. Multiplying in long before dividing keeps precision and avoids int overflow. A
		// negative position or a zero duration fills the bar to 1000.
		if (pos >= 0 && duration > 0) {
			progressBar.setProgress((int)(1000L * pos / duration));
		}
		else {
			progressBar.setProgress(1000);
		}
	}

	@Override
	void setAlbumArt(Bitmap bitmap)
	{
		// A missing bitmap is replaced by the default art, so the main view and the reflection
		// both show that art.
		if (bitmap == null) {
			bitmap = AlbumArtUtils.getDefaultArt(context);
		}
		albumArtView.setImageBitmap(bitmap);
		albumArtReflectionView.setImageBitmap(AlbumArtUtils.createReflection(context, bitmap, 0.0f));
	}

	/**
	 * Created once with the fragment, so the same instance is added in onStart and removed in
	 * onStop.
	 */
	BillingListener billingListener = new BillingListener() {

		@Override
		public void onSetupFinished(BillingResult result) {
			CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "ControlCastFragment.onConnectionStatusChange()");
		}

		@Override
		public void onCatalogRefreshed() {
			CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "ControlCastFragment.onInventoryRefresh()");
			// Refresh success and failure both load an ad, so an ad is requested whichever way the
			// refresh started in onStart() ends.
			if (getActivity() == null || getActivity().isFinishing()) { return; }
			// try to load new ad
			adController.loadAd();
		}

		@Override
		public void onFailure(String message, int responseCode) {
			CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "ControlCastFragment.onInventoryRefreshFailed()");
			// Callbacks can arrive after the activity is gone or finishing, and in that case the
			// ad is not loaded.
			if (getActivity() == null || getActivity().isFinishing()) { return; }
			// try to load new ad
			adController.loadAd();
		}

		@Override
		public void onPurchaseFinished(BillingResult result, Album purchasedSku) { }

	};

}
