/*
 * Hosts a ViewPager whose pages come from a subclass's FragmentPagerAdapter, with optional tabs
 * from the activity and a loading message. onViewCreated finds the views. onActivityCreated wires
 * the tabs and calls setupPages with the saved page, which removes old child fragments, installs a
 * fresh adapter and selects that page. Subclasses supply the preference key, the adapter and
 * whether the message shows; updateMessage runs on start and after every setupPages.
 */
package com.selnenix.cartunes.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.colorfilter.ThemeManager;
import com.selnenix.cartunes.free.R;
import com.selnenix.cartunes.view.FadePageTransformer;
import com.selnenix.cartunes.view.ScalePageTransformer;
import com.selnenix.cartunes.view.SlidingTabLayout;

import java.util.List;

/**
 * Base for tabbed pagers. It restores the last page from preferences and saves it again in onStop().
 */
public abstract class ViewPagerFragment extends Fragment implements ViewPager.OnPageChangeListener {

	CarTunesApp app;
	ViewPager pager;
	SlidingTabLayout tabs;
	View messageContainer;
	TextView messageContent;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (CarTunesApp) getContext().getApplicationContext();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.generic_fragment_viewpager, container, false);
	}
	
	// finds the pager views and sets the themed page animation
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		pager = (ViewPager) view.findViewById(R.id.pager);
		messageContainer = view.findViewById(R.id.message_container);
		messageContent = (TextView) view.findViewById(R.id.message_content);
		
		// The theme attribute picks the page animation: 1 scales, 2 fades, and any other value
		// keeps the pager's default.
		int pagerAnimationType = ThemeManager.getInstance().getIntAttr(R.attr.pagerAnimationType, 0);
		if (pagerAnimationType == 1) {
			pager.setPageTransformer(true, new ScalePageTransformer());
		} else if (pagerAnimationType == 2) {
			pager.setPageTransformer(true, new FadePageTransformer());
		}
	}
	
	// sets up the tabs and opens the last saved page
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The tabs are looked up in the activity's layout, not this fragment's view, so they may
		// be absent; every use of tabs is null-checked.
		tabs = (SlidingTabLayout) getActivity().findViewById(R.id.tabs);
		if (tabs != null) {
			tabs.setVisibility(View.VISIBLE);
			
			boolean isLandscape = getResources().getBoolean(R.bool.isLandscape);
			int tabIndicatorColor = ThemeManager.getInstance().resolveColor(
					R.attr.tabIndicatorColor, R.color.accent, true);
			tabs.setSelectedIndicatorColors(tabIndicatorColor);
			// Tabs are spread evenly only when not in landscape.
			tabs.setDistributeEvenly(!isLandscape);
			// This fragment receives page changes through the tabs' listener.
			tabs.setOnPageChangeListener(this);
		}
		
		// With no preference key, page 0 opens.
		int page = 0;
		if (getPrefKey() != null) {
			page = CarTunesApp.getPrefInt(getContext(), getPrefKey(), 0);
		}
		setupPages(page);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		updateMessage();
	}
	
	// saves the current page
	@Override
	public void onStop() {
		super.onStop();
		if (pager != null) {
			// Saved under getPrefKey() so the next onActivityCreated(Bundle) reopens this page.
			CarTunesApp.setPrefInt(getContext(), getPrefKey(), pager.getCurrentItem());
		}
	}
	
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// left blank
	}
	
	@Override
	public void onPageSelected(int position) {
		
		// refresh action bar menu
		getActivity().invalidateOptionsMenu();
	}
	
	@Override
	public void onPageScrollStateChanged(int state) {
		// left blank
	}
	
	void updateMessage() {
		if (shouldShowMessage()) {
			// The only message shown is the loading string; both message views must exist in the
			// layout.
			messageContent.setText(R.string.loading);
			messageContainer.setVisibility(View.VISIBLE);
		} else {
			messageContainer.setVisibility(View.GONE);
		}
	}
	
	void setupPages(int position) {
		
		// drop existing child fragments
		FragmentTransaction transaction;
		List<Fragment> list;
		
		// Child fragments from an earlier adapter are removed first, so the new
		// FragmentPagerAdapter creates fresh pages instead of reattaching old ones.
		// commitNowAllowingStateLoss runs the removal at once, before the adapter is set, and even
		// after state has been saved.
		list = getChildFragmentManager().getFragments();
		if (list != null) {
			transaction = getChildFragmentManager().beginTransaction();
			for (Fragment fragment : list) {
				// getFragments may hold null entries, which are skipped.
				if (fragment != null) transaction.remove(fragment);
			}
			transaction.commitNowAllowingStateLoss();
		}
		
		FragmentPagerAdapter adapter = createPagerAdapter();
		pager.setAdapter(adapter);
		updateMessage();
		
		// change to the requested page
		if (position >= 0 && position < adapter.getCount()) {
			pager.setCurrentItem(position);
		}
		if (tabs != null) {
			// Tabs are bound after the adapter and page are set, so they pick up the new pages and
			// the selection.
			tabs.setViewPager(pager);
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Icons are tinted after the superclass call, once the menu's items are in place.
		ThemeManager.getInstance().tintMenuIcons(menu);
	}
	
	abstract String getPrefKey();
	abstract android.support.v4.app.FragmentPagerAdapter createPagerAdapter();
	abstract boolean shouldShowMessage();
}
