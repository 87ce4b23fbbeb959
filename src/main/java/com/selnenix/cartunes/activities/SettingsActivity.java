/*
 * Shows the app's settings in the shared generic_activity layout, themed, with Up closing the
 * screen.
 */
package com.selnenix.cartunes.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.colorfilter.ThemeManager;
import com.selnenix.cartunes.fragments.SettingsFragment;
import com.selnenix.cartunes.free.R;

/**
 * Hosts the framework PreferenceFragment SettingsFragment under a toolbar with Up.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeManager.getInstance().applyThemeTo(this);
        setContentView(R.layout.generic_activity);
        CarTunesApp.applySystemBarSettings(this);
        GenericActivity.setupActionBar(this, (Toolbar) findViewById(R.id.my_toolbar), false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The fragment is only added on first creation; after recreation the framework fragment
        // manager restores it, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(R.id.content, new SettingsFragment()).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up just finishes, returning to whichever screen opened settings.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
