package com.selnenix.cartunes.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.selnenix.cartunes.AlbumArtUrls;
import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.CarTunesApp.LogLevel;
import com.selnenix.cartunes.activities.MediaLibraryActivity.TrackListType;
import com.selnenix.cartunes.activities.TrackListActivity;
import com.selnenix.cartunes.activities.VoiceSearch;
import com.selnenix.cartunes.albumart.AlbumArtCache;
import com.selnenix.cartunes.albumart.AlbumArtListener;
import com.selnenix.cartunes.albumart.AlbumArtLoader;
import com.selnenix.cartunes.albumart.AlbumArtUtils;
import com.selnenix.cartunes.adapters.TrackInfo;
import com.selnenix.cartunes.engine.ClientTracker;
import com.selnenix.cartunes.engine.PlayState.PlayStateEvent;
import com.selnenix.cartunes.engine.PlaybackListener;
import com.selnenix.cartunes.engine.ServiceController;
import com.selnenix.cartunes.engine.ServiceController.ControllerProvider;
import com.selnenix.cartunes.free.R;
import com.selnenix.cartunes.colorfilter.ThemeManager;
import com.selnenix.cartunes.search.VoiceSearcher;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Base class for fragments that display a view of the play-state or control of the play back
 * service.
 */
public abstract class PlaybackControlFragment extends android.support.v4.app.Fragment
{
	/** The service touchpoint. */
    ServiceController playbackService;
    Context context;
    
