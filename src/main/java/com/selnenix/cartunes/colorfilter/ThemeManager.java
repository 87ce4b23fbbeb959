/*
 * Holds the app's current theme as a ContextThemeWrapper and resolves colors, resource ids and
 * integers from its attributes for the rest of the UI. A shared instance is created by initialize:
 * the one-argument form keeps an existing instance, and the two-argument form always replaces it.
 * applyTheme switches the wrapper's style, rebuilds ThemeColors, reloads icons in the IconCache
 * and then refreshes widgets, so widgets read values that are already updated. Tinting helpers
 * apply theme colors to drawables, bitmaps, menu and toolbar icons, and dialog and toast
 * backgrounds.
 */
package com.selnenix.cartunes.colorfilter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.view.Window;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.catalog.ThemeCatalog;
import com.selnenix.cartunes.free.R;
import com.selnenix.cartunes.remotecontrol.WidgetManager;

public class ThemeManager {
    private static ThemeManager instance;
    private Context context;
    private ThemeColors colors;
    private String themeId;
    private IconCache iconCache;
    private ContextThemeWrapper themedContext;

    public static void initialize(Context ctx) {
        if (instance==null) {
            instance = new ThemeManager(ctx);
        }
    }

    public static void initialize(Context ctx, Resources.Theme theme) {
        instance = new ThemeManager(ctx, theme);
    }

    public static ThemeManager getInstance() {
        return instance;
    }

    public ThemeManager(Context ctx) {
        this(ctx, null);
    }

    /**
     * With an explicit theme, the saved preference is not read and themeId stays null, so
     * applyThemeTo does nothing for this instance.
     */
    public ThemeManager(Context ctx, Resources.Theme theme) {
        context = ctx;
        if (theme != null) {
            themedContext = new ContextThemeWrapper(context, theme);
        }
        else {
            themedContext = new ContextThemeWrapper(context, R.style.Theme_CarTunes_Default);
            // Starts from the default style, then applies the saved theme key. If the key yields
            // no theme, applyTheme uses the catalog default.
            applyTheme(CarTunesApp.getPrefString(ctx, "current_theme_id", null));
        }
    }

    public void applyTheme(String themeKey) {
        applyTheme(ThemeCatalog.Theme.fromKey(themeKey));
    }

    public void applyTheme(ThemeCatalog.Theme theme) {
        if (theme==null) {
            theme = ThemeCatalog.defaultTheme;
        }
        themeId = theme.getKey();



        // A style id of 0 means the theme has no style of its own: the default style is used and
        // the preference is not saved, though themeId still takes the theme's key.
        int themeResId = theme.getStyleRes();
        if (themeResId != 0) {
            CarTunesApp.setPrefString(context, "current_theme_id", theme.getKey());
            themedContext.setTheme(themeResId);
        }
        else {
            themedContext.setTheme(R.style.Theme_CarTunes_Default);
        }

        // Reset colors
        colors = new ThemeColors(this);
        if (iconCache != null) {
            iconCache.reloadIcons();
        }

        // Refresh widgets
        WidgetManager wm = CarTunesApp.getInstance(context).getWidgetManager();
        if (wm != null) {
            wm.refresh();
        }
    }

    /**
     * True only when the key is the active theme and starts with "test_theme_" or "theme_". For
     * example, "theme_blue" gives true while it is active and false once another theme is applied.
     */
    public boolean isCustomTheme(String themeKey) {
        return themeKey != null && themeKey.equals(themeId) && (themeKey.startsWith("test_theme_") || themeKey.startsWith("theme_"));
    }

    public int getThemeResId() {
        return themedContext !=null ? themedContext.getThemeResId() : R.style.Theme_CarTunes_Default;
    }

    public ThemeColors getColors() {
        if (colors == null) {
            colors = new ThemeColors(this);
        }
        return colors;
    }

    public IconCache getIconCache() {
        if (iconCache == null) {
            iconCache = new IconCache(context, this);
        }
        return iconCache;
    }

    /**
     * Acts only after applyTheme has set themeId and the wrapper holds a nonzero style id.
     */
    public void applyThemeTo(Activity activity) {
        if (themedContext != null && themeId != null) {
            if (themedContext.getThemeResId() != 0) {
                activity.setTheme(themedContext.getThemeResId());
            }
        }
    }

