/*
 * Takes a snapshot of a theme's colors and widget backgrounds from a ThemeManager when
 * constructed. The values do not follow later theme changes, which is why ThemeManager.applyTheme
 * builds a new instance. Icon lookups are passed through to the shared IconCache.
 */
package com.selnenix.cartunes.colorfilter;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.selnenix.cartunes.free.R;

public class ThemeColors {
    public int widgetPrimaryColor;
    public int widgetSecondaryColor;

    public int textPrimaryColor;
    public int textSecondaryColor;

    public int widgetDividerColor;

    public int notificationBackgroundColor;

    /**
     * These two are Integer so that null can mark an attribute the theme does not define.
     */
    public Integer widgetBackground;
    public Integer widgetBackgroundColor;

    IconCache iconCache;
    long themeId;

    public ThemeColors(ThemeManager tm) {
        themeId = tm.getThemeResId();
        // getIconCache creates the cache on first use, which also loads notification and widget
        // icons.
        iconCache = tm.getIconCache();

        widgetPrimaryColor = tm.resolveColorAttrOrDefault(R.attr.widgetPrimaryText, Color.BLACK);
        widgetSecondaryColor = tm.resolveColorAttrOrDefault(R.attr.widgetSecondaryText, Color.BLACK);

        textPrimaryColor = tm.resolveColorAttrOrDefault(R.attr.textColorPrimary, Color.BLACK);
        textSecondaryColor = tm.resolveColorAttrOrDefault(R.attr.textColorSecondary, Color.BLACK);

        // When the attribute is missing, the divider and notification background fall back to a
        // color resource, while the text colors above fall back to black directly.
        widgetDividerColor = tm.resolveColor(R.attr.widgetDividerColor, R.color.divider, true);

        notificationBackgroundColor = tm.resolveColor(R.attr.notificationBackground, R.color.window_background_dark, true);

        widgetBackground = tm.resolveAttrResourceId(R.attr.widgetBackground);
        widgetBackgroundColor = tm.resolveColorAttr(R.attr.widgetBackgroundColor);
    }

    public Bitmap getIcon(IconTarget target, IconCache.ButtonType type) {
        return iconCache.getIcon(target, type);
    }
}
