package com.selnenix.cartunes.fragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.selnenix.cartunes.colorfilter.ThemeManager;

/**
 * Base dialog fragment whose window background follows the current theme. The background is left
 * unchanged when ThemeManager has no instance.
 */
public abstract class ThemedFragment extends DialogFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// set the dialog style
		setStyle(STYLE_NO_TITLE, 0);
	}
	
	// applies the current theme to the dialog window
	@Override
	public void onStart() {
		super.onStart();
		ThemeManager theme = ThemeManager.getInstance();
		if (theme != null) {
			theme.applyDialogBackground(getDialog().getWindow());
		}
	}
	
}
