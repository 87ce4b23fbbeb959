package com.selnenix.cartunes.fragments;

import android.os.Bundle;
import android.support.v4.app.m;

import com.selnenix.cartunes.colorfilter.ThemeManager;

/**
 * Base dialog fragment whose window background follows the current theme. The background is left
 * unchanged when ThemeManager has no instance.
 */
public abstract class ThemedFragment extends m {

	@Override
	public void a(Bundle savedInstanceState) {
		super.a(savedInstanceState);
		// set the dialog style
		a(1, 0);
	}
	
	// applies the current theme to the dialog window
	@Override
	public void e() {
		super.e();
		ThemeManager theme = ThemeManager.getInstance();
		if (theme != null) {
			theme.applyDialogBackground(b().getWindow());
		}
	}
	
}
