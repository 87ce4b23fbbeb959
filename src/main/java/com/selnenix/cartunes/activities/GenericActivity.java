package com.selnenix.cartunes.activities;

import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.CompoundButton;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.colorfilter.ThemeManager;
import com.selnenix.cartunes.engine.ServiceController;
import com.selnenix.cartunes.free.R;

/**
 * Base of the secondary screens: a toolbar (with a toggle, hidden until a fragment shows it), a
 * tab strip (hidden until a pager fragment uses it) and the fragment from createContentFragment.
 */
public abstract class GenericActivity extends AppCompatActivity implements ServiceController.ControllerProvider {

	private ServiceController controller;

	abstract Fragment createContentFragment();

	/**
	 * Makes the toolbar the action bar; overlay leaves it transparent over full-screen content.
	 */
	public static void setupActionBar(AppCompatActivity activity, Toolbar toolbar, boolean overlay) {
		activity.setSupportActionBar(toolbar);
		if (overlay) toolbar.setBackgroundColor(0);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeManager.getInstance().applyThemeTo(this);
		setContentView(R.layout.generic_activity);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		CarTunesApp.applySystemBarSettings(this);
		setupActionBar(this, (Toolbar) findViewById(R.id.my_toolbar), false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		controller = new ServiceController(this, null);
		// A recreated activity gets its fragment back from the fragment manager.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.content, createContentFragment()).commit();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		controller.connect();
	}

	@Override
	protected void onStop() {
		super.onStop();
		controller.disconnect();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		CarTunesApp.applySystemBarSettings(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public ServiceController getController() {
		return controller;
	}

	public CompoundButton getToggleButton() {
		return (CompoundButton) findViewById(R.id.toolbar_toggle);
	}
}
