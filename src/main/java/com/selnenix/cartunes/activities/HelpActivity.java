/*
 * Shows a three-page help walkthrough in a swipeable pager, with a row of radio buttons as the
 * page indicator and a close action that returns to the main screen. onCreate attaches an adapter
 * that builds one HelpFragment per page from its own layout. It registers the activity as the
 * page-change listener and then selects page 0 by hand. Each page selection, by swipe or by that
 * first call, checks the radio child at the same index, so the group needs a child for every page
 * the adapter reports.
 */
package com.selnenix.cartunes.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.RadioGroup;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.fragments.HelpFragment;
import com.selnenix.cartunes.free.R;
import com.selnenix.cartunes.view.ScalePageTransformer;

public class HelpActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener {
    ViewPager       pager;
    RadioGroup      indicator;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_activity);

        pager = (ViewPager) findViewById(R.id.pager);
        indicator = (RadioGroup) findViewById(R.id.radioGroup);

        pager.setPageTransformer(true, new ScalePageTransformer());
        pager.setAdapter(new HelpPagerAdapter(getSupportFragmentManager()));
        pager.setOnPageChangeListener(this);

        // The indicator buttons are disabled so taps on them do nothing; they only mirror the
        // current page, as set by onPageSelected.
        for (int i = 0; i < indicator.getChildCount(); i++) {
            indicator.getChildAt(i).setEnabled(false);
        }

        // Called directly so the first indicator button is checked before any swipe happens.
        onPageSelected(0);
    }

    // ---------------------------------------------------------------------------------------------
    // Fragments
    class HelpPagerAdapter extends FragmentPagerAdapter {
        public HelpPagerAdapter(FragmentManager fm) {
            super(fm);
        }
        @Override
        public int getCount() {
            // This count must match the branches in getItem, since any position above 2 reaches
            // the exception there.
            return(3);
        }
        @Override
        public CharSequence getPageTitle(int position) {
            // Every page returns the same title string, whatever its position.
            return getString(R.string.getting_started_title);
        }

        @Override
        public Fragment getItem(int position) {
            CarTunesApp.logFormatted(CarTunesApp.LogLevel.VERBOSE, "HelpActivity.MyFragmentPagerAdapter.getItem(%d)", position);

            Fragment result;

            // Positions 0, 1 and 2 map to the help_1, help_2 and help_3 layouts, and any other
            // position throws.
            if (position == 0)
                result = HelpFragment.newInstance(R.layout.help_1);
            else if (position == 1)
                result = HelpFragment.newInstance(R.layout.help_2);
            else if (position == 2)
                result = HelpFragment.newInstance(R.layout.help_3);
            else
                throw new RuntimeException("Invalid tab position=" + position);

            return(result);
        }
    }


    // ---------------------------------------------------------------------------------------------
    // page change listener
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

    @Override
    public void onPageSelected(int position) {
        // The page index is used directly as the child index in the radio group, so position 1
        // checks the second button.
        indicator.check(indicator.getChildAt(position).getId());
    }

    @Override
    public void onPageScrollStateChanged(int state) { }


    // ---------------------------------------------------------------------------------------------
    // Listeners
    public void clickClose(View v) {
        Intent intent = new Intent();
        intent.setClass(this, MainActivity.class);
        // With CLEAR_TOP, if MainActivity is already in the task, it is brought forward and the
        // activities above it, this one included, are finished rather than a new main screen being
        // stacked on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

}
