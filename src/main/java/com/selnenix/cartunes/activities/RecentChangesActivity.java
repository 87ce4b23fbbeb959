/*
 * Builds its view in code, with no layout file: a padded TextView holding the recent-changes text
 * inside a ScrollView, so long text scrolls.
 */
package com.selnenix.cartunes.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ScrollView;
import android.widget.TextView;

import com.selnenix.cartunes.colorfilter.ThemeManager;
import com.selnenix.cartunes.free.R;

/**
 * A plain screen with the list of recent changes, opened from MainActivity's menu and at start-up.
 */
public class RecentChangesActivity extends AppCompatActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeManager.getInstance().applyThemeTo(this);
		// getDimension returns pixels as a float, and the cast drops the fraction.
		int padding = (int) getResources().getDimension(R.dimen.dialog_padding);
		TextView text = new TextView(this);
		text.setPadding(padding, padding, padding, padding);
		text.setText(R.string.recent_changes_text);
		ScrollView scroll = new ScrollView(this);
		scroll.addView(text);
		setContentView(scroll);
		setTitle(R.string.lt_recent_changes);
	}
}
