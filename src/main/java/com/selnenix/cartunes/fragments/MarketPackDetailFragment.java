/*
 * Shows one theme pack from the store: title, purchase state, a receipt when an album is attached,
 * a bullet list of the pack's contents and a row of its themes. updateUi fills every part from the
 * inherited item and calls refreshButtons, which picks a single buy, renew or manage button or a
 * status line. Tapping a theme opens a full-screen pager over the pack's theme screenshots, built
 * on the first tap; its close listener fades it out and refreshes the buttons again. A listener on
 * the window's decor view nudges that pager whenever the system UI visibility changes.
 */
package com.selnenix.cartunes.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.activities.GenericActivity;
import com.selnenix.cartunes.catalog.Album;
import com.selnenix.cartunes.catalog.Artist;
import com.selnenix.cartunes.catalog.BillingManager.ConnectionState;
import com.selnenix.cartunes.catalog.ProductEntry;
import com.selnenix.cartunes.catalog.ThemeCatalog.StorePack;
import com.selnenix.cartunes.free.R;
import com.selnenix.cartunes.adapters.AbstractItemAdapter;
import com.selnenix.cartunes.view.MarketRow;

import java.text.DateFormat;
import java.util.List;

/**
 * Details UI for a Theme Pack and its themes
 * 
 */
public class MarketPackDetailFragment extends MarketDetailFragment {
    ViewPager fullScreenViewPager;
    View fullScreenContainer;
    TextView titleText;
    TextView descriptionTitle;
    TextView descriptionText;
    TextView receiptTitle;
    TextView receiptText;
    MarketRow themesRow;
    TextView statusText;
    Button actionButton;
    ScrollView scrollView;
    /**
     * Null until the first theme tap; the decor-view listener skips its pager nudge while it is
     * null or empty.
     */
    ThemeScreenshotAdapter packAdapter;

    AbstractItemAdapter.ItemClickListener themeClickListener = new AbstractItemAdapter.ItemClickListener() {
        @Override
        public void onItemClick(int position, ProductEntry product) {
            refreshButtons();

            // Built once from getThemesFor(pack). Later clicks reuse it even if the pack
            // changes.
            if (packAdapter == null) {
                StorePack pack = (StorePack) item.getProduct();
                List<ProductEntry> skus = CarTunesApp.getInstance(getContext()).getPlayerEngine().getCatalog().getThemesFor(pack);
                packAdapter = new ThemeScreenshotAdapter(getContext(), skus, fullScreenCloseListener);
                fullScreenViewPager.setAdapter(packAdapter);
            }

            // The tapped row position is used as the pager page, selecting the screenshot at the
            // same index in the list from getThemesFor.
            fullScreenViewPager.setCurrentItem(position);
            // Alpha is reset to 0 so the container fades in over 400 ms; setListener(null) clears
            // the end listener a close animation left on the view's animator, which would
            // otherwise hide the container again when this fade ends.
            fullScreenContainer.setAlpha(0f);
            fullScreenContainer.setVisibility(View.VISIBLE);
            fullScreenContainer.animate().alpha(1f).setDuration(400).setListener(null);
        }
    };

