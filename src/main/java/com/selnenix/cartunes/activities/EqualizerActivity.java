package com.selnenix.cartunes.activities;

import android.support.v4.app.Fragment;
import android.view.MenuItem;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.catalog.BillingManager;
import com.selnenix.cartunes.catalog.ThemeCatalog;
import com.selnenix.cartunes.fragments.EqualizerFragment;
import com.selnenix.cartunes.free.R;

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
        // each time the screen returns.
        if (!BillingManager.checkEntitlement(this, ThemeCatalog.PluginItem.Equalizer)) {
            CarTunesApp.showAlert(this, R.string.equalizer, R.string.plugin_not_authorized);
            // Without the entitlement the screen closes right after the alert is requested.
            finish();
        }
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
