/*
 * Holds the current track and the queue for a PlaybackEngine, and opens tracks on the engine's
 * decoder when the queue position changes. openQueuePosition stops the old track, which saves a
 * podcast bookmark and scrobbles. It then resolves the queue entry's id to a TrackInfo through a
 * media query and opens it by file path, falling back to the content URI. On failure it skips
 * ahead a bounded number of times. openUri opens an arbitrary URI without touching the queue. Both
 * queries share one column projection and build tracks through readTrack.
 */
package com.selnenix.cartunes.engine;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.selnenix.cartunes.AlbumArtUrls;
import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.adapters.TrackInfo;
import com.selnenix.cartunes.free.R;
import com.selnenix.cartunes.plugins.LastFmUtils;

public class NowPlaying {
	private Context context;
    /**
     * Counts consecutive failed opens across calls to openQueuePosition; it goes back to 0 after a
     * successful open or when the failure toast is shown.
     */
    private int openRetries = 0;
    TrackInfo currentTrack;
    NowPlayingList queue;
    PlaybackEngine engine;

    /**
     * Projection shared by queryTrackById and queryTrack; readTrack finds each column by name with
     * getColumnIndexOrThrow, so the index comments are not used for reading.
     */
    static String[] columns = new String[] {
    	 "_id", //0
	     "artist", //1
	     "album", //2
	     "title", //3
	     "track", //4
	     "year", //5
	     "duration", //6
	     "_data", //7 
	     "mime_type", //8
	     "album_id", //9
	     "artist_id", //10
	     "is_podcast", //11
	     "mime_type", //12
	     "bookmark" //13
}; 

	public NowPlaying(Context context, PlaybackEngine engine) {
		this.context = context;
		this.engine = engine;
		this.queue = new NowPlayingList(this.engine);
	}
	
	/**
	 * Takes this instance's lock, so clearing cannot interleave with openQueuePosition or openUri
	 * on another thread.
	 */
	synchronized void resetTrack() {
		this.currentTrack = null;
		this.queue.clear();
	}
	
	void reset() {
		resetTrack();
	}
	
	NowPlayingList getQueue() {
		return this.queue;
	}
	
	public long getPosition() {
		// Position and duration come live from the decoder, not from the stored track;
		// saveBookmark compares them against millisecond thresholds.
		return this.engine.getDecoder().getPosition();
	}
	
	long getDuration() {
		return this.engine.getDecoder().getDuration();
	}
	
