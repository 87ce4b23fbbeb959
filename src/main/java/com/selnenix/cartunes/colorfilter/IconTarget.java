/*
 * Names the three places icons are drawn and maps each one to the theme attribute that picks its
 * icon set.
 */
package com.selnenix.cartunes.colorfilter;

import com.selnenix.cartunes.free.R;

public enum IconTarget {
    Notify, Player, HomeWidget;

    public int getIconSetAttr() {
        return (Notify == this ? R.attr.notificationIconSet :
                (HomeWidget == this ? R.attr.widgetIconSet :
                R.attr.playerIconSet));
    }
}
