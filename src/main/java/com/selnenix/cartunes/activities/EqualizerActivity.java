package com.selnenix.cartunes.activities;

import android.support.v4.app.Fragment;
import android.view.MenuItem;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.catalog.ThemeCatalog;
import com.selnenix.cartunes.fragments.EqualizerFragment;
import com.selnenix.cartunes.plugins.PluginManager;

public class EqualizerActivity extends GenericActivity {
    @Override
    Fragment createContentFragment() {
        return new EqualizerFragment();
    }

    @Override
    public void onResume() {
        super.onResume();

        CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "EqualizerActivity.onResume()");
        // This runs on every resume, not only at creation, so the entitlement is checked again
        // each time the screen returns. Without it the screen closes when the alert is closed.
        PluginManager.checkOwned(this, ThemeCatalog.PluginItem.Equalizer);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The Up arrow acts like Back instead of navigating to a parent activity.
                onBackPressed();
                return(true);
        }

        return(super.onOptionsItemSelected(item));
    }

}
