/*
 * Keeps a horizontal strip of tab titles in step with a ViewPager. setViewPager builds one bold,
 * centred TextView per page into the indicator strip and registers an internal page listener. That
 * listener moves the strip's indicator and scrolls this view as the pager scrolls, records the
 * scroll state, and then forwards each event to the optional outside listener. Tapping a tab asks
 * the pager for that page, and onPageSelected moves the strip itself when the scroll state is
 * idle.
 */
package com.selnenix.cartunes.view;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of tab titles, one for each page of a ViewPager, with an indicator that follows the pager.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    public interface TabColorizer {
        int getIndicatorColor(int position);
    }

    private final TabIndicatorView tabStrip;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener pageChangeListener;
    /**
     * Read only while setViewPager builds the tabs, so it must be set before that call to take
     * effect.
     */
    private boolean distributeEvenly;
    /**
     * Last state seen by onPageScrollStateChanged; it starts at 0, which is SCROLL_STATE_IDLE.
     */
    private int scrollState;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Fill viewport stretches the strip to this view's width, which evenly distributed tabs
        // need in order to share the space.
        setFillViewport(true);
        tabStrip = new TabIndicatorView(context);
        addView(tabStrip, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public void setSelectedIndicatorColors(int... colors) {
        tabStrip.setIndicatorColors(colors);
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    /** The listener also gets the pager's events, as the pager's own listener would. */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pageChangeListener = listener;
    }

    /** Builds one tab for each page of the pager's current adapter. */
    public void setViewPager(ViewPager pager) {
        // Clearing the old tabs and dropping the old pager's listener means a second call, with
        // the same pager or another, leaves no stale tabs and no duplicate callbacks.
        tabStrip.removeAllViews();
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(pagerListener);
        }
        viewPager = pager;
        pager.addOnPageChangeListener(pagerListener);
        PagerAdapter adapter = pager.getAdapter();
        // Each tab gets 16 dp of padding on all sides, e.g. 32 px at density 2.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setTypeface(Typeface.DEFAULT_BOLD);
            tab.setPadding(padding, padding, padding, padding);
            // Copied to a final local so each click listener keeps its own page index.
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            // Even distribution gives every tab zero width and weight 1, so the tabs split the
            // strip equally; otherwise each tab is as wide as its text.
            tabStrip.addView(tab, distributeEvenly ? new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                    : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // Places the indicator under the pager's current page before any scroll event arrives.
        tabStrip.setScrollOffset(pager.getCurrentItem(), 0f);
    }

    private void scrollToTab(int position, float offset) {
        View tab = tabStrip.getChildAt(position);
        // getChildAt gives null for a position with no tab, and that position is then skipped.
        if (tab != null) {
            // Scrolls so that the tab's left edge, shifted by the swiped fraction of its width,
            // sits one tab width in from this view's left. Example: a 100 px tab at left 300 with
            // offset 0.5 scrolls to 300 + 50 - 100 = 250; HorizontalScrollView clamps values that
            // fall outside its scroll range.
            scrollTo(tab.getLeft() + (int) (offset * tab.getWidth()) - tab.getWidth(), 0);
        }
    }

    private final ViewPager.OnPageChangeListener pagerListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Each scroll frame moves both the indicator and the scroll position by the same page
            // and fraction.
            tabStrip.setScrollOffset(position, positionOffset);
            scrollToTab(position, positionOffset);
            if (pageChangeListener != null) {
                pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // A selection without a drag (a tab tap) gets no scroll events, so the strip moves here.
            if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                tabStrip.setScrollOffset(position, 0f);
                scrollToTab(position, 0f);
            }
            if (pageChangeListener != null) {
                pageChangeListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Stored before forwarding, so the next onPageSelected can tell whether a drag or
            // settle is under way.
            scrollState = state;
            if (pageChangeListener != null) {
                pageChangeListener.onPageScrollStateChanged(state);
            }
        }
    };
}
