/*
 * Base adapter for lists of ProductEntry items held in memory. Subclasses fill the list through
 * loadItems. It keeps the app context, theme manager, player engine and click listener for
 * subclasses, and builds one image-display configuration that all their rows share.
 */
package com.selnenix.cartunes.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.catalog.BillingManager;
import com.selnenix.cartunes.catalog.ProductEntry;
import com.selnenix.cartunes.colorfilter.ThemeManager;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractItemAdapter<M extends RecyclerView.ViewHolder>
    extends RecyclerView.Adapter<M> {

  Context context;
  ThemeManager themeManager;
  BillingManager prefs;
  ItemClickListener listener;
  List<ProductEntry> items = new ArrayList<>();
  com.nostra13.universalimageloader.core.DisplayImageOptions imageOptions;

  public interface ItemClickListener {
    public void onItemClick(int position, ProductEntry item);
  }

  public AbstractItemAdapter(CarTunesApp c, ItemClickListener listener) {
    context = c;
    prefs = c.getPlayerEngine();
    themeManager = ThemeManager.getInstance();
    this.listener = listener;
    setHasStableIds(true);

    // Images are cached in memory only, start loading after 40 ms, fade in over 500 ms and decode
    // as RGB_565, which uses half the memory per pixel of ARGB_8888.
    this.imageOptions = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
        .cacheInMemory(true)
        .cacheOnDisk(false)
        .delayBeforeLoading(40)
        .displayer(new com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer(500))
        .resetViewBeforeLoading(true)
        .bitmapConfig(Bitmap.Config.RGB_565)
        .build();
  }

  @Override
  public long getItemId(int position) {
    // Ids come from the key's hash code, so an item keeps its id across reloads as long as its key
    // is unchanged.
    return items.get(position).getKey().hashCode();
  }

  @Override
  public int getItemCount() {
    return items.size();
  }

  public abstract void loadItems();
}
