/*
 * Shows the now-playing screen as a swipeable pager of album art pages, one per playlist entry. It
 * also has text buttons for repeat, shuffle and infinite play and themed image buttons for
 * play/pause and the list. The base playback fragment pushes state through updateControls,
 * updateTrack and updateTimeDisplay, and through the onMetaChanged, onQueueChanged and
 * onHistoryChanged hooks, which rebuild the adapter or scroll the pager to the service's sequence
 * index. A swipe works in two steps: onPageSelected shows the page's track text at once, and when
 * scrolling settles a task posted 400 ms later moves playback to that page, unless a new drag, an
 * adapter rebuild or a mode toggle clears it first. Between onStart and onStop a billing listener
 * loads the banner ad after a catalog refresh ends, or the ad loads at once when the catalog is
 * not stale.
 */
package com.selnenix.cartunes.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.ColorFilter;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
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
import com.selnenix.cartunes.activities.MediaLibraryActivity;
import com.selnenix.cartunes.albumart.AlbumArtLazyView;
import com.selnenix.cartunes.adapters.TrackInfo;
import com.selnenix.cartunes.catalog.Album;
import com.selnenix.cartunes.catalog.BillingManager;
import com.selnenix.cartunes.catalog.BillingResult;
import com.selnenix.cartunes.colorfilter.ColorFilterGenerator;
import com.selnenix.cartunes.colorfilter.IconCache;
import com.selnenix.cartunes.colorfilter.IconTarget;
import com.selnenix.cartunes.colorfilter.ThemeManager;
import com.selnenix.cartunes.albumart.AlbumArtUtils;
import com.selnenix.cartunes.engine.PlayOrder;
import com.selnenix.cartunes.engine.ServiceController;
import com.selnenix.cartunes.free.R;
import com.selnenix.cartunes.view.ScalePageTransformer;
import com.selnenix.cartunes.view.TrackTextHolder;

import java.util.ArrayList;
import java.util.List;

public class PagerPlayerFragment extends PlaybackControlFragment implements ViewPager.OnPageChangeListener {

    private Button repeatButton;
    private ImageButton listButton;
    private ImageButton playButton;
    private Button shuffleButton;
    private Button infiniteButton;
    private ViewPager albumArtPager;
    private AlbumArtPagerAdapter pagerAdapter;
    private BillingManager billingManager;
    /**
     * Mode button colors: accentColor marks an active mode, and textColor, given a fixed 0x88
     * alpha in updateIcons, marks an inactive one.
     */
    Integer accentColor;
    Integer textColor;
    BannerAdManager adController;

    /** Main user interface views */
    private TrackTextHolder trackInfoView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ProgressBar progressBar;
    private View progressContainer;
    private View emptyQueueView;
    private ImageView backgroundArt;

    /** Filters applied to the music control button icons based on their state */
    IconCache iconTheme;
    /**
     * Each filter stays null when its theme color is missing, and setColorFilter(null) then clears
     * the button's filter.
     */
    ColorFilter playingColorFilter = null;
    ColorFilter pausedColorFilter = null;
    ColorFilter pressedColorFilter = null;
    ColorFilter voiceColorFilter = null;

    /** Tracks updates to the screen to make scrolling the album art feel smooth */
    int lastQueueSize = -1;
    /**
     * The no-argument constructor binds it to the looper of the thread that builds the fragment,
     * so pageChangeTask runs on that thread.
     */
    Handler handler = new Handler();
    /**
     * True from schedulePageChange until the delayed task runs or is cancelled; it is read and
     * written only inside the synchronized page-change methods.
     */
    boolean pageChangePending = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // create the view
        View returnView = inflater.inflate(R.layout.pager_player, parent, false);

        // time displays
        currentTimeView = (TextView)returnView.findViewById(R.id.currenttime);
        totalTimeView = (TextView)returnView.findViewById(R.id.totaltime);

        // progress views and album art pager
        progressBar = (ProgressBar)returnView.findViewById(android.R.id.progress);
        progressContainer = returnView.findViewById(R.id.progressBar);
        albumArtPager = (ViewPager)returnView.findViewById(R.id.albumArtViewPager);