    // cached
    private long duration;
    private long lastSeekTime;
    private long lastAlbumId;
    /**
     * This holds either View.VISIBLE or View.INVISIBLE. While paused it flips on each tick to
     * blink the colon.
     */
    private int timeColonVisibility = View.VISIBLE;
    /**
     * -1 means no seek is being applied. updateProgress() then reads the position from the
     * service.
     */
    private long seekPosition = -1;
    private boolean seeking = false;
    private long lastUpdateTime = 0;
    // loaded
    boolean voiceSearchEnabled = false;
    /**
     * Stays -1 until loaded. While it is negative, showAlbumArt hides the image.
     */
    float albumArtBlur = -1;
    
    
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Listeners and loaders use this context. It stays null until this runs, which
        // onMetaChanged checks for.
        this.context = context;
    }

    /** {@inheritDoc} */
    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);

        android.support.v4.app.FragmentActivity activity = getActivity();
        
        try {
        	// The host activity must implement ControllerProvider. Any other activity ends in a
        	// ClassCastException here.
        	playbackService = (((ControllerProvider) activity).getController());
        }
        catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onStart() {
        super.onStart();
        // Both values are reread each time this runs. launchVoiceSearch uses the first, and
        // showAlbumArt is gated by the second.
        voiceSearchEnabled = VoiceSearch.isVoiceSearchAvailable(context);
        albumArtBlur = ThemeManager.getInstance().resolveAttrValue(R.attr.backgroundAlbumArtBlur).intValue();
    }    
    
    /** {@inheritDoc} */
    @Override
    public void onPause() {
        super.onPause();

        // Stop the pending progress updates.
        updateHandler.removeMessages(TICK_MSG);

        // This is paired with addListener in onResume(), so play-state events arrive only between the two
        // calls.
        ClientTracker.removeListener(playbackListener);
    }

    /** {@inheritDoc} */
    @Override
    public void onResume() {
        super.onResume();

        ClientTracker.addListener(playbackListener);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	// Track items appear only when a track is current (id >= 0) and shuffle is off. Their ids
    	// 1, 5 and 10 must match the cases in onOptionsItemSelected.
    	if (playbackService.getCurrentTrackId() >= 0) {
    		if (!playbackService.isManualSkip()) {
    			// 1: add to playlist
    			SubMenu sub = menu.addSubMenu(0, 1, 0, R.string.add_to_playlist);
    			// A failure while building the playlist submenu is only logged, so the rest of the
    			// menu still shows.
    			try {
    				AlbumArtUrls.populatePlaylistMenu(context, sub);
    			}
    			catch (Exception e) {
    				CarTunesApp.logException(e);
    			}
    			// 5: use as ringtone, 10: delete
    			menu.add(1, 5, 0, R.string.ringtone_menu);
    			menu.add(1, 10, 0, R.string.delete_item);
    		}
    	}

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean returnStatus = true;
    	
    	switch (item.getItemId()) {
    		// new playlist
    		case 4: {
    			// Request code 4 brings the new playlist back to case 4 of onActivityResult(int, int, Intent),
    			// which adds the current track to it.
    			PlaylistNameDialog.showCreateDialog(getFragmentManager(), this, 4);
    			break;
    		}

    		// playlist selected
    		case 3: {
    			long [] list = new long[1];
    			list[0] = playbackService.getCurrentTrackId();
    			// The chosen playlist id travels in the item intent's "playlist" extra. It is 0
    			// when the extra is absent.
    			long playlist = item.getIntent().getLongExtra("playlist", 0);
    			AlbumArtUrls.addToPlaylist(context, list, playlist);
    			break;
    		}

    		// use as ringtone
    		case 5: {
    			AlbumArtUrls.setRingtone(getActivity(), playbackService.getCurrentTrackId());
            	break;
    		}

    		// delete item
    		case 10: {
            	final TrackInfo track = playbackService.getCurrentTrack();
            	long [] playlistList = new long[1];
            	playlistList[0] = track.getPlayingId();
        		DeleteItemsDialogFragment.showDeleteDialog(this, getString(R.string.delete_song_desc, track.getTitle()), playlistList);
            	break;
    		}

			default: {
				returnStatus = super.onOptionsItemSelected(item);
			}
    	}
    	
    	return returnStatus;
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
        	// voice recognition result
        	case VoiceSearch.VOICE_RECOGNITION_REQUEST_CODE: {
        		// Fill in the list view with the response from the speech recognition.
        		if (resultCode == Activity.RESULT_OK) {
        			// Results are acted on only when storage permission is granted; otherwise they
        			// are dropped.
        			if (CarTunesApp.checkStoragePermission(context)) {
        				// An array of possible matches are returned
        				ArrayList<String> voiceMatches = intent.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
        				if (!VoiceSearch.handleResults(getActivity(), playbackService, null, voiceMatches)) {
        					VoiceSearcher.announceNoResults(getActivity());
        				}
        			}
        		}
                else {
                    // Any result other than RESULT_OK, including a cancel, resumes playback
                    // that was paused for the voice search.
                    playbackService.resumeAfterVoiceSearch();
                }
        		break;
        	}
            // new playlist created
            case 4: {
                if (resultCode == Activity.RESULT_OK) {
                    Uri uri = intent.getData();
                    if (uri != null) {
                        long [] list = new long[1];
                        list[0] = playbackService.getCurrentTrackId();
                        // The new playlist id is the last path segment of the URI. parseInt throws
                        // NumberFormatException if that segment is not numeric.
                        int playlist = Integer.parseInt(uri.getLastPathSegment());
                        AlbumArtUrls.addToPlaylist(context, list, playlist);
                    }
                }
                break;
            }
        }
    }
    public void playPrevious() {
        playbackService.doPrev(false);
    }

    public void playNext() {
        playbackService.doNext();
    }

    public void togglePlayPause() {
        playbackService.doPauseResume();
        // Refreshing right away shows the new state without waiting for the next tick.
        updateProgress();
        updateControls();
    }

    public void launchVoiceSearch() {
        VoiceSearch.startVoiceRecognition(getActivity(), playbackService, this, voiceSearchEnabled);
    }

    public void showNowPlaying() {
        TrackListActivity.launchNowPlaying(getActivity());
    }

	public void toggleShuffleMode() {
        playbackService.toggleShuffleMode();
		updateControls();
	}

	public void cycleRepeatMode() {
		playbackService.cycleRepeatMode();
		updateControls();
	}

	public void toggleInfinitePlaylist() {
		playbackService.toggleInfinitePlaylist();
		updateControls();
	}


    /**
     * Shows the album art with a blur applied.
     * @param albumArt The bitmap that was loaded.
     */
    void showAlbumArt(ImageView albumArtImageView, Bitmap albumArt) {
        // Art shows only when the view exists and the blur has been loaded (non-negative). In
        // every other case the view is hidden.
        if ((albumArtImageView != null) && (albumArtBlur >= 0)) {
        	albumArtImageView.setVisibility(View.VISIBLE);
            
            if (albumArt == null) {
            	// Falls back to the default art. If that is null too, the view is hidden below.
            	albumArt = AlbumArtUtils.getDefaultArt(context);
            }

            if (albumArt != null) {
            	// The theme value is scaled by a quarter, so a blur of 20 is passed as 5.
            	Bitmap updatedAlbumArt = AlbumArtUtils.blurBitmap(context, albumArt, albumArtBlur*.25F);
            	albumArtImageView.setImageBitmap(updatedAlbumArt);
            }
            else {
            	albumArtImageView.setVisibility(View.GONE);
            }
        }
        else if (albumArtImageView != null) {
        	albumArtImageView.setVisibility(View.GONE);
        }
    }

    /** The listener for when the user is changing the seek bar position. */
    SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
    	// -1 means no move has been applied since the touch began, so the first move always passes
    	// the 5-step filter.
    	private int lastProgress = -1;
    	private long trackId;
        private boolean tracking = false;
        
        /** {@inheritDoc} */
        public void onStartTrackingTouch(SeekBar bar) {
            lastSeekTime = 0;
            tracking = true;
            lastProgress=-1;
            trackId = playbackService.getCurrentTrackId();
        }

        /** {@inheritDoc} */
        public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
            // Only user moves are considered: the first one of a touch, or any at least 5 steps
            // away from the last applied one.
            if (fromuser && (lastProgress<0 || Math.abs(lastProgress - progress) >= 5)) {
                long now = SystemClock.elapsedRealtime();
                // If the track ID has changed, the user must have pressed either "next" or "previous"
                // and we should prevent seeking to the track start, and rather resume
                // at the new track position (i.e. Either beginning or resume-point).
                if (trackId < 0 || trackId == playbackService.getCurrentTrackId() || now - lastSeekTime >= 1000) {
                	lastProgress=progress;
                	// Seeks are throttled to one per 90 ms. lastSeekTime was reset to 0 on touch
                	// start, so the first seek is never held back.
                	if (now - lastSeekTime > 90) {
                		lastSeekTime = now;
                		// The bar spans 0..1000. With a duration of 240000 ms, progress 250 gives
                		// 60000 ms.
                		seekPosition = duration * progress / 1000;
                		playbackService.seekTo((int) seekPosition);
                		updateProgress();
                		// Cleared once the display shows the seek, so later ticks read the
                		// position from the service again.
                		seekPosition = -1;
                	}
                }
            }
        }

        /** {@inheritDoc} */
        public void onStopTrackingTouch(SeekBar bar) {
        	playbackService.onPlaybackChanged();
        	seekPosition = -1;
            tracking = false;
        }
    };    
    
    /**
     * Each TICK_MSG refreshes the display and posts the next tick with the delay updateProgress
     * returns. The chain runs until the message is removed or scheduleUpdate declines to post.
     */
    private final Handler updateHandler = new Handler() {
    	
        /** {@inheritDoc} */
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case TICK_MSG:
                    long delay = updateProgress();
                    scheduleUpdate(delay);
                    break;

                default:
                    break;
            }
        }
    };

    
    /**
     * Refreshes the current time display to keep it in sync with the music.
     *
     * @return the number of milliseconds until the next update (to maintain an accurate reading)
     */
    long updateProgress() {
        long remaining;
        final long total;
        
        long pos;
        total = duration;

        // During a drag the seek position is shown. Otherwise the value comes from the service.
        if (seekPosition < 0) {
            pos = playbackService.getPosition();
        }
        else {
        	pos = seekPosition;
        }
        
        // The remaining milliseconds until the elapsed time rolls over
        // again
        remaining = 1000 - (pos % 1000);

        // For pos 61250, remaining is 750, so the next tick lands just as the shown second
        // changes.
        final String position;
        
        // A negative position or an unknown total shows dashes and keeps the whole-second delay.
        if (pos < 0 || total <= 0) {
            // "--:--"
            position = "--:--";
        }
        else {
            // "0:59"
            position = AlbumArtUrls.formatDuration(context, pos/1000);

            // Set colon visibility to make it blink
            if (playbackService.isPlaying()) {
            	// While playing, the colon stays visible. While paused, it flips every 500 ms,
            	// which blinks it once per second.
            	timeColonVisibility = View.VISIBLE;
            }
            else {
            	// Reverse the last visibility setting
            	if (timeColonVisibility == View.VISIBLE) {
            		timeColonVisibility = View.INVISIBLE;
            	}
            	else {
            		timeColonVisibility = View.VISIBLE;
            	}

            	//normal update is at next 500ms
            	remaining = 500;
            }
        }

        updateTimeDisplay(position, pos, total, timeColonVisibility);

        return remaining;
    }

    /**
     * Schedules the next progress update.
     *
     * @param delay The delay in milliseconds
     */
    private void scheduleUpdate(long delay) {
        // When isVisible() is false nothing is posted, which ends the tick chain.
        if (isVisible()) {
            Message msg = updateHandler.obtainMessage(TICK_MSG);
            // Any queued tick is removed first, so at most one TICK_MSG is ever pending.
            updateHandler.removeMessages(TICK_MSG);
            updateHandler.sendMessageDelayed(msg, delay);
        }
    }
    
    void onHistoryChanged() {
    }

    void onQueueChanged() {
    }

    abstract void updateTimeDisplay(String position, long pos, long total, int visibility);

    abstract void updateTrack(TrackInfo track);

    abstract void updateControls();

    abstract void setAlbumArt(Bitmap bitmap);
    

    /**
     * Loads album art for the currently-playing item.
     */
    void loadAlbumArt() {
        TrackInfo track = playbackService.getCurrentTrack();
        
        if (track != null) {
            String path = track.getPath();
            long playingId = track.getPlayingId();
            // The locale is fixed to English so that case folding of the scheme does not depend on
            // the device language.
            if (playingId < 0 && path != null && path.toLowerCase(Locale.ENGLISH).startsWith("http://")) {
                setAlbumArt(null);
            }
        	
        	if (isNewAlbum(track.getAlbumId())) {
                CarTunesApp.log(LogLevel.VERBOSE, "AbstractPlaybackControl.onMetaChanged(): " +
                        "isNewAlbum=true");
        		// The old art is cleared before the load starts, so the previous album does not
        		// stay on screen while the new one loads.
        		setAlbumArt(null);
	
	        	AlbumArtUtils.AlbumArtRequest request = new AlbumArtUtils.AlbumArtRequest(
	                track.getAlbumId(),
	                track.getPlayingId(),
	                track.getArtist(),
	                track.getAlbum());
	
	        	AlbumArtLoader artLoader = AlbumArtLoader.getInstance(context);
	
	        	artLoader.loadAlbum(TrackListType.Track, playingId, request, albumArtListener);
	
	        	// Recorded when the load starts, not when it finishes, so a repeat call for the
	        	// same album does not load it again.
	        	lastAlbumId = track.getAlbumId();
        	}
        }
        else {
        	setAlbumArt(null);
        }
    }
    
    final AlbumArtListener albumArtListener = new AlbumArtListener() {
        private com.nostra13.universalimageloader.core.imageaware.NonViewAware options;

        @Override
        public ImageView getImageView() {
            // No view is bound here. The bitmap arrives through onLoadingComplete, which
            // hands it to setAlbumArt.
            return null;
        }

        @Override
        public Context getContext() {
            return context;
        }

        @Override
        public void showDefaultArt() {
        }

        @Override
        public com.nostra13.universalimageloader.core.imageaware.ImageAware getFallbackImage() {
            // Built once on first use. The size is 128 dp in pixels: 256 px at density 2.0.
            if (options == null) {
                int imageSize = (int)(getContext().getResources().getDisplayMetrics().density * 128);
                options = new com.nostra13.universalimageloader.core.imageaware.NonViewAware(new com.nostra13.universalimageloader.core.assist.ImageSize(imageSize, imageSize), com.nostra13.universalimageloader.core.assist.ViewScaleType.CROP);
            }
            return options;
        }

    	@Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // Method called when album art has been loaded
            CarTunesApp.log(LogLevel.VERBOSE, "ControlWheelFragment.mAlbumArtListener.onLoadingComplete()");
    		setAlbumArt(loadedImage);
    	}
    };    
    
    /**
     * A negative album id always counts as new, so tracks without an album reload their art every
     * time.
     */
    private boolean isNewAlbum(long newAlbumId) {
        return ((lastAlbumId != newAlbumId) || (newAlbumId < 0));
    }

    void onMetaChanged() {
        // Update the title, artist text for the new track/stream.
        final TrackInfo track = playbackService.getCurrentTrack();
        updateTrack(track);
        
        // Set the total time and adjust views.
        if (track != null) {
            duration = track.getDuration(); 
        }
        else if (track == null && context != null) {
        	// With no track, the art cache is cleared. The context check covers calls made before
        	// onAttach has run.
        	AlbumArtCache artCache = AlbumArtCache.getInstance(context);
        	artCache.clear();
        }
 
        loadAlbumArt();
    }
    
    /**
     * Receives play state changes from the ClientTracker.
     */
    private PlaybackListener playbackListener = new PlaybackListener() {
        /** {@inheritDoc} */
    	@Override
        public void onPlayStateChanged(final PlayStateEvent event) {
            if (event.equals(PlayStateEvent.META_CHANGED)) {
                onMetaChanged();
                // A 1 ms delay restarts ticking almost at once for the new track.
                scheduleUpdate(1);
            }
            else if (event.equals(PlayStateEvent.PLAYBACK_COMPLETE)) {
            	updateControls();
            }
            else if (event.equals(PlayStateEvent.PLAYSTATE_CHANGED)) {
            	updateControls();
            }
            else if (event.equals(PlayStateEvent.QUEUE_CHANGED)) {
                onQueueChanged();
            }
            else if (event.equals(PlayStateEvent.HISTORY_CHANGED)) {
                onHistoryChanged();
            }
        }

        @Override
		public void onRefresh() {
            // A refresh redraws everything, then restarts the tick chain with the delay
            // updateProgress returns.
            onQueueChanged();
            onMetaChanged();
            updateControls();
            long delay = updateProgress();
            scheduleUpdate(delay);
        }
    };

    
    /** Message id of the progress update. */
    private static final int TICK_MSG = 0x08a;
}
