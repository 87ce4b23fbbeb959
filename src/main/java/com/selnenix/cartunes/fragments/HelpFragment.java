package com.selnenix.cartunes.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selnenix.cartunes.free.R;

/**
 * Help UI
 * 
 */
public class HelpFragment extends Fragment {
	/**
	 * Create a new instance of the fragment
	 * 
	 * @param layout
	 *            The XML layout used to inflate this fragment
	 */
	public static HelpFragment newInstance(int layout) {
		HelpFragment f = new HelpFragment();

		// Retained instances are turned off, so the fragment is rebuilt from its arguments each
		// time.
		f.setRetainInstance(false);

		Bundle args = new Bundle();
		args.putInt("layout", layout);
		f.setArguments(args);

		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// help_1 is used only when there is no arguments bundle at all; a bundle without "layout"
		// makes getInt return 0.
		int layout = R.layout.help_1;

		Bundle arg = getArguments();

		if (arg != null)
			layout = arg.getInt("layout");

		return inflater.inflate(layout, container, false);
	}
}
