/*
 * Keeps per-button bitmaps for three targets (player, notification and home widget), each in an
 * array indexed by ButtonType ordinal. The constructor sizes the arrays and calls reloadIcons.
 * reloadIcons reads the notification and widget icon set ordinals from the ThemeManager and fills
 * those two arrays with tinted bitmaps. The player array is filled only by setIconSet, which
 * decodes untinted resources and also reads the shadow settings that getShadowDrawable depends on.
 * Drawable ids come from a table in ButtonType, built on first lookup and keyed by IconSet and
 * ButtonType ordinals.
 */
package com.selnenix.cartunes.colorfilter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import com.selnenix.cartunes.free.R;

import java.lang.reflect.Array;

public class IconCache {
    IconSet currentSet;
    IconSet notificationSet;
    IconSet widgetSet;

    /**
     * When this is null, reloadIcons does nothing and the notification and widget arrays stay all
     * null.
     */
    ThemeManager themeManager;

    Bitmap[] playerIcons;
    Bitmap[] notificationIcons;
    Bitmap[] widgetIcons;
    /**
     * Both shadow fields are set only by setIconSet and stay 0 before it runs, so
     * getShadowDrawable returns null until then.
     */
    int shadowSetStyle;
    int shadowAlpha;
    Context context;

    public IconCache(Context ctx, ThemeManager tm) {
        // Cache context
        context = ctx;
        themeManager = tm;

        // Create icon caches
        playerIcons = new Bitmap[ButtonType.values().length];
        notificationIcons = new Bitmap[ButtonType.values().length];
        widgetIcons = new Bitmap[ButtonType.values().length];

        // Runs last because it writes into the arrays created just above.
        reloadIcons();
    }

    /**
     * Notify selects the notification array, HomeWidget the widget array, and any other target
     * (Player) the player array. An entry is null if its array has not been loaded yet.
     */
    public Bitmap getIcon(IconTarget target, ButtonType buttonType) {
        int iconIndex = buttonType.index();
        return (target == IconTarget.Notify ? notificationIcons[iconIndex] :
                (target == IconTarget.HomeWidget ? widgetIcons[iconIndex] :
                        playerIcons[iconIndex]));
    }

    public void reloadIcons() {
        if (themeManager != null) {
            // Read icon sets from the theme
            int notifyIconSet = themeManager.getIntAttr(IconTarget.Notify.getIconSetAttr(), 0);
            int widgetIconSet = themeManager.getIntAttr(IconTarget.HomeWidget.getIconSetAttr(), 0);
            IconSet newNotifySet = IconSet.values()[notifyIconSet];
            IconSet newWidgetSet = IconSet.values()[widgetIconSet];

            for (ButtonType buttonType : ButtonType.values()) {
                int iconIndex = buttonType.index();

                // getTintedBitmap multiplies the decoded image by the tint attribute's color, or
                // returns it untinted when the theme lacks that attribute.
                Bitmap notificationIcon = themeManager.getTintedBitmap(buttonType.getDrawableId(newNotifySet), R.attr.notificationIconTint);
                notificationIcons[iconIndex] = notificationIcon;

                Bitmap widgetIcon = themeManager.getTintedBitmap(buttonType.getDrawableId(newWidgetSet), R.attr.widgetIconTint);
                widgetIcons[iconIndex] = widgetIcon;
            }

            // Update sets
            notificationSet = newNotifySet;
            widgetSet = newWidgetSet;
        }
    }

    /**
     * Player icons are decoded only when the set changes; for example, calling with 1 twice
     * decodes the Ring bitmaps once. The shadow settings below are re-read from the theme on every
     * call, so a theme change is picked up even when the set is unchanged.
     */
    public IconSet setIconSet(int iconSetStyle) {
        IconSet newIconSet = IconSet.values()[iconSetStyle];
        if (currentSet != newIconSet) {
            // Access resources
            Resources res = context.getResources();

            for (ButtonType buttonType : ButtonType.values()) {
                // Get Icon
                int iconIndex = buttonType.index();
                playerIcons[iconIndex] = BitmapFactory.decodeResource(res, buttonType.getDrawableId(newIconSet));
            }
        }
        currentSet = newIconSet;

        this.shadowSetStyle = themeManager.getIntAttr(R.attr.shadowIconSet, 0);
        this.shadowAlpha = themeManager.getIntAttr(R.attr.playerIconShadowAlpha, 0);

        return currentSet;
    }

    /**
     * Returns null when shadowAlpha is 0 or less, when shadowSetStyle is anything but 1, or for
     * Play and Pause, which have no branch. Otherwise it decodes a fresh bitmap on each call.
     */
    public BitmapDrawable getShadowDrawable(ButtonType buttonType) {
        BitmapDrawable drawableResult = null;

        if (shadowAlpha > 0) {
            Resources resources = context.getResources();
            int resourceId = 0;

            if (shadowSetStyle == 1) {
                if (buttonType == ButtonType.Next) {
                    resourceId = R.drawable.buttons_next_shadow;
                } else if (buttonType == ButtonType.Infinite) {
                    resourceId = R.drawable.buttons_infinite_shadow;
                } else if (buttonType == ButtonType.Play_Pause) {
                    resourceId = R.drawable.buttons_play_pause_shadow;
                } else if (buttonType == ButtonType.Repeat) {
                    resourceId = R.drawable.buttons_repeat_shadow;
                } else if (buttonType == ButtonType.Previous) {
                    resourceId = R.drawable.buttons_previous_shadow;
                } else if (buttonType == ButtonType.Voice) {
                    resourceId = R.drawable.buttons_voice_shadow;
                } else if (buttonType == ButtonType.Shuffle) {
                    resourceId = R.drawable.buttons_shuffle_shadow;
                } else if (buttonType == ButtonType.Playlist) {
                    resourceId = R.drawable.buttons_playlist_shadow;
                }
            }
            // resourceId keeps its initial 0 when no branch matched, which means there is no
            // shadow image.
            if (resourceId > 0) {
                drawableResult = new BitmapDrawable(resources,
                        BitmapFactory.decodeResource(resources, resourceId)
                );
            }
        }

        return drawableResult;
    }