        // get a reference to all the control buttons
        listButton = (ImageButton)returnView.findViewById(R.id.button_list);
        playButton = (ImageButton)returnView.findViewById(R.id.button_play);
        repeatButton = (Button)returnView.findViewById(R.id.button_repeat);
        shuffleButton = (Button)returnView.findViewById(R.id.button_shuffle);
        infiniteButton = (Button)returnView.findViewById(R.id.button_infinite);

        // backgroundArt album art
        backgroundArt = (ImageView)returnView.findViewById(R.id.backgroundAlbumArt);

        // cache views for empty queue
        emptyQueueView = returnView.findViewById(R.id.emptyQueueMessage);
        trackInfoView = new TrackTextHolder(context, returnView);

        // update progress bar
        if (progressBar instanceof SeekBar) {
            ((SeekBar)progressBar).setOnSeekBarChangeListener(seekListener);
        }
        progressBar.setMax(1000);

        // attach the button click listeners
        if(listButton != null) {
            listButton.setOnClickListener(buttonClickListener);
        }
        playButton.setOnClickListener(buttonClickListener);
        repeatButton.setOnClickListener(buttonClickListener);
        shuffleButton.setOnClickListener(buttonClickListener);
        infiniteButton.setOnClickListener(buttonClickListener);

        // configure page transformer for album art pager
        updateIcons();
        // pxToDp holds 20 dp in pixels, e.g. 40 at density 2.0, which gives padding 40, 40, 40, 10
        // and a page margin of -20.
        int pxToDp = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
        // With clipping to padding off and a negative margin, the neighboring pages show in the
        // padding on either side of the current one.
        albumArtPager.setClipToPadding(false);
        albumArtPager.setPadding(pxToDp, pxToDp, pxToDp, pxToDp / 4);
        albumArtPager.setPageTransformer(true, new ScalePageTransformer(0.9f, true));
        albumArtPager.setPageMargin((int)(-pxToDp * 0.5f));
        albumArtPager.setOnPageChangeListener(this);
        // Keeps one page on each side of the current one attached, and pages further away go
        // through destroyItem into the adapter's pool.
        albumArtPager.setOffscreenPageLimit(1);

        // If playbackService is null here, the adapter shows a single empty page; refreshAdapter
        // replaces the adapter later.
        pagerAdapter = new AlbumArtPagerAdapter(context, playbackService);
        albumArtPager.setAdapter(pagerAdapter);
        // The returned object is used only for catalog staleness, refresh and listener calls.
        billingManager = CarTunesApp.getInstance(context).getPlayerEngine();

        // configure the banner ad at the bottom
        View adView = returnView.findViewById(R.id.adView);
        adController = new BannerAdManager(adView, null);
        adController.setAdVisibility(false);
        return returnView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // refresh the inventory or load an ad after some time elapses
        billingManager.addListener(billingListener);
        // Ads are loaded from billingListener once the refresh succeeds or fails; without a refresh
        // the ad loads at once.
        if(billingManager.getCatalog().isStale(120)) {
            billingManager.refresh();
        }
        else {
            adController.loadAd();
        }