    public void styleDialog(Activity activity) {
        applyThemeTo(activity);
        Window window = activity.getWindow();
        window.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.window_dialog_background));
        window.setDimAmount(0.8f);
    }

    /**
     * resolveAttribute with resolveRefs set follows references, and data then holds the raw value,
     * such as an ARGB color or a plain integer. Returns null when there is no wrapper or the theme
     * lacks the attribute.
     */
    public Integer resolveAttrValue(int attrId) {
        Integer result = null;
        if (themedContext != null) {
            TypedValue tv = new TypedValue();
            if (themedContext.getTheme().resolveAttribute(attrId, tv, true)) {
                result = tv.data;
            }
        }
        return result;
    }

    /**
     * resourceId is the id of the resource the value came from, and is 0 when the attribute holds
     * an inline value.
     */
    public Integer resolveAttrResourceId(int attrId) {
        Integer result = null;
        if (themedContext != null) {
            TypedValue tv = new TypedValue();
            if (themedContext.getTheme().resolveAttribute(attrId, tv, true)) {
                result = tv.resourceId;
            }
        }
        return result;
    }

    /**
     * Reads an integer attribute of the theme, such as an icon set ordinal or an alpha value.
     */
    public int getIntAttr(int attrId, int defaultValue) {
        Integer result = resolveAttrValue(attrId);
        return result != null ? result : defaultValue;
    }

    public int getAccentColor() {
        return resolveColor(R.attr.colorAccent, R.color.accent, true);
    }

    public Integer resolveColorAttr(int attrId) {
        return resolveColor(attrId, null, false);
    }

    public Integer resolveColorAttrOrDefault(int attrId, Integer defaultColor) {
        return resolveColor(attrId, defaultColor, false);
    }

    /**
     * A value found in the theme always wins. Otherwise, when mustResolveAttr is true,
     * defaultColor is treated as a color resource id and looked up, returning the id itself if the
     * lookup fails; when it is false, defaultColor is returned as a literal color. For example,
     * resolveColorAttrOrDefault(attr, Color.BLACK) yields 0xFF000000, while
     * resolveColor(R.attr.widgetDividerColor, R.color.divider, true) yields the divider color.
     */
    public Integer resolveColor(int attrId, Integer defaultColor, boolean mustResolveAttr) {
        Integer result = defaultColor;
        Integer attrResult = resolveAttrValue(attrId);
        if (attrResult != null) {
            result = attrResult;
        }
        else if (defaultColor != null && mustResolveAttr) {
            try {
                result = themedContext.getResources().getColor(defaultColor);
            } catch (Resources.NotFoundException ex) {
                // Do nothing; use defaultColor
            }
        }
        return result;
    }

    /**
     * Returns null when the drawable id is not found, and the drawable untinted when the theme
     * lacks the tint attribute. Tinting goes through a mutated wrapper so the tint does not reach
     * other users of the same drawable state.
     */
    public Drawable getTintedDrawable(int drawableId, int attrId) {
        Drawable d = null;
        try {
            d = context.getResources().getDrawable(drawableId);
        } catch (Resources.NotFoundException ex) {
            return d;
        }
        Integer tintColor = resolveColorAttr(attrId);

        if (tintColor != null && d != null) {
            d = DrawableCompat.wrap(d);
            DrawableCompat.setTint(d.mutate(), tintColor);

        }

        return d;
    }

    public Bitmap getTintedBitmap(int drawableId, int attrId) {
        return tintBitmap(BitmapFactory.decodeResource(context.getResources(), drawableId), attrId);
    }

    /**
     * Returns the input as is when it is null or the tint attribute is missing. Otherwise it draws
     * into a new ARGB_8888 bitmap of the same size with a MULTIPLY filter, so each channel is
     * scaled by the tint: a white pixel becomes the tint color and a black pixel stays black.
     */
    public Bitmap tintBitmap(Bitmap bitmapOriginal, int attrId) {
        Bitmap result = bitmapOriginal;
        Integer tintColor = resolveColorAttr(attrId);
        if (tintColor != null && bitmapOriginal != null) {
            result = Bitmap.createBitmap(
                    bitmapOriginal.getWidth(),
                    bitmapOriginal.getHeight(),
                    Bitmap.Config.ARGB_8888);
            Paint filterPaint = new Paint();
            filterPaint.setColorFilter(new PorterDuffColorFilter(tintColor, PorterDuff.Mode.MULTIPLY));
            Canvas canvas = new Canvas(result);
            canvas.drawBitmap(bitmapOriginal, 0, 0, filterPaint);
        }
        return result;
    }

    public void tintMenuIcons(Menu menu) {
        // Multiplying by white leaves the icons unchanged when the attribute is missing.
        int menuColor = getInstance().resolveColorAttrOrDefault(R.attr.toolbarIconColor, Color.WHITE);

        // Items without an icon are skipped.
        for (int i = 0; i < menu.size(); ++i) {
            Drawable d = menu.getItem(i).getIcon();
            if (d != null) {
                d.setColorFilter(menuColor, PorterDuff.Mode.MULTIPLY);
            }
        }
    }

    /**
     * Does nothing when toolbar is null. The overflow icon is multiplied by the color, while the
     * up arrow uses SRC_ATOP, which paints the color over the arrow's shape while keeping its
     * alpha.
     */
    public void tintToolbar(android.support.v7.app.ActionBar actionBar, Toolbar toolbar) {
        if (toolbar != null) {
            int toolbarColor = getInstance().resolveColorAttrOrDefault(R.attr.toolbarIconColor, Color.WHITE);

            Drawable overflowDrawable = toolbar.getOverflowIcon();
            if (overflowDrawable != null) {
                overflowDrawable.setColorFilter(toolbarColor, PorterDuff.Mode.MULTIPLY);
            }
            Drawable upArrowDrawable = context.getResources().getDrawable(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
            upArrowDrawable.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_ATOP);
            actionBar.setHomeAsUpIndicator(upArrowDrawable);
        }
    }

    /**
     * Uses the shared instance rather than this one and does nothing before initialize. A
     * theme-supplied background is tinted with the accent color; without one, the fixed dialog
     * background is used.
     */
    public void applyToastBackground(View v) {
        ThemeManager tm = ThemeManager.getInstance();
        if (tm != null) {
            Integer backgroundResId = tm.resolveAttrResourceId(R.attr.toastWindowBackground);
            if (backgroundResId != null) {
                v.setBackgroundDrawable(tm.getTintedDrawable(backgroundResId, R.attr.colorAccent));
            } else {
                v.setBackgroundResource(R.drawable.window_dialog_background);
            }
        }
    }

    /**
     * Follows the same rules as applyToastBackground, reading the dialog attribute and applying
     * the result to the window.
     */
    public void applyDialogBackground(Window w) {
        ThemeManager tm = ThemeManager.getInstance();
        if (tm != null) {
            Integer backgroundResId = tm.resolveAttrResourceId(R.attr.dialogWindowBackground);
            if (backgroundResId != null) {
                w.setBackgroundDrawable(tm.getTintedDrawable(backgroundResId, R.attr.colorAccent));
            } else {
                w.setBackgroundDrawableResource(R.drawable.window_dialog_background);
            }
        }
    }
}