    public int getShadowAlpha() {
        return shadowAlpha;
    }

    public enum ButtonType {
        Play_Pause, Next, Previous, Playlist, Infinite, Shuffle, Repeat, Voice, Play, Pause;

        /**
         * This is an instance field of each enum constant, so every constant builds its own full
         * copy of the table the first time its getDrawableId runs.
         */
        int[][] drawableIds;

        int getDrawableId(IconSet iconSet) {
            if (drawableIds == null) {
                buildDrawableTable();
            }
            // Rows are IconSet ordinals and columns are ButtonType ordinals. For example, Ring is
            // 1 and Next is 1, so the lookup yields buttons_next_ring.
            return drawableIds[iconSet.index()][index()];
        }

        int index() {
            return ordinal();
        }

        void buildDrawableTable() {
            int[] indexOf = {
                IconSet.values().length,
                ButtonType.values().length
            };
            // With dimensions {3, 10} this creates a zero-filled int[3][10], the same as new
            // int[3][10].
            drawableIds = (int[][]) Array.newInstance(Integer.TYPE, indexOf);

            int eNxt = ButtonType.Next.ordinal();
            int eInf = ButtonType.Infinite.ordinal();
            int ePly = ButtonType.Play.ordinal();
            int ePP = ButtonType.Play_Pause.ordinal();
            int ePse = ButtonType.Pause.ordinal();
            int eRep = ButtonType.Repeat.ordinal();
            int ePrv = ButtonType.Previous.ordinal();
            int eShf = ButtonType.Shuffle.ordinal();
            int eVcm = ButtonType.Voice.ordinal();
            int ePly2 = ButtonType.Playlist.ordinal();

            int eSmp = IconSet.Simple.ordinal();
            int eRgn = IconSet.Ring.ordinal();
            int eChm = IconSet.Chrome.ordinal();

            drawableIds[eSmp][eNxt] = R.drawable.buttons_next;
            drawableIds[eSmp][eInf] = R.drawable.buttons_infinite;
            drawableIds[eSmp][ePly] = R.drawable.buttons_play;
            drawableIds[eSmp][ePP] = R.drawable.buttons_play_pause;
            drawableIds[eSmp][ePse] = R.drawable.buttons_pause;
            drawableIds[eSmp][eRep] = R.drawable.buttons_repeat;
            drawableIds[eSmp][ePrv] = R.drawable.buttons_previous;
            drawableIds[eSmp][eShf] = R.drawable.buttons_shuffle;
            drawableIds[eSmp][eVcm] = R.drawable.buttons_voice;
            drawableIds[eSmp][ePly2] = R.drawable.buttons_playlist;

            drawableIds[eRgn][eNxt] = R.drawable.buttons_next_ring;
            drawableIds[eRgn][eInf] = R.drawable.buttons_infinite_ring;
            // In the Ring row, Play uses the same image as Play_Pause. The Chrome row below does
            // this for both Play and Pause.
            drawableIds[eRgn][ePly] = R.drawable.buttons_play_pause_ring;
            drawableIds[eRgn][ePP] = R.drawable.buttons_play_pause_ring;
            drawableIds[eRgn][ePse] = R.drawable.buttons_pause_ring;
            drawableIds[eRgn][eRep] = R.drawable.buttons_repeat_ring;
            drawableIds[eRgn][ePrv] = R.drawable.buttons_previous_ring;
            drawableIds[eRgn][eShf] = R.drawable.buttons_shuffle_ring;
            drawableIds[eRgn][eVcm] = R.drawable.buttons_voice_ring;
            drawableIds[eRgn][ePly2] = R.drawable.buttons_playlist_ring;

            drawableIds[eChm][eNxt] = R.drawable.buttons_next_chrome_red;
            drawableIds[eChm][eInf] = R.drawable.buttons_infinite_chrome_red;
            drawableIds[eChm][ePly] = R.drawable.buttons_play_pause_chrome_red;
            drawableIds[eChm][ePP] = R.drawable.buttons_play_pause_chrome_red;
            drawableIds[eChm][ePse] = R.drawable.buttons_play_pause_chrome_red;
            drawableIds[eChm][eRep] = R.drawable.buttons_repeat_chrome_red;
            drawableIds[eChm][ePrv] = R.drawable.buttons_previous_chrome_red;
            drawableIds[eChm][eShf] = R.drawable.buttons_shuffle_chrome_red;
            drawableIds[eChm][eVcm] = R.drawable.buttons_voice_chrome_red;
            drawableIds[eChm][ePly2] = R.drawable.buttons_playlist_chrome_red;
        }
    }

    /**
     * Ordinals match the integers the theme stores in its icon set attributes: 0 is Simple, 1 is
     * Ring and 2 is Chrome.
     */
    public enum IconSet {
        Simple, Ring, Chrome;

        int index() {
            return ordinal();
        }

        boolean isChrome() {
            return this==Chrome;
        }
    }
}
