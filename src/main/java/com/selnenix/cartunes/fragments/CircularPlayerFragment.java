/*
 * Drives a now-playing screen built around one circular control view. It fills in track text,
 * elapsed and total time, a 0..1000 progress bar and album art when the base playback fragment
 * calls updateTrack, updateTimeDisplay, updateControls and setAlbumArt. Views are looked up once
 * in onCreateView and kept in fields, so every update method relies on that having run first.
 * Between onStart and onStop the fragment listens to the billing manager: a stale catalog triggers
 * a refresh whose success or failure callback loads the banner ad, and otherwise the ad loads at
 * once. The control's full-screen mode is saved on pause and restored on resume.
 */
package com.selnenix.cartunes.fragments;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selnenix.cartunes.AlbumArtUrls;
import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.ads.BannerAdManager;
import com.selnenix.cartunes.adapters.TrackInfo;
import com.selnenix.cartunes.catalog.Album;
import com.selnenix.cartunes.catalog.BillingManager;
import com.selnenix.cartunes.catalog.BillingResult;
import com.selnenix.cartunes.controls.CircularControlView;
import com.selnenix.cartunes.free.R;
import com.selnenix.cartunes.view.TrackTextHolder;

public class CircularPlayerFragment extends PlaybackControlFragment {

    /**
     * Receives repeat, shuffle, playing and album art state from updateControls and setAlbumArt,
     * and takes touch input only while the queue is empty.
     */
    private CircularControlView circularControl;
    private BillingManager billingManager;
    /**
     * Created hidden in onCreateView; the ad is loaded from onStart or from the billing callbacks,
     * and the manager is destroyed in onDestroy.
     */
    BannerAdManager adController;

    /** Main user interface views */
    private TrackTextHolder trackInfoView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ProgressBar progressBar;
    private View progressContainer;
    private View emptyQueueView;
    private ImageView backgroundArt;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // create the view
        View returnView = inflater.inflate(R.layout.circular_player, parent, false);

        // time displays
        currentTimeView = (TextView)returnView.findViewById(R.id.currenttime);
        totalTimeView = (TextView)returnView.findViewById(R.id.totaltime);

        // progress views
        progressBar = (ProgressBar)returnView.findViewById(android.R.id.progress);
        progressContainer = returnView.findViewById(R.id.progressBar);

        // empty queue message and background album art
        emptyQueueView = returnView.findViewById(R.id.emptyQueueMessage);
        backgroundArt = (ImageView)returnView.findViewById(R.id.backgroundAlbumArt);
        trackInfoView = new TrackTextHolder(context, returnView);

        // custom circular control
        circularControl = (CircularControlView)returnView.findViewById(R.id.customControl);
        circularControl.setPlaybackFragment(this);

        // update progress bar
        if (progressBar instanceof SeekBar) {
            ((SeekBar)progressBar).setOnSeekBarChangeListener(seekListener);
        }
        // The maximum of 1000 matches the scale that updateTimeDisplay computes.
        progressBar.setMax(1000);

        // fetch the cast manager
        billingManager = CarTunesApp.getInstance(context).getPlayerEngine();

        // configure the banner ad at the bottom
        View adView = returnView.findViewById(R.id.adView);
        adController = new BannerAdManager(adView, null);
        adController.setAdVisibility(false);
        return returnView;
    }

    @Override
    public void onResume() {
        // Full screen mode is saved in onPause() and restored here, so it survives pause and resume.
        super.onResume();
        if (circularControl != null) {
            circularControl.markResumeTime();
            circularControl.restoreFullScreenMode();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (circularControl != null) {
            circularControl.saveFullScreenMode();
        }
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
        // Removed here to balance the addListener in onStart().
        billingManager.removeListener(billingListener);
    }

    @Override
    public void onDestroy() {
        adController.destroy();
        super.onDestroy();
    }

    /**
     * In landscape, moves the divider and the controls container to the start or end of the
     * container's parent, as the reversedLandscape preference says. Nothing happens in portrait or
     * when the layout lacks either view. With reversal on, both are inserted at index 0 with the
     * container last, giving container, divider, rest; otherwise both are appended, giving rest,
     * divider, container.
     */
    private void updateLandscapeControls() {
        boolean isLandscape = getResources().getBoolean(R.bool.isLandscape);
        SharedPreferences cartunesPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        final View divider = getView().findViewById(R.id.landscapeControlsDivider);
        final View controlsContainer = getView().findViewById(R.id.landscapeControlsContainer);
        if (!isLandscape || divider == null || controlsContainer == null) {
            return;
        }

        boolean reverseOrder = cartunesPreferences.getBoolean("reversedLandscape", false);
        ViewGroup containerView = (ViewGroup) controlsContainer.getParent();
        // Both are removed first because addView throws for a child that already has a parent;
        // this also lets each onStart run the method again.
        containerView.removeView(divider);
        containerView.removeView(controlsContainer);
        if (reverseOrder) {
            containerView.addView(divider, 0);
            containerView.addView(controlsContainer, 0);
        }
        else {
            containerView.addView(divider);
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
        // Touch on the circular control is turned on only for the empty queue and turned off again
        // in hideEmptyQueue.
        circularControl.touchEnabled = true;
        circularControl.setAlbum(null);
    }

    /**
     * Hides the empty queue view
     */
    private void hideEmptyQueue() {
        progressContainer.setVisibility(View.VISIBLE);
        emptyQueueView.setVisibility(View.GONE);
        circularControl.touchEnabled = false;
    }

    @Override
    void updateControls() {
        // Repeat and shuffle are written straight into the control's fields, while the playing
        // state goes through setPlaying.
        circularControl.repeatState = playbackService.getRepeatMode();
        circularControl.shuffleState = playbackService.getShuffleMode();
        circularControl.setPlaying(playbackService.isPlaying());
    }

    @Override
    void setAlbumArt(Bitmap art) {
        circularControl.setAlbum(art);
        // backgroundArt is null when the inflated layout has no view with that id, so it is
        // updated only when found.
        if (backgroundArt != null) {
            showAlbumArt(backgroundArt, art);
        }
    }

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
        // Progress is scaled to 0..1000, e.g. 45000 of 180000 ms gives 250; an unknown
        // position or zero total shows a full bar.
        if (positionMs >= 0 && durationMs > 0) {
            // positionMs is a long, so 1000 * positionMs is computed in long before dividing, and
            // the int cast only sees the scaled result.
            progressBar.setProgress((int)(1000 * positionMs / durationMs));
        } else {
            progressBar.setProgress(1000);
        }
    }

    BillingManager.BillingListener billingListener = new BillingManager.BillingListener() {
        @Override
        public void onSetupFinished(BillingResult result) {
            CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "PlaybackControlFragment.onConnectionStatusChange()");
        }

        @Override
        public void onPurchaseFinished(BillingResult result, Album purchase) {
        }

        @Override
        public void onCatalogRefreshed() {
            CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "PlaybackControlFragment.onInventoryRefresh()");
            // Skips the ad load when getActivity() is null or reports finishing.
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }
            adController.loadAd();
        }

        @Override
        public void onFailure(String message, int errorCode) {
            CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "PlaybackControlFragment.onInventoryRefreshFailed()");
            // Uses the same activity check as onCatalogRefreshed, so the ad still loads after a
            // failed refresh unless the activity is gone or finishing.
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }
            adController.loadAd();
        }
    };
}
