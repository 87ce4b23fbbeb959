/*
 * Runs a voice music request: when launched with a search action it checks that a speech
 * recognizer exists, pauses playback and starts recognition, and the spoken alternatives come back
 * to onActivityResult. handleResults lowercases them, strips a leading command phrase and hands
 * what is left to VoiceSearcher.searchAll, resuming playback itself when nothing matches. A failed
 * match posts NO_RESULTS to mHandler, whose dialog offers a retry or a cancel that resumes
 * playback and closes the activity. The static methods take the activity, controller and an
 * optional fragment, so other screens can run the same flow.
 */
package com.selnenix.cartunes.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.RecognizerIntent;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Window;

import com.selnenix.cartunes.engine.PlayState.PauseReason;
import com.selnenix.cartunes.engine.ServiceController;
import com.selnenix.cartunes.free.R;
import com.selnenix.cartunes.search.VoiceSearcher;

import java.util.ArrayList;
import java.util.List;

public class VoiceSearch extends Activity
{
    private static final String LOGTAG = "VoiceSearch";
    public static final int PROCESSING_STATUS = 1;
    public static final int NO_RESULTS = 2;
    
    private boolean mVoiceSearchEnabled = false;
    private AlertDialog.Builder mDialogNoResults;
    private ServiceController controller;
    
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Window features must be requested before setContentView, so this call has to stay first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The volume keys adjust the music stream while this screen is up, not the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        setContentView(R.layout.voice_search_processing);
        controller = new ServiceController(this, null);

        mVoiceSearchEnabled = isVoiceSearchAvailable(this);
        
        Intent originalIntent = getIntent();
        // Only a search action starts recognition; any other intent just shows the processing
        // layout.
        if (originalIntent != null && originalIntent.getAction() != null && originalIntent.getAction().equals(Intent.ACTION_SEARCH))
        {
        	Log.d(LOGTAG, "VoiceSearch->onResume(), action=SEARCH");
        	startVoiceRecognition(this, controller, null, mVoiceSearchEnabled);
        }        
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }

    public static boolean isVoiceSearchAvailable(Context context)
    {
		// check to see if the device supports VOICE SEARCH
    	PackageManager pm = context.getPackageManager();
    	// Any activity that can handle the speech intent counts; an empty list means no recognizer
    	// is installed.
    	List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
    	
    	return activities.size() != 0;
    }
    
    /**
     * The recognizer's answer comes back under request 1234 to the fragment when one is given,
     * otherwise to the activity.
     */
    public static void startVoiceRecognition(final Activity activity, ServiceController controller, Fragment fragment, boolean voiceSearchEnabled)
    {
		// only enabled if the device supports VOICE SEARCH
    	if (!voiceSearchEnabled)
    	{
			// No pause was made on this path, so the button only dismisses the dialog and nothing
			// needs resuming.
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
	        // Playback is paused before listening. The result handler and the no-results Cancel
	        // button resume it.
	        controller.pauseWith(PauseReason.VoiceSearch);
	        Intent voiceIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
	
	        voiceIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
	        		RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
	        voiceIntent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Say Your Music Request");
	        // Up to five alternatives come back. VoiceSearcher.buildWhereClause also stops after five entries
	        // for word and partial searches.
	        voiceIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
	        
	        // Whichever object starts the intent receives the result in its own onActivityResult,
	        // so a fragment caller must handle request 1234 itself.
	        if (fragment != null)
	            fragment.startActivityForResult(voiceIntent, VOICE_RECOGNITION_REQUEST_CODE);
	        else
	            activity.startActivityForResult(voiceIntent, VOICE_RECOGNITION_REQUEST_CODE);
    	}
    }
    
    // ****************************************************************************************
    // VOICE EXTRA DATA
    // ****************************************************************************************    
    public static final int VOICE_RECOGNITION_REQUEST_CODE = 1234;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Results for other request codes are ignored here.
        if (requestCode == VOICE_RECOGNITION_REQUEST_CODE)
        {
            if (resultCode == RESULT_OK)
            {
            	// Matching runs on the UI thread because playback notifies the player's views at
            	// once.
            	if (handleResults(this, controller, mHandler, intent.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)))
            		finish();
            	else
            		mHandler.sendEmptyMessage(NO_RESULTS);
            }
            else
            {
				// A cancelled or failed recognition still resumes the playback paused before
				// listening, then closes the screen.
				controller.resumeAfterVoiceSearch();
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
    		// This status needs no action here.
    		case PROCESSING_STATUS:
    			break;
    		case NO_RESULTS:
    			// The builder is made once and reused, and each show() builds a fresh dialog from
    			// it, so repeated misses do not stack listeners.
    			if (mDialogNoResults == null)
    			{
    				mDialogNoResults = new AlertDialog.Builder(VoiceSearch.this)
    				.setMessage(R.string.voice_search_no_results)
    				.setPositiveButton(R.string.service_start_error_button, new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dialog, int whichButton)
    					{
    						// Retry pauses again and relaunches the recognizer with a null
    						// fragment, so the answer comes back to this activity's
    						// onActivityResult.
    						startVoiceRecognition(VoiceSearch.this, controller, null, mVoiceSearchEnabled);
    						dialog.dismiss();
    					}
    				})
    				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dialog, int whichButton)
    					{
    						controller.resumeAfterVoiceSearch();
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
    
    
    /**
     * Strips a leading command phrase of VoiceSearcher.commandPhrases from the results (the first
     * result that starts with one picks it and its category), then plays the best match. Playback
     * paused for the voice search resumes when nothing matches.
     */
    public static boolean handleResults(Activity activity, ServiceController controller, Handler handler, ArrayList<String> allVoiceMatches)
    {
        String keyword = null;
        ArrayList<String> finalVoiceMatches = new ArrayList<String>();
        if (allVoiceMatches != null)
        {
            // The scan stops at the first keyword found. Results are checked in recognizer order,
            // and phrases in array order, so an earlier phrase wins when several prefixes match.
            for (int k = 0; keyword == null && k < allVoiceMatches.size(); k++)
            {
                // The first character of each command phrase is a marker, so only the rest is
                // matched against the spoken text.
                String result = allVoiceMatches.get(k) == null ? "" : allVoiceMatches.get(k).toLowerCase();
                for (int i = 0; keyword == null && i < VoiceSearcher.commandPhrases.length; i++)
                {
                    if (result.startsWith(VoiceSearcher.commandPhrases[i].substring(1)))
                        keyword = VoiceSearcher.commandPhrases[i];
                }
            }
            for (String result : allVoiceMatches)
            {
                result = result == null ? "" : result.toLowerCase();
                // "play artist beatles" with "1play artist" (length 12) gives "beatles".
                if (keyword != null)
                    result = result.startsWith(keyword.substring(1)) && result.length() > keyword.length() ? result.substring(keyword.length()) : "";
                if (result.length() > 0)
                    finalVoiceMatches.add(result);
            }
        }
        Log.d(LOGTAG, "keyword=" + keyword + ", results=" + finalVoiceMatches);
        // The && skips the search when no text is left, so an empty or null list gives false
        // without querying. The category passed is the keyword's marker character, or null when
        // there is no keyword or the marker is "0".
        boolean found = finalVoiceMatches.size() > 0 && new VoiceSearcher(activity, controller).searchAll(activity, handler,
                finalVoiceMatches, keyword == null || keyword.startsWith("0") ? null : keyword.substring(0, 1));
        // Playback resumes here rather than in the caller, so onActivityResult only has to show
        // the no-results dialog.
        if (!found)
            controller.resumeAfterVoiceSearch();
        return found;
    }
}
