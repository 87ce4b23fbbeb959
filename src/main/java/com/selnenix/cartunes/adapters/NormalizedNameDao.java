/*
 * Reads and writes the normalized table of media.db through the shared helper. open must run
 * before any query or insert, since the database field stays null until then. Lookups match an
 * exact normalized name, and one of them also matches the cached voice-search text; either can be
 * narrowed to one media type code. queryByLength hands back an open cursor over names within a
 * length range.
 */
package com.selnenix.cartunes.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.selnenix.cartunes.search.SearchItem;
import com.selnenix.cartunes.search.SearchItem.MediaType;

import java.util.ArrayList;
import java.util.List;

public class NormalizedNameDao
{
	private SQLiteDatabase database;
	private MediaDatabaseHelper helper;
	public NormalizedNameDao(Context context)
	{
		helper = MediaDatabaseHelper.getInstance(context);

	}
	
	public synchronized void open()
	{
		if(database == null || !database.isOpen())
		{
			database = helper.getWritableDatabase();
		}
	}
	
	public synchronized boolean isOpen()
	{
		return database != null && database.isOpen();
	}
	
	public void close2()
	{
	}

	/**
	 * Returns only the first matching row as a SearchItem, or null when none match; the cursor is
	 * closed either way.
	 */
	public SearchItem findNormalized(String value, MediaType filter)
	{
		String[] values = { value };
		Cursor c = null;
		String query = "select * from normalized where normalized_name=?";
		if(filter != null)
		{
			// The type filter is appended as a numeric code, while the searched value is bound as
			// a parameter.
			query += " and type=" + filter.getCode();
		}
		c = database.rawQuery(query, values);
		try
		{
			if(!c.moveToNext())
			{
				return null;
			}
			SearchItem item = new SearchItem(c);
			return item;
		}
		finally
		{
			c.close();
		}
		
	}
	
	/**
	 * Collects the full name of every row whose normalized name or cached voice-search text equals
	 * the value; an empty list means no match.
	 */
	public List<String> findFullNames(String value, MediaType filter)
	{
		String[] values = { value, value };
		String query = "select full_name from normalized";
		query += " where (normalized_name=?";
		query += " or cached_voice_search=?)";
		if(filter != null)
		{
			query += " and type=" + filter.getCode();
		}
		Cursor c = database.rawQuery(query, values);
		List<String> list = new ArrayList<String>();
		try
		{
			while(c.moveToNext())
			{
				list.add(c.getString(0));
			}
		}
		finally
		{
			c.close();
		}
		return list;
	}
	
	public Cursor queryByLength(int min, int max, MediaType filter)
	{
		Cursor c = null;
		// Returns null for an empty range. Example: min 3 and max 0 give length at least 3 with no
		// upper bound, min -2 and max 5 give lengths 0 to 5, and min 6 and max 4 return null.
		if((min <= 0 && max <= 0) || min > max)
		{
			return null;
		}
		String query = "select * from normalized";
		query += " where (";
		query += "length(normalized_name)>=" + (min < 0 ? 0 : min);
		if(max > 0)
		{
			query += " and length(normalized_name)<=" + max;
		}
		query += ")";
		if(filter != null)
		{
			query += " and type=" + filter.getCode();
		}
		// The caller owns the returned cursor and must close it.
		c = database.rawQuery(query, null);
		return c;
	}
	
	
	public void insertNormalized(SearchItem item)
	{
		// Items with a null or empty full name are not stored.
		if(item.getName() == null || item.getName().length() == 0)
		{
			return;
		}
		Cursor c = null;
		try
		{
			ContentValues values = new ContentValues();
			values.put("full_name", item.getName());
			values.put("normalized_name", item.getNormalizedName());
			values.put("cached_voice_search", item.getCachedVoiceSearch());
			// The type is stored as its integer code, matching the type filter the queries use.
			values.put("type", Long.valueOf(item.getType().getCode()));
			database.insert("normalized", null, values);
		}
		finally
		{
			if(c != null)
			{
				c.close();
			}
		}
	}
	
	
}
