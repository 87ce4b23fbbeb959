package com.selnenix.cartunes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.view.Window;

import java.util.ArrayList;
import java.util.List;

public class VoiceSearch extends Activity
{
    private static final String LOGTAG = "VoiceSearch";
    public static final int PROCESSING_STATUS = 1;
    public static final int NO_RESULTS = 2;
    
	private static final String SEARCH_ANY = "0";
	private static final String SEARCH_ARTIST = "1";
	private static final String SEARCH_ALBUM = "2";
	private static final String SEARCH_TITLE = "3";
	private static final String SEARCH_PLAYLIST = "4";
	private static final String SEARCH_GENRE = "5";

    private static String[] artists = null;
    private static String[] albums = null;
    private static String[] songs = null;
    private static String[] playlists = null;
    private static String[] genres = null;
    
    /**
     * Each entry starts with a one-character search type code followed by the spoken phrase.
     * Entries are tried in array order and the first prefix that fits wins, so longer phrases such
     * as "play artist" must stay ahead of their shorter forms and the bare "play" and "listen to"
     * must stay last.
     */
    private static final String[] keywords = new String[] {
    	SEARCH_TITLE + "play song",
    	SEARCH_TITLE + "play track",
		SEARCH_TITLE + "play file",
		SEARCH_TITLE + "play mp3",
		SEARCH_ARTIST + "play artist",
		SEARCH_ARTIST + "play band",
		SEARCH_ALBUM + "play album",
		SEARCH_PLAYLIST + "play playlist",
		SEARCH_GENRE + "play genre",
		SEARCH_GENRE + "play category",
		SEARCH_GENRE + "play style",
		SEARCH_TITLE + "song",
		SEARCH_TITLE + "track",
		SEARCH_TITLE + "file",
		SEARCH_TITLE + "mp3",
		SEARCH_ARTIST + "artist",
		SEARCH_ARTIST + "band",
		SEARCH_ALBUM + "album",
		SEARCH_PLAYLIST + "playlist",
		SEARCH_GENRE + "genre",
		SEARCH_GENRE + "category",
		SEARCH_GENRE + "style",
		SEARCH_ANY + "play",
		SEARCH_ANY + "listen to"
    };
    
    private boolean mVoiceSearchEnabled = false;
    private AlertDialog.Builder mDialogNoResults;
    
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        setContentView(R.layout.voice_search_processing);

        // Cached so the retry button in the no-results dialog can reuse it without querying the
        // package manager again.
        mVoiceSearchEnabled = isVoiceSearchEnabled(this);
        
