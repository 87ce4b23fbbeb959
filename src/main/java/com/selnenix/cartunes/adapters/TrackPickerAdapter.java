/*
 * Lists tracks for picking one. A tap hides the soft keyboard, remembers the tapped adapter
 * position and passes the track's title, subtitle and id to the chooser; the row at that position
 * is the one that shows the play indicator.
 */
package com.selnenix.cartunes.adapters;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import com.selnenix.cartunes.activities.MediaLibraryActivity;
import com.selnenix.cartunes.activities.MusicChooser;

/**
 * @category RecyclerView.Adapter
 *
 */
public class TrackPickerAdapter extends AbstractTrackCursorAdapter {
	MusicChooser chooser;
	/**
	 * -1 until a row is tapped, so at first no row shows the indicator.
	 */
	int selectedPosition = -1;


    public TrackPickerAdapter(MusicChooser a) {
    	super(a, null, MediaLibraryActivity.TrackListType.Track);
    	chooser = a;
    }

    @Override
    public void onTrackRowClick(TrackHeaderViewHolder vh) {
    	InputMethodManager inputManager = (InputMethodManager)
                chooser.getSystemService(Context.INPUT_METHOD_SERVICE);

    	// hide the keyboard
        inputManager.hideSoftInputFromWindow(chooser.getWindow().getDecorView().getRootView().getWindowToken(), 0);


    	// provide the track name to the toolbar
        if(vh != null && getCursor() != null) {
	        selectedPosition = vh.getAdapterPosition();
	        chooser.setSelectedTrack(vh.getTitle(), vh.getSubtitle(), vh.getId());
        } else {
        	// With no holder or no cursor the chooser gets an empty selection with id -1.
        	chooser.setSelectedTrack(null, null, -1);
        }
    }


    @Override
    public void onTrackRowBound(TrackHeaderViewHolder vh) {
    	if(vh.getAdapterPosition() == selectedPosition) {
    		vh.setPlayIndicator(blinkAnimation, chooser.isPlaying());

    	} else {
    		vh.hidePlayIndicator();
    	}
    }
}
