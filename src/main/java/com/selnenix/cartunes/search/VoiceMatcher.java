package com.selnenix.cartunes.search;

import android.database.Cursor;
import android.provider.MediaStore.Audio.AudioColumns;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.adapters.NormalizedNameDao;
import com.selnenix.cartunes.search.SearchItem.MediaType;
import com.selnenix.cartunes.util.StringUtils;

import java.text.Collator;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class VoiceMatcher {
	
	private static Collator collator;
	static {
		collator = null;
		if (collator == null) {
			collator = Collator.getInstance(Locale.US);
			// PRIMARY strength ignores case and accent differences, so a collator match counts as
			// a match at any length.
			collator.setStrength(Collator.PRIMARY); // Ignore case and special characters
		}
	}
	
	/**
	 * Matches against the custom pronounce db fuzzy matching.
	 *
	 * @return true if a non-null list of results was found.
	 */
	public static boolean matchFuzzy(VoiceSearcher searcher,
			NormalizedNameDao dao, ArrayList<String> voiceResults, MediaType mediaType) {
		
		if (dao.isOpen()) {
			List<String> filterResults = null;

			// Look for an exact match on each voice result first
			for (String searchStr : voiceResults) {
				searchStr = StringUtils.normalizeTitle(searchStr);
				filterResults = dao.findFullNames(searchStr, mediaType);
				if (filterResults != null && filterResults.size() > 0) {
					CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "Found exact match in custom local database!");
					break;
				}
			}

			if (filterResults == null || filterResults.size() == 0) {
				Cursor cursor = null;
				filterResults = new ArrayList<String>();
				for (String sourceStr : voiceResults) {
					sourceStr = StringUtils.normalizeTitle(sourceStr);
					
					// Dynamically scale the acceptable edit distance on phrase length
					int acceptableEditDistance;
					// The allowed edit distance is a quarter of the length, rounded down. With 12
					// characters it is 3, and candidates of length 9 to 15 are fetched. Any phrase
					// under 4 characters ends the whole call with false.
					int sourceStrLength = sourceStr.length();
					acceptableEditDistance = (int) (sourceStrLength / 4);
					CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "Searching " + mediaType.toString() +
							": acceptableEditDistance for " + sourceStr + " is " + acceptableEditDistance);
					if (sourceStrLength < 4)
						return false;
					
					// Query the database for possible matching results
					cursor = dao.queryByLength(sourceStrLength - acceptableEditDistance, sourceStrLength + acceptableEditDistance, mediaType);

					try {
						if (cursor != null && cursor.getCount() > 0) {
							CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "Found " + cursor.getCount() + " possible matches.");

							SearchItem curItem;
							String curNormalizedName;
							while (cursor.moveToNext()) {
								curItem = new SearchItem(cursor);
								curNormalizedName = curItem.getNormalizedName();
								boolean insert = false;

								// If we have an exact locale match, this can also be a match if the string is longer than our
								// desired edit distance. Still add regardless if just weren't exactly equivalent
								int collation = collator.compare(curNormalizedName, sourceStr); // locale match
								int editDistance = -1;
								if (collation == 0) {
									insert = true;
								} else { // Not a locale match, try just edit distance
									editDistance = StringUtils.boundedLevenshtein(curNormalizedName, sourceStr, acceptableEditDistance);
									// A negative result means the names differ by more than the
									// allowed distance.
									if (editDistance >= 0)
										insert = true;
								}

								if (editDistance >=0)
									CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, collation + "=" + sourceStr + "," +
											curNormalizedName + ", editDistance=" + editDistance);

								if (insert) {
									String fullName = curItem.getName();
									filterResults.add(curItem.getName());
									CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "Adding " + fullName + " to results");
								}
							}
						}
					} finally {
						if (cursor != null) {
							cursor.close();
						}
					}

					// Stops at the first voice result that yields any candidates. Later results
					// are not searched.
					if (filterResults.size() > 0)
						break;
				}
			}

			if (filterResults != null && filterResults.size() > 0) {
				// Artists are searched with partial matching, the other types with exact names.
				// The return is true once results are handed to the searcher, whatever that search
				// finds.
				if (mediaType == MediaType.GENRE) {
					searcher.searchGenres(filterResults, MatchType.EXACT_MATCH);
				} else if (mediaType == MediaType.PLAYLIST) {
					searcher.searchPlaylists(filterResults, MatchType.EXACT_MATCH);
				} else if (mediaType == MediaType.ALBUM) {
					searcher.searchTracks(filterResults, AudioColumns.ALBUM, MatchType.EXACT_MATCH, false);
				} else if (mediaType == MediaType.TITLE) {
					searcher.searchTracks(filterResults, AudioColumns.TITLE, MatchType.EXACT_MATCH, false);
				} else if (mediaType == MediaType.ARTIST) {
					searcher.searchTracks(filterResults, AudioColumns.ARTIST, MatchType.PARTIAL_MATCH, false);
				} else {
					return false;
				}

				return true;
			}
		}
		
		return false;
	}
}