    View.OnClickListener fullScreenCloseListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // Fades out over 400 ms; only when the fade ends is the container set to GONE and the
            // buttons refreshed.
            fullScreenContainer.animate().alpha(0f).setDuration(400).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    fullScreenContainer.setVisibility(View.GONE);
                    refreshButtons();
                }
            });
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.market_pack_detail, container, false);

        Toolbar toolbar = (Toolbar) view.findViewById(R.id.my_toolbar);
        GenericActivity.setupActionBar((AppCompatActivity) getActivity(), toolbar, false);

        titleText = (TextView) view.findViewById(R.id.main_title);
        descriptionTitle = (TextView) view.findViewById(R.id.descriptionTitle);
        descriptionText = (TextView) view.findViewById(R.id.descriptionText);
        receiptTitle = (TextView) view.findViewById(R.id.receipt_title);
        receiptText = (TextView) view.findViewById(R.id.receipt_text);
        themesRow = (MarketRow) view.findViewById(R.id.themesRow);
        statusText = (TextView) view.findViewById(R.id.statusText);
        actionButton = (Button) view.findViewById(R.id.button);
        scrollView = (ScrollView) view.findViewById(R.id.scrollView);
        fullScreenViewPager = (ViewPager) view.findViewById(R.id.fullScreenViewPager);
        fullScreenContainer = view.findViewById(R.id.fullScreenContainer);

        // The buy action comes from the inherited buyClickListener.
        actionButton.setOnClickListener(buyClickListener);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final View decorView = ((AppCompatActivity) getActivity()).getWindow().getDecorView();
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // The current page is read first so the pager can be returned to it below.
                int currentItem = fullScreenViewPager.getCurrentItem();

                decorView.requestLayout();
                decorView.invalidate();

                // With a non-empty adapter the pager jumps to a neighbouring page and straight
                // back without animation so the current page is laid out again after the system UI
                // change, e.g. page 3 goes to 2 then 3, and page 0 goes to 1 then 0.
                if ((packAdapter != null) && (packAdapter.getCount() > 0)) {
                    if (currentItem > 0) {
                        fullScreenViewPager.setCurrentItem(currentItem - 1, false);
                        fullScreenViewPager.setCurrentItem(currentItem, false);
                    } else {
                        fullScreenViewPager.setCurrentItem(1, false);
                        fullScreenViewPager.setCurrentItem(currentItem, false);
                    }
                }
            }
        });
    }

    @Override
    void updateUi() {
        // The product is cast to StorePack, so this fragment handles only items whose product is a
        // pack.
        StorePack pack = (StorePack) item.getProduct();
        Album album = item.getAlbum();

        titleText.setText(item.getDisplayName());
        refreshButtons();

        // Receipt views appear only when the item has an album; otherwise both are hidden.
        if (album != null) {
            showReceipt(album);
        } else {
            receiptTitle.setVisibility(View.GONE);
            receiptText.setVisibility(View.GONE);
        }

        // With castPlayer set the contents list is hidden entirely.
        if (CarTunesApp.castPlayer) {
            descriptionTitle.setVisibility(View.GONE);
            descriptionText.setVisibility(View.GONE);
        } else {
            List<ProductEntry> skus = CarTunesApp.getInstance(getContext()).getPlayerEngine().getCatalog().getThemesFor(pack);
            StringBuffer builder = new StringBuffer();

            // Each line starts with a bullet and lines are joined by newlines, e.g. an unlimited
            // pack listing two themes gives the theme-count line, the future-themes line, then the
            // two theme names, plus a future-plugins line if the pack has full access.
            if (pack.isUnlimited()) {
                builder.append("\u2022 " + getString(R.string.market_pack_themes_plus, pack.getThemeCount()));
                builder.append("\n\u2022 " + getString(R.string.market_pack_future_themes));
            } else {
                builder.append("\u2022 " + getString(R.string.market_pack_themes, pack.getThemeCount()));
            }

            for (ProductEntry theme : skus) {
                builder.append("\n\u2022 " + theme.getDisplayName());
            }

            if (pack.isFullAccess()) {
                builder.append("\n\u2022 " + getString(R.string.market_pack_future_plugins));
            }

            descriptionText.setText(builder.toString().trim());
            descriptionTitle.setVisibility(View.VISIBLE);
            descriptionText.setVisibility(View.VISIBLE);
        }

        // Theme taps go to themeClickListener, which opens the full-screen viewer.
        themesRow.showThemes(pack, themeClickListener);

        // scroll to top
        scrollView.smoothScrollTo(0, 0);
    }

    /**
     * Branches are tried in order and the first match wins: an unbundled, unselected pack with an
     * artist offers a subscription at the item's price; a selected pack without subscription shows
     * owned; a bundled pack shows free; a selected subscribed pack shows manage when its album is
     * a subscription and renew when it is not. Only when none match does the inherited
     * billingClient's state choose connecting, offline or not found, e.g. an unselected, unbundled
     * pack with no artist while the store is still connecting.
     */
    void refreshButtons() {
        StorePack pack = (StorePack) item.getProduct();
        Artist artist = item.getArtist();
        Album album = item.getAlbum();

        // The price text is built by the item from the resources and is used only by the subscribe
        // and renew buttons.
        String price = item.getDescription(getResources());

        if ((pack.isBundled() == false) && (item.isSelected() == false) && (artist != null)) {
            showButton(getString(R.string.market_subscribe_button, price));
        } else if ((item.isSelected() == true) && (item.hasSubscription() == false)) {
            showStatus(R.string.market_item_owned);
        } else if (pack.isBundled() == true) {
            showStatus(R.string.market_free);
        } else if ((item.isSelected() == true) && (item.hasSubscription() == true) && (album != null) && (album.isSubscription() == true)) {
            showButtonMessage(R.string.market_manage_subscriptions);
        } else if ((item.isSelected() == true) && (item.hasSubscription() == true) && (album != null) && (album.isSubscription() == false)) {
            showButton(getString(R.string.market_renew_button, price));
        } else if (billingClient.getState() == ConnectionState.Connecting) {
            showStatus(R.string.connecting);
        } else if (billingClient.getState() == ConnectionState.Error) {
            showStatus(R.string.store_offline);
        } else {
            showStatus(R.string.market_item_not_found);
        }
    }

    private void showReceipt(Album album) {
        receiptTitle.setVisibility(View.VISIBLE);
        receiptText.setVisibility(View.VISIBLE);

        if (album != null) {
            int state = album.getStatus();
            // The purchase time is formatted with the default locale's date format.
            String date = DateFormat.getDateInstance().format(album.getPurchaseTime());
            String order = album.getOrderId();
            String renewing = album.isSubscription() ? getString(R.string.yes) : getString(R.string.no);
            String stateString = "";

            // Status 0, 1 and 2 map to purchased, canceled and refunded; any other value leaves
            // the status part of the receipt empty.
            if (state == 0) {
                stateString = getString(R.string.market_purchased);
            } else if (state == 1) {
                stateString = getString(R.string.market_canceled);
            } else if (state == 2) {
                stateString = getString(R.string.market_refunded);
            }

            // The receipt combines date, order id, status text and whether the album is a
            // subscription.
            String text = getString(R.string.market_receipt_details, date, order, stateString, renewing);

            receiptText.setText(text);
        } else {
            receiptText.setText(R.string.error);
        }

    }

    /**
     * showStatus and showButton each show one of statusText and actionButton and hide the other,
     * so after refreshButtons exactly one of them is visible.
     */
    private void showStatus(int status) {
        statusText.setVisibility(View.VISIBLE);
        actionButton.setVisibility(View.GONE);
        statusText.setText(status);
    }

    private void showButtonMessage(int message) {
        showButton(getString(message));
    }

    private void showButton(String text) {
        statusText.setVisibility(View.GONE);
        actionButton.setVisibility(View.VISIBLE);
        actionButton.setText(text);
    }
}
