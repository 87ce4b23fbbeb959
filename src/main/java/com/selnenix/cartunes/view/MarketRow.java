/*
 * Builds a vertical row of an optional title above a horizontally scrolling RecyclerView, filled
 * from one of two adapter kinds that the show methods choose. Each show method builds a fresh
 * adapter from the app instance and passes it to show, which sets the title and swaps in the
 * adapter that refresh later reloads. The row is itself the item listener for packs, plugins and
 * groups, and it opens the detail screen with the tapped entry; showThemes sends taps to the
 * caller's listener instead.
 */
package com.selnenix.cartunes.view;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.activities.MarketDetailActivity;
import com.selnenix.cartunes.adapters.AbstractItemAdapter;
import com.selnenix.cartunes.adapters.MarketItemAdapter;
import com.selnenix.cartunes.adapters.MarketThemeAdapter;
import com.selnenix.cartunes.catalog.ProductEntry;
import com.selnenix.cartunes.catalog.ThemeCatalog.ProductType;
import com.selnenix.cartunes.catalog.ThemeCatalog.StorePack;
import com.selnenix.cartunes.catalog.ThemeCatalog.ThemePack;
import com.selnenix.cartunes.free.R;

/**
 * A row of the market list: a title over a horizontal list of catalog items. Tapping an item
 * opens its MarketDetailActivity unless another listener is given.
 */
public class MarketRow extends LinearLayout implements AbstractItemAdapter.ItemClickListener {
    TextView title;
    RecyclerView list;
    AbstractItemAdapter adapter;

    public MarketRow(Context context) {
        this(context, null);
    }

    public MarketRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        title = new TextView(context);
        title.setTextAppearance(context, android.R.style.TextAppearance_Medium);
        // Converts 8 dp to pixels for the title's left, top and right padding; at density 2 that
        // is 16 px, truncated to int.
        int pad = (int) (8 * getResources().getDisplayMetrics().density);
        title.setPadding(pad, pad, pad, 0);
        addView(title);
        list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        addView(list);
    }

    public void showPacks() {
        // Packs and plugins use the same adapter class and differ only by the product type passed
        // in.
        show(getContext().getString(R.string.market_row_packs), new MarketItemAdapter(app(), this, ProductType.ComboPack));
    }

    public void showPlugins() {
        show(getContext().getString(R.string.market_row_plugins), new MarketItemAdapter(app(), this, ProductType.Plugin));
    }

    public void showGroup(ThemePack pack) {
        show(pack.getDisplayName(), new MarketThemeAdapter(app(), this, pack));
    }

    public void showThemes(StorePack pack, AbstractItemAdapter.ItemClickListener listener) {
        // No title is shown, and taps go to the given listener rather than this row, so
        // onItemClick is not called for these items.
        show(null, new MarketThemeAdapter(app(), listener, pack));
    }

    public void refresh() {
        // Before any show method has run there is no adapter, so refresh does nothing.
        if (adapter != null) {
            adapter.loadItems();
        }
    }

    private void show(String text, AbstractItemAdapter adapter) {
        title.setText(text);
        // A null title hides the text view entirely (GONE), so it takes no space above the list.
        title.setVisibility(text == null ? GONE : VISIBLE);
        this.adapter = adapter;
        list.setAdapter(adapter);
    }

    private CarTunesApp app() {
        return CarTunesApp.getInstance(getContext());
    }

    @Override
    public void onItemClick(int position, ProductEntry item) {
        Intent intent = new Intent(getContext(), MarketDetailActivity.class);
        // The entry goes in the "item" extra; the position argument is not used.
        intent.putExtra("item", item);
        getContext().startActivity(intent);
    }
}
