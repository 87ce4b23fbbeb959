package com.selnenix.cartunes.search;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.media.audiofx.Equalizer;
import android.os.Handler;
import android.os.Looper;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.AudioColumns;
import android.provider.MediaStore.Audio.Genres;
import android.provider.MediaStore.Audio.Playlists;
import android.provider.MediaStore.Audio.PlaylistsColumns;
import android.util.Log;

import com.selnenix.cartunes.AlbumArtUrls;
import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.activities.VoiceSearch;
import com.selnenix.cartunes.catalog.ThemeCatalog.PluginItem;
import com.selnenix.cartunes.adapters.NormalizedNameDao;
import com.selnenix.cartunes.engine.PlaybackEngine;
import com.selnenix.cartunes.engine.ServiceController;
import com.selnenix.cartunes.free.R;
import com.selnenix.cartunes.plugins.EqualizerPlugin;
import com.selnenix.cartunes.search.SearchItem.MediaType;
import com.selnenix.cartunes.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class VoiceSearcher {
	/**
	 * Each entry is a category digit followed by the spoken phrase. The digits are the category
	 * codes that searchAll accepts, and 0 means no category limit.
	 */
	public static final String[] commandPhrases = {
		"3play song", "3play track", "3play file", "3play mp3",
		"1play artist", "1play band",
		"2play album",
		"4play playlist",
		"5play genre", "5play category", "5play style",
		"3song", "3track", "3file", "3mp3",
		"1artist", "1band",
		"2album",
		"4playlist",
		"5genre", "5category", "5style",
		"0play", "0listen to",
		"6set eq to", "6set e q to", "6set e q 2", "6set equalizer to", "6set equalizer 2",
		"6set equalizer", "6set eq", "6set e q", "6use preset", "6set preset",
		"6equalizer", "6preset", "6eq", "6e q",
	};
	
	Context context;
	ServiceController playback;
	
	/**
	 * Creates a searcher that plays its matches through the given controller.
	 */
	public VoiceSearcher(Context context, ServiceController playback) {
		this.context = context;
		this.playback = playback;
	}
	
	/**
	 * Attempts to match voice input to every type of organizational structure.
	 * @param voiceResults voice results, most likely first; the first one is removed from the list
	 * @param category Optional prefix that limits the fields to search.
	 * 			1 = Artist, 2 = Album, 3 = Title, 4 = Playlist, 5 = Genre, 6 = Equalizer preset
	 * @return true if a match was found.
	 */
	public boolean searchAll(Activity activity, Handler handler, ArrayList<String> voiceResults, String category) {
		Context activityContext = activity.getApplicationContext();
		
		// remove(0) changes the caller's list and throws on an empty one. After this, the "All"
		// passes search only the remaining alternatives, not the top result.
		ArrayList<String> topResult = new ArrayList<String>();
		topResult.add(voiceResults.remove(0));
		
		/* Enumeration used for each iteration of the following loop */
		final int EXACT_MATCH_TOP = 0;
		final int NORMALIZE_TOP = 1;
		final int NORMALIZE_ALL = 2;
		final int WORD_MATCH_TOP = 3;
		final int EXACT_MATCH_ALL = 4;
		final int WORD_MATCH_ALL = 5;
		final int PARTIAL_MATCH_TOP = 6;
		final int PARTIAL_MATCH_ALL = 7;
		
		boolean filterResult = false; // Check if we found a result
		NormalizedNameDao dao = new NormalizedNameDao(activityContext);
		// If opening fails the search goes on; matchFuzzy skips any store that is not open.
		try {
			dao.open();
		} catch (SQLiteException e) {
			CarTunesApp.logException(e);
		}
		
		// This loop is used to search and handle voiceResults on multiple match types
		/* Voice search returns a number of results, ordered from most to least likely. If we throw
		 * all these results at the database, we will get more likely to match up with something. But,
		 * if we can match any of the more likely results, we're very likely to have the correct answer,
		 * and searching through it would be significantly faster. So, we attempt to match the list of
		 * results on several different search "bounds" to get the best answer possible.
		 */
		String logMessage = null;
		ArrayList<String> queryList = null;
		MatchType matchType = null;
		// Passes run from strict to loose and stop at the first hit, so a precise match on the top
		// result wins over looser ones.
		for (int match = 0; match < 8; match++) {
			switch(match) {
				case EXACT_MATCH_TOP:
					// Search for an exact match in the media store
					matchType = MatchType.EXACT_MATCH;
					logMessage = "Checking Exact Match on #1";
					queryList = topResult;
					break;
				case NORMALIZE_TOP:
					// Search for a fuzzy match in the normalized name database
					matchType = MatchType.EXACT_MATCH;
					logMessage = "Checking Normalized Results on #1";
					queryList = topResult;
					break;
				case NORMALIZE_ALL:
					matchType = MatchType.EXACT_MATCH;
					logMessage = "Checking Normalized Results on All Voice Results";
					queryList = voiceResults;
					break;
				case WORD_MATCH_TOP:
					matchType = MatchType.WORD_MATCH;
					logMessage = "Checking Word Match on #1";
					queryList = topResult;
					break;
				case EXACT_MATCH_ALL:
					matchType = MatchType.EXACT_MATCH;
					logMessage = "Checking Exact Match on All Voice Results";
					queryList = voiceResults;
					break;
				case WORD_MATCH_ALL:
					matchType = MatchType.WORD_MATCH;
					logMessage = "Checking Word Match on All Voice Results";
					queryList = voiceResults;
					break;
				case PARTIAL_MATCH_TOP:
					matchType = MatchType.PARTIAL_MATCH;
					logMessage = "Checking Partial Match on #1";
					queryList = topResult;
					break;
				case PARTIAL_MATCH_ALL:
					matchType = MatchType.PARTIAL_MATCH;
					logMessage = "Checking Partial Match on All Voice Results";
					queryList = voiceResults;
					break;
			}
			
			if (activity != null && activity.isFinishing()) {
				// Stop searching once the activity is going away
				break;
			}
			
			// With a single voice result, the "All" passes have an empty list and are skipped.
			if (queryList == null || queryList.size() == 0) {
				continue;
			} else {
				CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, logMessage);
			}

			// Normalized-name passes only cover artist, album and title.
			if (match == NORMALIZE_TOP || match == NORMALIZE_ALL) {
				if ((category == null || category.startsWith("1")) && !filterResult)
		        	filterResult = VoiceMatcher.matchFuzzy(this, dao, queryList, MediaType.ARTIST);
		        if ((category == null || category.startsWith("2")) && !filterResult)
	        		filterResult = VoiceMatcher.matchFuzzy(this, dao, queryList, MediaType.ALBUM);
		        if ((category == null || category.startsWith("3")) && !filterResult)
	        		filterResult = VoiceMatcher.matchFuzzy(this, dao, queryList, MediaType.TITLE);
			} else {
				// Queue up the vectors we wish to search on. Search in order.
				if ((category == null || category.startsWith("1")) && !filterResult)
		        	filterResult = searchTracks(queryList, AudioColumns.ARTIST, matchType, false);
		        if ((category == null || category.startsWith("2")) && !filterResult)
	        		filterResult = searchTracks(queryList, AudioColumns.ALBUM, matchType, false);
		        if ((category == null || category.startsWith("3")) && !filterResult)
	        		filterResult = searchTracks(queryList, AudioColumns.TITLE, matchType, false);
		        if ((category == null || category.startsWith("4")) && !filterResult)
		        	filterResult = searchPlaylists(queryList, matchType);
		        if ((category == null || category.startsWith("5")) && !filterResult)
		        	filterResult = searchGenres(queryList, matchType);
		        // Equalizer presets are searched only when the category is 6, never for an
		        // unlimited search.
		        if (category != null && category.startsWith("6") && !filterResult) { // NOTE: There is no "WORD_MATCH" support on EQ Presets
		        	filterResult = searchEqualizerPresets(queryList, matchType);
                }
			}
			
			// Break if we found a result
			if (filterResult)
				break;
		}
		
		return filterResult;
	}
	
	/**
	 * Builds the special query where clause for voice search.
	 *
	 * @param matchType how each voice result is compared with the field
	 * @return The specialized where clause for matching voice results
	 */
	static String buildWhereClause(Collection<String> voiceResults,
			String fieldName, MatchType matchType, boolean mapped, List<String> queryList) {
		StringBuilder whereClause = new StringBuilder();
		
		// Empty field values are excluded. The brackets keep this condition applied to every OR
		// branch.
		whereClause.append(fieldName + " != '' AND (");
		int currentCount = 0;
		// Build set
		for (String voiceSearch : voiceResults) {
			// Non-exact matches use at most the first five voice results, which limits the number
			// of LIKE terms.
			if (currentCount > 4 && matchType != MatchType.EXACT_MATCH)
				break;
			
			if (currentCount > 0) {
				whereClause.append(" OR ");
			}
			// Each value added to queryList must match a "?" in this clause, in the same order.
			whereClause.append(fieldName + " LIKE ?"); // add comparator
			if (mapped) {
				// get the MediaStore equivalent of the voice search
				voiceSearch = MediaStore.Audio.keyFor(voiceSearch);
			}
			// For "blue" the patterns are "blue %", "% blue" and "% blue %", plus the plain value
			// below. Together they match the word at the start, end or middle, or the whole field.
			// Values of two characters or less get only the plain value.
			if (matchType == MatchType.WORD_MATCH && voiceSearch.length() > 2) {
				queryList.add(voiceSearch + " %");
				queryList.add("% " + voiceSearch);
				queryList.add("% " + voiceSearch + " %");
				whereClause.append(" OR " + fieldName + " LIKE ?");
				whereClause.append(" OR " + fieldName + " LIKE ?");
			} else if (matchType == MatchType.PARTIAL_MATCH && voiceSearch.length() > 2) {
				queryList.add("%" + voiceSearch + "%");
			} else {
				queryList.add(voiceSearch);
			}
			
			currentCount++;
		}
		whereClause.append(")");
		
		return whereClause.toString();
	}
	
	public boolean searchTracks(Collection<String> voiceResults, String fieldName,
			MatchType matchType, boolean mapped) {
		boolean success = false;
		final String sortOrder = AudioColumns.ARTIST_KEY + ", "
				+ AudioColumns.ALBUM_KEY + ", " + AudioColumns.TRACK;
		
		Cursor cursor = null;
		try {
			List<String> queryList = new ArrayList<String>();
			String whereClause = buildWhereClause(voiceResults, fieldName, matchType, mapped, queryList);
			
			// No arguments means no voice results, so nothing is queried.
			if (queryList.size() > 0) {
				String[] cols = new String[] {
					BaseColumns._ID, BaseColumns._ID, AudioColumns.ARTIST,
					AudioColumns.TITLE, AudioColumns.ALBUM
				};
				cursor = AlbumArtUrls.query(context, PlaybackEngine.mediaUri, cols, whereClause,
						queryList.toArray(new String[0]), sortOrder);
				if (cursor != null && cursor.getCount() > 0) {
					CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "******** found match for " + queryList.toString());

					// Playback starts at the first row in artist, album, track order. A null
					// pointer during playback is logged, and the search still counts as
					// successful.
					try {
						playback.playCursor(context, cursor, 0);
					} catch (NullPointerException e) {
						CarTunesApp.logException(e);
					}
					success = true;
	        	}
			}
		} catch (IllegalStateException e) {
			Log.e("CarTunes", "", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return success;
	}
	
	@SuppressLint("DefaultLocale")
	public boolean searchPlaylists(Collection<String> voiceResults, MatchType matchType) {
		CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "searchPlaylist");
		// The 'recently added' playlist is matched by its name here instead of being queried.
		String recentlyAddedPlaylist = context.getString(R.string.recentlyadded);
		if (recentlyAddedPlaylist != null && recentlyAddedPlaylist.length() > 0) {
			recentlyAddedPlaylist = recentlyAddedPlaylist.toLowerCase();
			int acceptableEditDistance = (int) (recentlyAddedPlaylist.length() / 4);
			for (String voiceSearch : voiceResults) {
				if (recentlyAddedPlaylist.equals(voiceSearch) ||
						StringUtils.boundedLevenshtein(recentlyAddedPlaylist, voiceSearch, acceptableEditDistance) >= 0) {
					playback.playRecentlyAdded(context);
					return true;
				}
			}
		}
		
		List<String> queryList = new ArrayList<String>();
		String whereClause = buildWhereClause(voiceResults, PlaylistsColumns.NAME, matchType, false, queryList);
		final String sortOrder = PlaylistsColumns.NAME;
		
		final String[] cols = new String[] {
			Playlists._ID,
			PlaylistsColumns.NAME
		};
		
		Cursor cursor = AlbumArtUrls.query(context, Playlists.EXTERNAL_CONTENT_URI,
				cols, whereClause, queryList.toArray(new String[0]), sortOrder);
		if (cursor != null) {
			try {
				// Only the first playlist in name order is played.
				if (cursor.moveToNext()) {
					Log.d(VoiceSearch.class.getName(), "found playlist: " + cursor.getString(1));
					playback.playPlaylist(context, cursor.getLong(0));
					return true;
				}
            } finally {
            	cursor.close();
            }
		}
		return false;
	}
	
	public boolean searchGenres(Collection<String> voiceResults, MatchType matchType) {
		CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "searchGenre");
		List<String> queryList = new ArrayList<String>();
		String whereClause = buildWhereClause(voiceResults, Genres.NAME, matchType, false, queryList);
		final String sortOrder = Genres.NAME;
		
		final String[] cols = new String[] {
			BaseColumns._ID,
			Genres.NAME
		};
		
		Cursor cursor = AlbumArtUrls.query(context, Genres.EXTERNAL_CONTENT_URI,
				cols, whereClause, queryList.toArray(new String[0]), sortOrder);
		if (cursor != null) {
			try {
				// Only the first genre in name order is used.
				if (cursor.moveToNext()) {
					Log.d(VoiceSearch.class.getName(), "found genre: " + cursor.getString(1));
					playback.playGenre(context, cursor.getLong(0));
					return true;
				}
			} finally {
				cursor.close();
			}
		}
		return false;
	}
	
	/**
	 * Plays an Equalizer preset matching voice input.
	 * Returns "true" if a preset was found and changed
	 */
	public boolean searchEqualizerPresets(Collection<String> voiceResults, MatchType matchType) {
		// Only exact matches are accepted for equalizer presets
		if (matchType != MatchType.EXACT_MATCH)
			return false;
		
		CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "Searching EQ Preset");

		CarTunesApp app = CarTunesApp.getInstance(context);
		boolean isAuthorized = app.getPlayerEngine().isEntitled(PluginItem.Equalizer);

		EqualizerPlugin plugin = isAuthorized ? app.getPluginManager().getEqualizerPlugin() : null;
		Equalizer eq = plugin == null ? null : plugin.getEqualizer(true);

		if (! isAuthorized) {
			CarTunesApp.getInstance(context).showToast(R.string.plugin_not_authorized);

		} else if (eq == null) {
			CarTunesApp.getInstance(context).showToast(R.string.plugin_not_found);

		} else {
			String customPresetName = context.getString(R.string.equalizer_custom_preset_name);
			customPresetName = StringUtils.normalizeTitle(customPresetName);

			// Names are normalized so they compare with the normalized custom name. Voice strings
			// are not normalized here, so they match only if already in that form.
			String[] normalizedPresetNames = new String[eq.getNumberOfPresets()];
			for (short i = 0; i < eq.getNumberOfPresets(); i++) {
				String orig = eq.getPresetName(i);
				normalizedPresetNames[i] = StringUtils.normalizeTitle(orig);
			}

			for (String str : voiceResults) {
				// Check the string against the custom name, and all of the eq presets
				if (str.equals(customPresetName)) {
					playback.resumeAfterVoiceSearch();
					// -1 selects the custom preset rather than a device preset index.
					plugin.usePreset(-1);
					return true;
				}

				for (short i = 0; i < normalizedPresetNames.length; i++) {
					if (str.equals(normalizedPresetNames[i])) {
						playback.resumeAfterVoiceSearch();
						plugin.usePreset(i);
						return true;
					}
				}
			}
		}

		return false;
	}
	
	/**
	 * Shows a toast and plays a notification beep at volume 100.
	 */
	public static void announceNoResults(Context context) {
		CarTunesApp.showToast(context, R.string.voice_search_no_results);
		final ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
		tone.startTone(ToneGenerator.TONE_PROP_BEEP2);
		// Released once the beep has played.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			public void run() { tone.release(); }
		}, 1000);
	}
}