	/**
	 * Bookmark saving, decoder stop and scrobbling happen only when decoder.isInitialized() is true.
	 */
	void stopTrack() {
		if(engine.getDecoder().isInitialized()) {
			CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "NowPlaying.stopTrack(): Checking scrobble data due to STOP");
			this.saveBookmark();
			engine.getDecoder().stop();
			notifyScrobble();
		}
	}
	
	synchronized void openQueuePosition(int newPosition, int seekPosition) {
		// Runs before the position moves, so the bookmark and scrobble still refer to the outgoing
		// currentTrack.
		stopTrack();
        
		long id = this.queue.setNowPlayingPosition(newPosition);
        // Clears the manual-skip flag that PlaybackTransaction.commit checks before its near-end
        // auto-skip.
        engine.getPlayOrder().setManualSkip(false);

        // A negative id means no track at that position; currentTrack becomes null and the decoder
        // is left stopped with nothing opened.
        if (id >= 0) {
        	currentTrack = this.queryTrackById(id);
        } else {
        	currentTrack = null;
        }
        
        DecoderManager decoder = engine.getDecoder();
        if(currentTrack != null) {
        	CarTunesApp.logFormatted(CarTunesApp.LogLevel.VERBOSE, "NowPlaying.openQueuePosition(newPosition=%d, id=%d, track=%s)", newPosition, id, currentTrack.getTitle());
			
        	decoder.onNextItemChanged();
        	
        	if(currentTrack.getPath() != null) {
        		decoder.setDataSource(currentTrack.getPath(), seekPosition);
			}
			
			// Falls back to the content URI when the track has no path or opening the path left
			// isInitialized() false.
			if(currentTrack.getPath() == null || (!decoder.isInitialized())) {
				decoder.setDataSource(ContentUris.withAppendedId(PlaybackEngine.mediaUri, currentTrack.getPlayingId()), seekPosition);
			}
        	
			if(decoder.isInitialized()) {
				openRetries = 0;
				currentTrack.setDuration(decoder.getDuration());
				
				// getBookmark() holds the stored bookmark column (see readTrack). Playback
				// resumes 5 seconds before it, so a bookmark of 60000 seeks to 55000.
				if(currentTrack != null && currentTrack.isPodcast()) {
					int bookmark = (int) currentTrack.getBookmark();
					decoder.seekTo(bookmark -1000 * 5);
				}
			} else {
				CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "NowPlaying.openQueuePosition(initialization failed)");
				stopTrack();
				
				// The post-increment compares the count before this failure, so there are at most
				// ten consecutive skips, and only when the queue holds more than one item.
				if(openRetries++ < 10 && queue.size() > 1) {
		            engine.getPlayStateController().skipToNext(false); // Skip to the next song
		        }
	
	        	// If the decoder is still not open and the counter was not reset during the skip,
	        	// the counter restarts and the user sees a playback-failed toast on the main
	        	// thread.
	        	if(!decoder.isInitialized() && openRetries != 0) {
		            openRetries = 0;
		            
		            CarTunesApp.showToastOnMainThread(context, R.string.playback_failed);
		            CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "MediaPlaybackService: Failed to open file for playback");
	        	}
			}
		}
	}
	
	synchronized void openUri(Uri newUri) {
		// Unlike openQueuePosition, this leaves the queue alone, has no URI fallback or retry, and
		// passes -1 as the seek position.
		stopTrack();
        
        if (newUri != null) {
        	// A file URI is looked up by its path, as the provider cannot query it.
        	currentTrack = queryTrack("file".equals(newUri.getScheme()) ? null : newUri, newUri.getPath());
        	// Opens the given URI even when the lookup found no row and currentTrack is only a
        	// placeholder.
        	engine.getDecoder().setDataSource(newUri, -1);
        }
	}
	
	/**
	 * Applies only to tracks flagged as podcasts, the ones that keep a bookmark. With a
	 * stored 60000, a position of 65000 writes nothing, 75000 is written as is, and 12000 writes
	 * 0.
	 */
	public void saveBookmark() {
		if(currentTrack != null && currentTrack.isPodcast()) {
			long bookmarkPos = currentTrack.getBookmark();
			long trackPlaybackPos = getPosition();
			long trackDuration = getDuration();
			
			// Only save when the position is at least 10 seconds away from the stored bookmark
			if((trackPlaybackPos >= bookmarkPos || trackPlaybackPos + 1000 * 10 <= bookmarkPos) &&
					(trackPlaybackPos <= bookmarkPos || trackPlaybackPos - 1000 * 10 >= bookmarkPos)) {
				// Positions within 15 seconds of the start or 10 seconds of the end clear the bookmark
				long bookmark = (trackPlaybackPos < 1000 * 15 ||
						trackPlaybackPos + 1000 * 10 > trackDuration) ? 0 : trackPlaybackPos;
				
				// Writes only to the media row, keyed by playing id; currentTrack's in-memory
				// bookmark keeps the value read at open time, so later calls still compare against
				// that value.
				ContentValues values = new ContentValues();
				values.put("bookmark", bookmark);
				
				Uri trackUri = ContentUris.withAppendedId(PlaybackEngine.mediaUri, currentTrack.getPlayingId());
				this.context.getContentResolver().update(trackUri, values, null, null);
			}
		}
	}
	
	public TrackInfo getCurrentTrack() {
		return this.currentTrack;
	}
	
	void notifyScrobble() {
		if(currentTrack != null) {
			DecoderManager decoder = engine.getDecoder();
			// Elapsed milliseconds are truncated to whole seconds, and a non-positive value counts
			// as 0; for example, 95500 becomes 95.
			int elapsedSeconds = (int) (decoder.getElapsedTime() > 0 ? decoder.getElapsedTime() / 1000 : 0);
			
			LastFmUtils.scrobble(context, currentTrack, elapsedSeconds);
		}
	}
	
	public boolean canDoGaplessTransition() {
		PlayOrder playOrder = engine.getPlayOrder();
		TrackInfo comingUp = this.getQueue().getComingUpNext();

		// -1 stands for a missing track. The nextAlbumId >= 0 check below keeps two missing tracks
		// (-1 == -1) from counting as the same album.
		long currentAlbumId = currentTrack != null ? currentTrack.getAlbumId() : -1;
		long nextAlbumId = comingUp != null ? comingUp.getAlbumId() : -1;
		
		CarTunesApp.logFormatted(CarTunesApp.LogLevel.VERBOSE, "NowPlaying.canDoGaplessTransition(isGaplessAllowed=%b, currentAlbumId=%d, nextAlbumId=%d)", playOrder.isSequential(), currentAlbumId, nextAlbumId);
		
		return playOrder.isSequential() && nextAlbumId >= 0 && currentAlbumId == nextAlbumId;
	}

	public TrackInfo queryTrackById(long idOfSong) {
		TrackInfo track = null;
		
		// The numeric id is concatenated into the selection, and only the first row is read; with
		// no cursor or no rows the method returns null.
		Cursor cursor = AlbumArtUrls.query(context, PlaybackEngine.mediaUri, columns, "_id="+idOfSong, null, null);
    	try {
	    	if(cursor != null && cursor.getCount() > 0) {
	    		cursor.moveToFirst();
	    		track = readTrack(cursor);
	    	}
    	} finally {
    		if(cursor!=null) {
	    		cursor.close();
	    	}
    	}    	
    	return track;
	}

	private TrackInfo queryTrack(Uri uri, String path) {
    	TrackInfo track = null;
    	Cursor cursor = null;
    	try {
    		// A null uri means a lookup by file path: the content URI is chosen for that path and
    		// the DATA column is matched against it.
    		Uri contentUri = uri;
    		String where = null;
	    	String[] selectionArgs = null;
	    	
	    	if(contentUri == null) {
	    		contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
				where = MediaStore.Audio.Media.DATA + "=?";
				selectionArgs = new String[] { path };
	    	}
	    	
	    	cursor = this.context.getContentResolver().query(contentUri, columns, where, selectionArgs, null);
	    	
	    	if (cursor != null && cursor.getCount() > 0){
	    		cursor.moveToFirst();
	    		track = readTrack(cursor);
	    	}
    	} catch(Exception ex) {
    		// Query errors are logged and swallowed, so the method falls through to the
    		// placeholder below.
    		CarTunesApp.logException(ex);
    	} finally {
    		if(cursor!=null) {
	    		cursor.close();
	    	}
    	}    	
    	
    	if(track == null) {
    		// With no row, the method returns a placeholder that uses the path as both path and
    		// title, so callers such as openUri never receive null.
    		track = new TrackInfo();
    		track.setPath(path);
    		track.setTitle(path);
    	}
    	
    	return track;
    }

	/**
	 * The is_podcast column feeds setPodcast and the bookmark column feeds setBookmark;
	 * openQueuePosition and saveBookmark read them back through those fields.
	 */
	private TrackInfo readTrack(Cursor cursor) {
    	TrackInfo data = new TrackInfo();
    	
    	// Audio file table properties
    	long playingId = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
    	long artistId = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST_ID));
    	long albumId = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID));
    	String album = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));
    	String artist = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
    	String title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
    	int year = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.YEAR));
    	// Any positive is_podcast value counts as a podcast; openQueuePosition and saveBookmark
    	// act on bookmarks only for such tracks.
    	boolean isPodcast = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_PODCAST)) > 0;
    	long duration = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
    	String trackInfo = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TRACK));
    	String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
    	String mimeType = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.MIME_TYPE));
    	int bookmark = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.BOOKMARK));
    	
    	data.setArtist(this.context.getResources(), artist);
    	data.setAlbum(this.context.getResources(), album, albumId, artistId);
    	data.setPlayingId(playingId);
    	data.setTitle(title);
    	// The single track column feeds both the disc number and the track number, through
    	// separate parsers.
    	data.setDiscNumber(AlbumArtUrls.parseDiscNumber(trackInfo));
    	data.setTrackNumber(AlbumArtUrls.parseTrackNumber(trackInfo));
    	data.setYear(year);
    	data.setPodcast(isPodcast);
    	data.setStoredDuration(duration);
    	data.setPath(path);
    	data.setMimeType(mimeType);
    	data.setBookmark(bookmark);
    	
    	return data;
    }
}