        // move the controls to the respective sides
        updateLandscapeControls();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Removed here to balance the addListener in onStart(); otherwise a stopped fragment would keep
        // getting catalog callbacks.
        billingManager.removeListener(billingListener);
    }

    @Override
    public void onDestroy() {
        adController.destroy();
        super.onDestroy();
    }

    /**
     * One listener serves every control button and dispatches on view id; listButton alone is
     * null-checked when listeners are attached, because the layout may lack it.
     */
    View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            if (view.getId() == R.id.button_play) {
                togglePlayPause();
            } else if (view.getId() == R.id.button_shuffle) {
                toggleShuffleMode();
            } else if (view.getId() == R.id.button_repeat) {
                cycleRepeatMode();
            } else if(view.getId() == R.id.button_infinite) {
                toggleInfinitePlaylist();
            } else if(view.getId() == R.id.button_list) {
                showNowPlaying();
            }
        }
    };

    /**
     * Reads the icon set, contrast and colors from the theme, and builds one color filter per
     * button state from the average color of the Next icon. It then puts the initial play/pause
     * and list icons on the buttons.
     */
    private void updateIcons() {
        ThemeManager themeManager = ThemeManager.getInstance();
        // ThemeManager is initialized here only in the layout editor, where isInEditMode is true
        // and no instance exists yet.
        if (themeManager == null && playButton.isInEditMode()) {
            // design-time preview
            ThemeManager.getInstance();
            ThemeManager.initialize(context, getContext().getTheme());
            themeManager = ThemeManager.getInstance();
        }

        Integer iconContrast = themeManager.getIntAttr(R.attr.playerIconContrast, 0);
        Integer iconSet = themeManager.getIntAttr(R.attr.playerIconSet, IconCache.IconSet.Ring.ordinal());

        accentColor = themeManager.resolveColorAttr(R.attr.colorAccent);
        textColor = themeManager.resolveColorAttr(R.attr.trackProgressText);

        Integer normalColor = themeManager.resolveColorAttr(R.attr.playerIconNormal);
        Integer disabledColor = themeManager.resolveColorAttr(R.attr.playerIconDisabled);
        Integer pressedColor = themeManager.resolveColorAttr(R.attr.playerIconPressed);
        Integer voiceColor = themeManager.resolveColorAttr(R.attr.playerVoiceIcon);
        // Keeps the theme color's RGB and forces alpha to 0x88, e.g. 0xFF202020 becomes
        // 0x88202020.
        textColor = 0x88000000 | (textColor & 0x00FFFFFF);

        iconTheme = themeManager.getIconCache();
        // setIconSet returns the icon set actually in use, and the filters below are built for
        // that set rather than the requested value.
        IconCache.IconSet usedIconSet = iconTheme.setIconSet(iconSet);
        // All four filters share this source color, taken from the Next icon of the chosen set.
        int sourceColor = ColorFilterGenerator.averageColor(iconTheme.getIcon(IconTarget.Player, IconCache.ButtonType.Next));
        if (normalColor != null) {
            playingColorFilter = ColorFilterGenerator.createFilter(usedIconSet, sourceColor, normalColor, iconContrast);
        }
        if (disabledColor != null) {
            pausedColorFilter = ColorFilterGenerator.createFilter(usedIconSet, sourceColor, disabledColor, iconContrast);
        }
        if (pressedColor != null) {
            pressedColorFilter = ColorFilterGenerator.createFilter(usedIconSet, sourceColor, pressedColor, iconContrast);
        }
        if (voiceColor != null) {
            voiceColorFilter = ColorFilterGenerator.createFilter(usedIconSet, sourceColor, voiceColor, iconContrast);
        }

        // The combined Play_Pause icon stays until updateControls swaps in the Play or Pause icon.
        playButton.setImageBitmap(iconTheme.getIcon(IconTarget.Player, IconCache.ButtonType.Play_Pause));
        if (listButton != null) {
            listButton.setImageBitmap(iconTheme.getIcon(IconTarget.Player, IconCache.ButtonType.Playlist));
        }
    }

    /**
     * Does the same reordering as the circular player, but only the controls container is
     * required. With reversal on and no divider, the container alone goes to index 0.
     */
    private void updateLandscapeControls() {
        boolean isLandscape = getResources().getBoolean(R.bool.isLandscape);
        SharedPreferences cartunesPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        final View divider = getView().findViewById(R.id.landscapeControlsDivider);
        final View controlsContainer = getView().findViewById(R.id.landscapeControlsContainer);
        if (!isLandscape || controlsContainer == null) {
            return;
        }

        boolean reverseOrder = cartunesPreferences.getBoolean("reversedLandscape", false);
        ViewGroup containerView = (ViewGroup) controlsContainer.getParent();
        if (divider != null) {
            // Views are removed before re-adding because addView throws if the child already has a
            // parent; this also lets onStart() run this repeatedly.
            containerView.removeView(divider);
        }
        containerView.removeView(controlsContainer);
        if (reverseOrder) {
            if (divider != null) {
                containerView.addView(divider, 0);
            }
            containerView.addView(controlsContainer, 0);
        }
        else {
            if (divider != null) {
                containerView.addView(divider);
            }
            containerView.addView(controlsContainer);
        }
    }

    /**
     * Enables the empty queue view
     */
    private void showEmptyQueue() {
        // enable the empty queue view
        emptyQueueView.setVisibility(View.VISIBLE);
        progressContainer.setVisibility(View.GONE);
        trackInfoView.showWelcome();
    }

    /**
     * Hides the empty queue view
     */
    private void hideEmptyQueue() {
        progressContainer.setVisibility(View.VISIBLE);
        emptyQueueView.setVisibility(View.GONE);
    }

    /**
     * Checks the playback state and updates the playback, repeat and shuffle buttons
     */
    @Override
    void updateControls() {
        // While playing, the button shows the Pause icon with playingColorFilter; otherwise it
        // shows Play with pausedColorFilter.
        IconCache.ButtonType button = playbackService.isPlaying() ? IconCache.ButtonType.Pause : IconCache.ButtonType.Play;
        playButton.setImageBitmap(iconTheme.getIcon(IconTarget.Player, button));
        playButton.setColorFilter(playbackService.isPlaying() ? playingColorFilter : pausedColorFilter);

        if (listButton != null) {
            // The list button looks active whenever a current track exists, whether or not it is
            // playing.
            listButton.setColorFilter(playbackService.getCurrentTrack() != null ? playingColorFilter : pausedColorFilter);
        }
        // SHUFFLE_TRACKS lights only shuffle, SHUFFLE_INFINITE lights shuffle and infinite, and
        // any other mode dims both and shows the off label.
        if(playbackService.getShuffleMode() == PlayOrder.SHUFFLE_TRACKS) {
            shuffleButton.setText(R.string.shuffle_on);
            shuffleButton.setTextColor(accentColor);
            infiniteButton.setTextColor(textColor);
        }
        else if(playbackService.getShuffleMode() == PlayOrder.SHUFFLE_INFINITE) {
            shuffleButton.setText(R.string.shuffle_on);
            shuffleButton.setTextColor(accentColor);
            infiniteButton.setTextColor(accentColor);
        }
        else {
            shuffleButton.setText(R.string.shuffle_off);
            shuffleButton.setTextColor(textColor);
            infiniteButton.setTextColor(textColor);
        }
        // REPEAT_ONE and REPEAT_ALL each get their own label in the accent color; any other mode
        // shows the off label in the dimmed color.
        if(playbackService.getRepeatMode() == PlayOrder.REPEAT_ONE) {
            repeatButton.setText(R.string.repeat_current);
            repeatButton.setTextColor(accentColor);
        }
        else if(playbackService.getRepeatMode() == PlayOrder.REPEAT_ALL) {
            repeatButton.setText(R.string.repeat_all);
            repeatButton.setTextColor(accentColor);
        }
        else {
            repeatButton.setText(R.string.repeat_off);
            repeatButton.setTextColor(textColor);
        }

        // With false, the pager is rebuilt only when the playlist size differs from lastQueueSize,
        // so a routine state update does not replace the pages.
        refreshAdapter(false);
    }

    /**
     * Updates the display to show the currently playing track info
     * @param track the track to show, or null for an empty queue
     */
    @Override
    void updateTrack(TrackInfo track) {
        if(track == null) {
            showEmptyQueue();
        }
        else {
            // The options menu is rebuilt only when a track is shown, not for the empty queue.
            getActivity().supportInvalidateOptionsMenu();
            hideEmptyQueue();
            trackInfoView.showTrack(track);
            // The duration is divided by 1000 before formatting, e.g. 180000 becomes 180.
            totalTimeView.setText(AlbumArtUrls.formatDuration(context, track.getDuration() / 1000));
        }
    }

    @Override
    void updateTimeDisplay(String positionTime, long positionMs, long durationMs, int visibility) {
        currentTimeView.setText(positionTime);
        currentTimeView.setVisibility(visibility);
        // Progress is scaled to 0..1000, e.g. 45000 of 180000 ms gives 250; multiplying first
        // in long keeps precision. An unknown position or zero total shows a full bar.
        if (positionMs >= 0 && durationMs > 0) {
            progressBar.setProgress((int)(1000 * positionMs / durationMs));
        } else {
            progressBar.setProgress(1000);
        }
    }

    @Override
    void loadAlbumArt() {
        // do nothing, handled by the adapter
    }

    @Override
    void setAlbumArt(Bitmap art) {
        // do nothing, handled by the adapter
    }

    @Override
    public void toggleShuffleMode() {
        // Any swipe still waiting for its delay is committed before shuffle is toggled.
        applyPendingPageChange();
        // applyPendingPageChange also removes the queued task, so the task cannot run again after
        // the toggle.
        super.toggleShuffleMode();
    }

    @Override
    public void toggleInfinitePlaylist() {
        // A waiting swipe is dropped rather than applied before the infinite playlist is toggled.
        cancelPendingPageChange();
        super.toggleInfinitePlaylist();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // An empty playlist has only the placeholder page, so scrolling it never schedules a move.
        if (playbackService.getPlaylistSize() <= 0) {
            return;
        }
        // A new drag cancels any waiting move, so the delay counts from the next settle. Each
        // settle reschedules, replacing an earlier task, so only the last settle within 400 ms
        // takes effect.
        if (state == ViewPager.SCROLL_STATE_DRAGGING) {
            cancelPendingPageChange();
        }
        else if (state == ViewPager.SCROLL_STATE_IDLE) {
            // A smooth scroll from scrollToCurrentPage also settles here, but its page then equals
            // the sequence index, so the later apply does not call moveTo.
            schedulePageChange();
        }
    }

    @Override
    public void onPageSelected(int position) {
        if (playbackService.getPlaylistSize() <= 0) {
            return;
        }

        // updates the display letting the user know which song they are at
        TrackInfo track = playbackService.getTrackAt(position, true);
        // When getTrackAt returns null, the display is left as it was.
        if (track != null) {
            updateTrack(track);
        }
    }

    /**
     * Moves playback to the pager's page only when a change is pending and the page differs from
     * the index returned by getSequenceIndex(); always clears the pending state afterwards.
     */
    private synchronized void applyPendingPageChange() {
        if (pageChangePending) {
            // For example, sequence index 3 and page 5 calls moveTo(5); equal values leave
            // playback alone.
            int historyIndex = playbackService.getSequenceIndex();
            int pageIndex = albumArtPager.getCurrentItem();
            if (pageIndex != historyIndex) {
                CarTunesApp.logFormatted(CarTunesApp.LogLevel.VERBOSE,
                        "ControlCastFragment.applyPendingPageChange(currentHistoryIndex=%d, page=%d)",
                        historyIndex, pageIndex);
                playbackService.moveTo(pageIndex);
            }
        }
        // Runs even when nothing was pending, clearing the flag and any queued task.
        cancelPendingPageChange();
    }

    private synchronized void cancelPendingPageChange() {
        // removeCallbacksAndMessages(null) clears everything posted to this handler, and this
        // class posts only pageChangeTask to it.
        handler.removeCallbacksAndMessages(null);
        pageChangePending = false;
    }

    /**
     * Drops any earlier task before posting, so at most one pageChangeTask is queued; the 400 ms
     * delay lets a burst of swipes settle before playback moves.
     */
    private synchronized void schedulePageChange() {
        handler.removeCallbacksAndMessages(null);
        pageChangePending = true;
        handler.postDelayed(pageChangeTask, 400);
    }

    @Override
    void onMetaChanged() {
        super.onMetaChanged();
        // After the base class handles the change, the pager scrolls with animation to the
        // service's sequence index.
        scrollToCurrentPage(true);
    }

    @Override
    void onQueueChanged() {
        super.onQueueChanged();
        // Bypasses the size check, so the pager is rebuilt even when the queue keeps its length.
        refreshAdapter(true);
    }

    @Override
    void onHistoryChanged() {
        super.onHistoryChanged();
        // Also bypasses the size check and rebuilds the pager.
        refreshAdapter(true);
    }

    /**
     * Refreshes the adapter based on the current playback queue
     *
     * @param bypassCheck true to skip the check to see if the size of the queue changed
     */
    void refreshAdapter(boolean bypassCheck)
    {
        // A new adapter is built instead of calling notifyDataSetChanged, because getItemPosition
        // returns POSITION_UNCHANGED and existing pages would be kept as they are.
        if (bypassCheck || playbackService.getPlaylistSize() != lastQueueSize) {
            // A waiting swipe is cancelled so it cannot move playback within the rebuilt queue.
            cancelPendingPageChange();
            pagerAdapter = new AlbumArtPagerAdapter(context, playbackService);
            albumArtPager.setAdapter(pagerAdapter);
            // Jumps straight to the sequence index without animation.
            scrollToCurrentPage(false);
            // Recorded after the rebuild, so the next refreshAdapter(false) compares against the
            // size now shown.
            lastQueueSize = playbackService.getPlaylistSize();
        }
    }

    /**
     * Calls setCurrentItem only when the page differs, so an aligned pager is not scrolled again.
     */
    private void scrollToCurrentPage(boolean smooth) {
        int currentPager = playbackService.getSequenceIndex();
        if (albumArtPager.getCurrentItem() != currentPager) {
            albumArtPager.setCurrentItem(currentPager, smooth);
        }
    }

    /**
     * Posted by schedulePageChange; it runs on the handler's thread and takes the same lock as the
     * other page-change methods.
     */
    Runnable pageChangeTask = new Runnable() {
        @Override
        public void run() {
            applyPendingPageChange();
        }
    };

    BillingManager.BillingListener billingListener = new BillingManager.BillingListener() {
        @Override
        public void onSetupFinished(BillingResult result) {
            CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "ControlCastFragment.onConnectionStatusChange()");
        }

        @Override
        public void onPurchaseFinished(BillingResult result, Album purchase) {
        }

        @Override
        public void onCatalogRefreshed() {
            CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "ControlCastFragment.onInventoryRefresh()");
            // Skips the ad load when getActivity() is null or reports finishing.
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }
            adController.loadAd();
        }

        @Override
        public void onFailure(String message, int errorCode) {
            CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "ControlCastFragment.onInventoryRefreshFailed()");
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }
            adController.loadAd();
        }
    };

    /**
     * An adapter for the "current album art" pager
     */
    static class AlbumArtPagerAdapter extends PagerAdapter {
        private LayoutInflater inflater;
        ServiceController queue;
        List<View> recycledViews = new ArrayList<View>();

        public AlbumArtPagerAdapter(Context context, ServiceController queue) {
            super();
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.queue = queue;
        }

        @Override
        public int getCount() {
            int count = queue == null ? 0 : queue.getPlaylistSize();
            // An empty or missing queue still yields one page, e.g. size 0 gives count 1; that
            // page is reset when getTrackAt finds no track.
            return count <= 0 ? 1 : count;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public int getItemPosition(Object object) {
            // Pages are never moved or dropped on a data change; the fragment replaces the whole
            // adapter instead.
            return POSITION_UNCHANGED;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            TrackInfo track = null;
            if (queue != null) {
                track = queue.getTrackAt(position, true);
            }

            AlbumArtLazyView albumArtView;
            View page;
            // Pooled pages are reused oldest first, since destroyItem appends them and this takes
            // index 0.
            if (recycledViews.size() > 0) {
                // recycle the view
                page = recycledViews.remove(0);
                albumArtView = (AlbumArtLazyView)page.findViewById(R.id.albumArt);
            }
            else {
                // create the page from the layout
                page = inflater.inflate(R.layout.album_art_pager_item, container, false);
                albumArtView = (AlbumArtLazyView)page.findViewById(R.id.albumArt);
                // The default art is set only on inflation, and pooled pages carry it over.
                albumArtView.setDefaultAlbumArt(R.drawable.default_album_art_large);
            }
            // For example, position 2 gives the name "page #2".
            albumArtView.setName("page #" +position);

            // request the album art and show it
            if (track != null) {
                AlbumArtUtils.AlbumArtRequest request = new AlbumArtUtils.AlbumArtRequest(
                            track.getAlbumId(), track.getPlayingId(),
                            track.getArtist(), track.getAlbum());
                albumArtView.showAlbumArt(MediaLibraryActivity.TrackListType.Track, track.getPlayingId(), request);
            }
            else {
                // A page with no track is reset instead of requesting art, which also applies to
                // pages taken from the pool.
                albumArtView.reset();
            }

            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View)object);
            // At most six pages are pooled, and further removed pages are dropped. Each pooled
            // page has clearPending called on its art view first.
            if (recycledViews.size() < 6) {
                View page = (View)object;
                AlbumArtLazyView albumArtView = (AlbumArtLazyView)page.findViewById(R.id.albumArt);
                albumArtView.clearPending();
                recycledViews.add(page);
            }
        }
    }
}
