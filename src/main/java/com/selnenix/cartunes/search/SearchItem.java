/*
 * Wraps one row of name-search results, either read from a database cursor or built empty and
 * filled through setters. The cursor constructor reads the "_id", "full_name", "normalized_name",
 * "cached_voice_search" and "type" columns by name. It turns the numeric type into a MediaType by
 * comparing it with each constant's code.
 */
package com.selnenix.cartunes.search;

import android.database.Cursor;

/**
 * Holds a SQLite table row of filter results
 */
public class SearchItem {

	String rowId = null;
	String name = null;
	String normalizedName = null;
	String cachedVoiceSearch = null;
	MediaType type = null;
	
	public SearchItem() {
		// Empty Item
	}
	
	/**
	 * Reads from the cursor's current row, so the caller must have moved the cursor onto a row
	 * first. A column holding SQL NULL leaves its field null.
	 */
	public SearchItem(Cursor cursor) {
		int columnIndex;
		
		// Get ID
		columnIndex = cursor.getColumnIndex("_id");
		if (!cursor.isNull(columnIndex))
			rowId = cursor.getString(columnIndex);
		
		// Get Name
		columnIndex = cursor.getColumnIndex("full_name");
		if (!cursor.isNull(columnIndex))
			name = cursor.getString(columnIndex);
		
		// Get Normalized Name
		columnIndex = cursor.getColumnIndex("normalized_name");
		if (!cursor.isNull(columnIndex))
			normalizedName = cursor.getString(columnIndex);
		
		// Get Cached Voice Search
		columnIndex = cursor.getColumnIndex("cached_voice_search");
		if (!cursor.isNull(columnIndex))
			cachedVoiceSearch = cursor.getString(columnIndex);
		
		// Get MediaType
		columnIndex = cursor.getColumnIndex("type");
		if (!cursor.isNull(columnIndex)) {
			long typeCode = cursor.getLong(columnIndex);
			// Every constant is checked. A code matching none leaves type null; for example, 2
			// gives ALBUM and 9 gives null.
			for (MediaType mType : MediaType.values()) {
				if (typeCode == mType.getCode())
					this.type = mType;
			}
		}
	}
	
	public String getName() {
		return name;
	}

	public String getNormalizedName() {
		return normalizedName;
	}

	public String getCachedVoiceSearch() {
		return cachedVoiceSearch;
	}

	public MediaType getType() {
		return type;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public void setNormalizedName(String normalizedName) {
		this.normalizedName = normalizedName;
	}

	public void setType(MediaType type) {
		this.type = type;
	}

	/**
	 * Each constant's code is the value stored in the "type" column, and toString gives its label.
	 */
	public enum MediaType {
		ARTIST(1) {
			public String toString() {
				return "Artist";
			}
		},
		ALBUM(2) {
			public String toString() {
				return "Album";
			}
		},
		TITLE(3) {
			public String toString() {
				return "Title";
			}
		},
		PLAYLIST(4) {
			public String toString() {
				return "Playlist";
			}
		},
		GENRE(5) { 
			public String toString() {
				return "Genre";
			}
		};
		
		private final long code;
		
		private MediaType(long code) {
			this.code = code;
		}
		
		public long getCode() {
			return code;
		}
		
	}
}