        Intent originalIntent = getIntent();
        // Recognition starts only when the activity is opened with ACTION_SEARCH. Any other launch
        // just shows the processing layout.
        if (originalIntent != null && originalIntent.getAction() != null && originalIntent.getAction().equals(Intent.ACTION_SEARCH))
        {
        	Log.d(LOGTAG, "VoiceSearch->onResume(), action=SEARCH");
        	startVoiceSearch(this, mVoiceSearchEnabled);
        }        
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }

    public static boolean isVoiceSearchEnabled(Context context)
    {
		// check to see if the device supports VOICE SEARCH
    	PackageManager pm = context.getPackageManager();
    	List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
    	
    	// Voice search is available when at least one installed activity handles
    	// ACTION_RECOGNIZE_SPEECH.
    	return activities.size() != 0;
    }
    
    public static void startVoiceSearch(final Activity activity, boolean voiceSearchEnabled)
    {
		// only enabled if the device supports VOICE SEARCH
    	if (!voiceSearchEnabled)
    	{
			new AlertDialog.Builder(activity)
			.setMessage(R.string.voice_search_disabled)
			.setPositiveButton(R.string.service_start_error_button, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
			})
			.setCancelable(false)
			.show();
    	}
    	else
    	{
	        try {
	            // Playback is paused before listening. The result handler and the no-results
	            // Cancel button resume it, and a failed remote call is ignored so recognition
	            // still starts.
	            MusicUtils.sService.doVoicePause();
	        } catch (RemoteException ex) {
	        }
	        Intent voiceIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
	
	        voiceIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
	        		RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
	        voiceIntent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Say Your Music Request");
	        // Up to five alternatives come back. createWhereClause also stops after five entries
	        // for word and partial searches.
	        voiceIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
	        
	        // The result returns to the calling activity's onActivityResult under this request
	        // code.
	        activity.startActivityForResult(voiceIntent, VOICE_RECOGNITION_REQUEST_CODE);
    	}
    }
    
    // ****************************************************************************************
    // VOICE EXTRA DATA
    // ****************************************************************************************    
    public static final int VOICE_RECOGNITION_REQUEST_CODE = 1234;
    ArrayList<String> matches;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == VOICE_RECOGNITION_REQUEST_CODE)
        {
            if (resultCode == RESULT_OK)
            {
            	matches = intent.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            	// Matching runs MediaStore queries, so it is done off the UI thread. Outcomes
            	// reach the UI only through mHandler.
            	VoiceProcessingThread voiceProcessingThread = new VoiceProcessingThread();
            	voiceProcessingThread.start();
            }
            else
            {
        		try {
					// On cancel or error the paused playback is resumed before closing.
					MusicUtils.sService.doVoicePauseResume();
				} catch (RemoteException e) {
				}
                finish();
            }
        }
    }
    
	// ****************************************************************************************
	// VOICE SEARCH
	// ****************************************************************************************
    Handler mHandler = new Handler() {
    	@Override
        public void handleMessage(Message msg) {
    		switch (msg.what)
    		{
    		case PROCESSING_STATUS:
    			break;
    		case NO_RESULTS:
    			// The builder is made once and reused on later no-results messages. The retry
    			// button starts a new recognition without finishing this activity.
    			if (mDialogNoResults == null)
    			{
    				mDialogNoResults = new AlertDialog.Builder(VoiceSearch.this)
    				.setMessage(R.string.voice_search_no_results)
    				.setPositiveButton(R.string.service_start_error_button, new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dialog, int whichButton)
    					{
    						startVoiceSearch(VoiceSearch.this, mVoiceSearchEnabled);
    						dialog.dismiss();
    					}
    				})
    				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dialog, int whichButton)
    					{
    						try {
    							MusicUtils.sService.doVoicePauseResume();
    						} catch (RemoteException e) {
    						}
    						dialog.dismiss();
							VoiceSearch.this.finish();
    					}
    				});
    			}
    			mDialogNoResults.show();
    			break;
    		}
        }
    };
    
    
    private class VoiceProcessingThread extends Thread 
    {
        public void run() 
        {
            // process all results
	        if (handleVoiceSearchResults(VoiceSearch.this, mHandler, matches))
	        {
	        	VoiceSearch.this.finish();
	        }
	        else
	        {
	        	// No dialog is shown for an activity that is already closing.
	        	if (!VoiceSearch.this.isFinishing())
	        	{
		        	Message msg = mHandler.obtainMessage();
			        msg.what = VoiceSearch.NO_RESULTS;
			        mHandler.sendMessage(msg);
	        	}
	        }
        }
    }

    public static boolean handleVoiceSearchResults(Activity activity, Handler handler, ArrayList<String> allVoiceMatches)
    {
        if (allVoiceMatches.size() > 0)
        {
        	// check voice results for key words
        	// 0 = any
        	// 1 = artist
        	// 2 = album
        	// 3 = track
        	// 4 = playlist
        	// 5 = genre
    	    String keyword = null;
        	String tmpVoiceResult;
        	boolean found = false;
        	for (int k = 0; k < allVoiceMatches.size(); k++)
        	{
        		tmpVoiceResult = allVoiceMatches.get(k);
        		Log.d(VoiceSearch.class.getName(), "Orig Voice Result "+(k+1)+": "+tmpVoiceResult);
        		// Because !found is part of the loop condition, only the first matching keyword is
        		// kept. The break below also makes earlier, higher-ranked voice results win over
        		// later ones.
        		for (int i = 0; !found && i < keywords.length; i++)
        		{
        			 if (tmpVoiceResult != null && tmpVoiceResult.toLowerCase().startsWith(keywords[i].substring(1)))
        			 {
        				 found = true;
        				 keyword = keywords[i];
        			 }
        		}
        		if (found) break;
        	}
        	
        	if (keyword != null)
        	{
        		Log.d(VoiceSearch.class.getName(), "**** Keyword = "+keyword.substring(0));
        		// modify list - extract text following keyword
        		List<String> tmpMatchList = allVoiceMatches;
        		allVoiceMatches = new ArrayList<String>();
        		for (int i = 0; i < tmpMatchList.size(); i++)
	        	{
	        		tmpVoiceResult = tmpMatchList.get(i);
	        		// Only results that begin with the keyword phrase are kept, and only when some
	        		// text follows it. Substring at keyword.length() skips the type code's width,
	        		// which removes the trailing space. For example, "play artist beatles" with
	        		// "1play artist" (length 12) gives substring(12) = "beatles".
	        		if (tmpVoiceResult.startsWith(keyword.substring(1)) && tmpVoiceResult.length() > keyword.length())
	        		{
	        			allVoiceMatches.add(tmpVoiceResult.substring(keyword.length()));
	        		}
	        	}
        		for (int k = 0; k < allVoiceMatches.size(); k++)
            	{
            		tmpVoiceResult = allVoiceMatches.get(k);
            		Log.d(VoiceSearch.class.getName(), "Modified Voice Result List "+(k+1)+": "+tmpVoiceResult);
            	}
        		
        		// For "play" or "listen to", the phrase is still stripped, but the keyword is
        		// cleared so every category gets searched.
        		if (keyword.startsWith(SEARCH_ANY))
        		{
        			keyword = null;
        		}
        	}

        	// Null and empty entries are dropped before searching.
        	ArrayList<String> finalVoiceMatches = new ArrayList<String>();
        	for (int k = 0; k < allVoiceMatches.size(); k++)
        	{
        		tmpVoiceResult = allVoiceMatches.get(k);
        		if (tmpVoiceResult != null && !tmpVoiceResult.equals(""))
        		{
        			Log.d(VoiceSearch.class.getName(), "Final Voice Result "+(k+1)+": "+tmpVoiceResult);
        			finalVoiceMatches.add(tmpVoiceResult);
        		}
        	}
        	if (allVoiceMatches.size() > 0)
        	{
        		return VoiceSearch.applyAlgorithm(activity, handler, finalVoiceMatches, keyword);
        	}
        }
    	// An empty recognizer result list means no match.
    	return false;
    }
    
    /**
     * Tries twelve passes, ordered from strictest to loosest. Each pass uses exact, word or
     * partial matching (searchType 0, 1, 2), either on the top result only or on all results,
     * first on plain columns and then on normalized key columns. Every search is guarded by
     * !result, so after the first hit the remaining passes do nothing.
     */
    public static boolean applyAlgorithm(Activity activity, Handler handler, ArrayList<String> allVoiceMatches, String keyword)
    {
    	boolean result = false;
    	
    	ArrayList<String> bestVoiceMatch = new ArrayList<String>();
    	bestVoiceMatch.add(allVoiceMatches.get(0));
    	
    	ArrayList<String> sourceVoiceMatches = null;
    	int searchType = -1;
    	boolean useKey = false;
    	
    	String searchStatus = null;
    	
    	for (int i = 0; i < 12; i++)
    	{
        	switch (i)
        	{
        	case 0:
        		sourceVoiceMatches = bestVoiceMatch;
        		searchType = 0;
        		useKey = false;
        		searchStatus = "Checking Exact Match on #1";
        		break;
        	case 1:
        		sourceVoiceMatches = bestVoiceMatch;
        		searchType = 1;
        		useKey = false;
        		searchStatus = "Checking Word Match on #1";
        		break;
        	case 2:
        		sourceVoiceMatches = allVoiceMatches;
        		searchType = 0;
        		useKey = false;
        		searchStatus = "Checking Exact Match on All Voice Results";
        		break;
        	case 3:
        		sourceVoiceMatches = allVoiceMatches;
        		searchType = 1;
        		useKey = false;
        		searchStatus = "Checking Word Match on All Voice Results";
        		break;
        	case 4:
        		sourceVoiceMatches = bestVoiceMatch;
        		searchType = 2;
        		useKey = false;
        		searchStatus = "Checking Partial Match on #1";
        		break;
        	case 5:
        		sourceVoiceMatches = allVoiceMatches;
        		searchType = 2;
        		useKey = false;
        		searchStatus = "Checking Partial Match on All Voice Results";
        		break;
        	case 6:
        		sourceVoiceMatches = bestVoiceMatch;
        		searchType = 0;
        		useKey = true;
        		searchStatus = "Checking Exact KEY Match on #1";
        		break;
        	case 7:
        		sourceVoiceMatches = allVoiceMatches;
        		searchType = 0;
        		useKey = true;
        		searchStatus = "Checking Exact KEY Match on All Voice Results";
        		break;
        	case 8:
        		sourceVoiceMatches = bestVoiceMatch;
        		searchType = 1;
        		useKey = true;
        		searchStatus = "Checking Word KEY Match on #1";
        		break;
        	case 9:
        		sourceVoiceMatches = allVoiceMatches;
        		searchType = 1;
        		useKey = true;
        		searchStatus = "Checking Word KEY Match on All Voice Results";
        		break;
        	case 10:
        		sourceVoiceMatches = bestVoiceMatch;
        		searchType = 2;
        		useKey = true;
        		searchStatus = "Checking Partial KEY Match on #1";
        		break;
        	case 11:
        		sourceVoiceMatches = allVoiceMatches;
        		searchType = 2;
        		useKey = true;
        		searchStatus = "Checking Partial KEY Match on All Voice Results";
        		break;
        	}
        		
    	// Stops searching as soon as the activity is closing, returning whatever was found so far.
    	if (activity != null && activity.isFinishing()) return result;
    	Log.d(VoiceSearch.class.getName(), searchStatus);
    	// Key passes cover only artist, album and title, because the playlist and genre searches
    	// take no key column. Within a pass the order is artist, album, title, playlist, genre,
    	// and a non-null keyword limits the pass to its one category.
    	if (useKey)
    	{
    		if ((keyword == null || keyword.startsWith(SEARCH_ARTIST)) && !result)
    			result = VoiceSearch.searchExactMatch(activity, sourceVoiceMatches, MediaStore.Audio.AudioColumns.ARTIST_KEY, searchType, useKey);
    		if ((keyword == null || keyword.startsWith(SEARCH_ALBUM)) && !result)
    			result = VoiceSearch.searchExactMatch(activity, sourceVoiceMatches, MediaStore.Audio.AudioColumns.ALBUM_KEY, searchType, useKey);
    		if ((keyword == null || keyword.startsWith(SEARCH_TITLE)) && !result)
    			result = VoiceSearch.searchExactMatch(activity, sourceVoiceMatches, MediaStore.Audio.AudioColumns.TITLE_KEY, searchType, useKey);
    	}
    	else
    	{
    		if ((keyword == null || keyword.startsWith(SEARCH_ARTIST)) && !result)
    			result = VoiceSearch.searchExactMatch(activity, sourceVoiceMatches, MediaStore.Audio.AudioColumns.ARTIST, searchType, useKey);
    		if ((keyword == null || keyword.startsWith(SEARCH_ALBUM)) && !result)
    			result = VoiceSearch.searchExactMatch(activity, sourceVoiceMatches, MediaStore.Audio.AudioColumns.ALBUM, searchType, useKey);
    		if ((keyword == null || keyword.startsWith(SEARCH_TITLE)) && !result)
    			result = VoiceSearch.searchExactMatch(activity, sourceVoiceMatches, MediaStore.Audio.AudioColumns.TITLE, searchType, useKey);
    		if ((keyword == null || keyword.startsWith(SEARCH_PLAYLIST)) && !result)
    			result = VoiceSearch.searchPlaylist(activity, sourceVoiceMatches, searchType);
    		if ((keyword == null || keyword.startsWith(SEARCH_GENRE)) && !result)
    			result = VoiceSearch.searchGenre(activity, sourceVoiceMatches, searchType);
    	}
    	}
    	
    	return result;
    }
    
    /**
     * Builds "col != '' AND (col LIKE ? OR ...)" and appends exactly one argument to args for each
     * placeholder, in placeholder order. Empty values in the column never match.
     */
    public static String createWhereClause(ArrayList<String> matches, String searchColumn, 
    		int searchType, boolean useKey, List<String> args)
    {
    	StringBuilder where = new StringBuilder();
    	where.append(searchColumn + " != '' AND" + " (");
	    for (int i = 0; i < matches.size(); i++)
	    {
	    	// Word and partial searches use at most the first five matches. Exact searches use all
	    	// of them.
	    	if (i > 4 && searchType > 0)
	    	{
	    		break;
	    	}
	    	
	    	if (i > 0)
	    	{
	    		where.append(" OR ");
	    	}
	    	where.append(searchColumn + " LIKE ?");
	    	
	    	String theMatch = matches.get(i);
	    	if (useKey) {
	    		// The _KEY columns hold normalized collation keys, so the spoken text is converted
	    		// the same way before comparing.
	    		theMatch = MediaStore.Audio.keyFor(theMatch);
	    	}
	    	// Word mode uses three placeholders per match: the word at the start, at the end, or
	    	// in the middle. For example, "love" gives "love %", "% love" and "% love %". Matches
	    	// of two characters or fewer fall back to a plain comparison so they don't match too
	    	// broadly.
	    	if (searchType == 1 && theMatch.length() > 2)
	    	{
	    		args.add(theMatch + " %");
	    		args.add("% " + theMatch);
	    		args.add("% " + theMatch + " %");
	    		where.append(" OR " + searchColumn + " LIKE ?");
	    		where.append(" OR " + searchColumn + " LIKE ?");
	    	}
	    	else if (searchType == 2 && theMatch.length() > 2)
	    	{
	    		args.add('%' + theMatch + '%');
	    	}
	    	else
	    	{
	    		// A LIKE without wildcards acts as a whole-value comparison.
	    		args.add(theMatch);
	    	}
	    }
	    where.append(")");
	    return where.toString();
    }
    
    public static boolean searchExactMatch(Context context, ArrayList<String> matches, String searchColumn, int searchType, boolean useKey)
    {
        boolean result = false;
        
    	// match on the given meta data column
        List<String> args = new ArrayList<String>();
        String whereclause = createWhereClause(matches, searchColumn, searchType, useKey, args);
        // Matching tracks are queued grouped by artist, then album, in track order.
        String orderclause = MediaStore.Audio.Media.ARTIST_KEY+", "+MediaStore.Audio.Media.ALBUM_KEY+", "+MediaStore.Audio.Media.TRACK;
        String[] cols = new String[] {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.AudioColumns.ARTIST,
                MediaStore.Audio.AudioColumns.TITLE,
                MediaStore.Audio.AudioColumns.ALBUM
            };
        Cursor cursor = MusicUtils.query(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
        		cols, whereclause, args.toArray(new String[0]), orderclause);
        // Any matching row counts as success and starts playback of the whole result set.
        if (cursor != null && cursor.getCount() > 0)
        {
            MusicUtils.playAll(context, cursor);
        	result = true;
        }
        
        return result;
    }
    
    public static boolean searchPlaylist(Context context, ArrayList<String> matches, int searchType)
    {
        List<String> args = new ArrayList<String>();
        String searchColumn = MediaStore.Audio.PlaylistsColumns.NAME;
        String whereclause = createWhereClause(matches, searchColumn, searchType, false, args);
        String orderclause = MediaStore.Audio.Playlists.NAME;
        String[] cols = new String[] {
                MediaStore.Audio.Playlists._ID,
                MediaStore.Audio.Playlists.NAME
            };
        Cursor cursor = MusicUtils.query(context, MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, 
        		cols, whereclause, args.toArray(new String[0]), orderclause);
            
        if (cursor != null)
        {
        	Log.d("", "");
        	Log.d("", "");
        	// Only the first playlist in name order is played.
        	if (cursor.moveToNext())
        	{
        		Log.d(VoiceSearch.class.getName(), "found playlist: "+cursor.getString(1));
        		MusicUtils.playPlaylist(context, cursor.getLong(0));
        		return true; // play first matched playlist
        	}
        	Log.d("", "");
        }
        
        return false;
    }
    
    public static boolean searchGenre(Context context, ArrayList<String> matches, int searchType)
    {
        List<String> args = new ArrayList<String>();
        String searchColumn = MediaStore.Audio.Genres.NAME;
        String whereclause = createWhereClause(matches, searchColumn, searchType, false, args);
        String orderclause = MediaStore.Audio.Genres.NAME;
        String[] cols = new String[] {
                MediaStore.Audio.Genres._ID,
                MediaStore.Audio.Genres.NAME
            };
        Cursor cursor = MusicUtils.query(context, MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, 
        		cols, whereclause, args.toArray(new String[0]), orderclause);
            
        if (cursor != null)
        {
        	Log.d("", "");
        	Log.d("", "");
        	// Only the first genre in name order is played.
        	if (cursor.moveToNext())
        	{
        		Log.d(VoiceSearch.class.getName(), "found genre: "+cursor.getString(1));
        		MusicUtils.playGenre(context, cursor.getLong(0));
        		return true; // play first matched genre
        	}
        	Log.d("", "");
        }
        
        return false;
    }
}
