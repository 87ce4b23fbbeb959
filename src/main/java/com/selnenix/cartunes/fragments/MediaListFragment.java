/*
 * Base for media library screens that show a loader's cursor in a RecyclerView grid. onCreateView
 * builds the grid and the adapter from createAdapter. onActivityCreated starts the loader using
 * getLibraryType as its id and the arguments as its bundle, and the loader callbacks swap each
 * cursor into the adapter. reloadData restarts that same loader so the list is queried again.
 */
package com.selnenix.cartunes.fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selnenix.cartunes.adapters.AbstractCursorAdapter;
import com.selnenix.cartunes.free.R;
import com.selnenix.cartunes.util.SpacingDecoration;
import com.selnenix.cartunes.view.FastScroller;

public abstract class MediaListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

	protected Context context;
	protected RecyclerView recyclerView;
	protected RecyclerView.LayoutManager layoutManager;
	protected AbstractCursorAdapter<?> adapter;
	FastScroller fastScroller;
	
	/**
	 * Reads the "isListMode" argument; with no arguments, or no such key, the grid layout is used.
	 */
	public boolean isListMode() {
		if (getArguments() != null) {
			return getArguments().getBoolean("isListMode", false);
		}
		return false;
	}
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		this.context = context;
	}
	
	// starts the loader for this library type
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The loader id is the library type, so subclasses with different types keep separate
		// loaders.
		getLoaderManager().initLoader(getLibraryType(), getArguments(), this);
	}
	
	public void reloadData() {
		// Skipped while the fragment is not added, so no loader is restarted for a detached
		// fragment.
		if (isAdded()) {
			getLoaderManager().restartLoader(getLibraryType(), getArguments(), this);
		}
	}
	
	// builds the grid (or single column list) with its fast scroller
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Grid mode takes its column count from resources; list mode forces one column but still
		// uses a GridLayoutManager.
		int columns = getResources().getInteger(R.integer.grid_layout_columns);
		int layoutId;
		
		if (isListMode()) {
			layoutId = R.layout.media_library;
			columns = 1;
		} else {
			layoutId = R.layout.recycler_view_with_fastscroller;
		}
		
		View view = inflater.inflate(layoutId, container, false);
		recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
		layoutManager = new GridLayoutManager(context, columns);
		recyclerView.setLayoutManager(layoutManager);
		
		int spacing = getResources().getDimensionPixelSize(R.dimen.media_library_spacing);
		recyclerView.addItemDecoration(new SpacingDecoration(spacing));
		
		adapter = createAdapter();
		recyclerView.setAdapter(adapter);
		
		fastScroller = (FastScroller) view.findViewById(R.id.fast_scroller);
		// Not every layout has a fast scroller, so a missing one is allowed here and in
		// setSectionTitleVisible.
		if (fastScroller != null) {
			fastScroller.setRecyclerView(recyclerView);
		}
		setSectionTitleVisible(true);
		
		return view;
	}
	
	@Override
	public void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor cursor) {
		adapter.swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(android.support.v4.content.Loader<Cursor> loader) {
		// Passing null makes the adapter let go of the cursor the loader is resetting.
		adapter.swapCursor(null);
	}
	
	/**
	 * Shows or hides the fast scroller's section titles.
	 */
	void setSectionTitleVisible(boolean visible) {
		if (fastScroller == null) {
			return;
		}
		if (visible) {
			// The adapter is the source of section titles, so it must exist before this runs;
			// onCreateView creates it first.
			fastScroller.setSectionTitle(adapter);
		} else {
			fastScroller.setSectionTitle(null);
		}
	}
	
	public abstract int getLibraryType();
	public abstract AbstractCursorAdapter<?> createAdapter();
}
