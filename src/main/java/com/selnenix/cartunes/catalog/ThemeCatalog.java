/*
 * Defines the fixed product catalog as enums that share the Product interface: theme packs that
 * group themes, themes with preview and style resources, store packs that sell themes and plugins
 * together, and plugins. Hidden state, bundling and pack membership are worked out on every call
 * from the static CarTunesApp flags castPlayer, carFree and carPaid, so the answers depend on
 * those flags. StorePack counts its contents by asking each Theme and PluginItem whether it
 * isIncludedIn that pack. getAllKeys collects every product key.
 */
package com.selnenix.cartunes.catalog;

import android.content.res.Resources;
import android.graphics.Color;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.free.R;
import com.selnenix.cartunes.plugins.AlbumArtPlugin;
import com.selnenix.cartunes.plugins.CastServerPlugin;
import com.selnenix.cartunes.plugins.CrossfadePlugin;
import com.selnenix.cartunes.plugins.EqualizerPlugin;
import com.selnenix.cartunes.plugins.Plugin;
import com.selnenix.cartunes.plugins.SleepTimerPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ThemeCatalog {

	/**
	 * Chosen once when the class loads. Theme.isBundled compares against it, so the default theme
	 * always counts as bundled.
	 */
	public static final Theme defaultTheme = CarTunesApp.castPlayer ? Theme.White_Blue : Theme.Dark_Blue;
	
	public static interface Product {
		public ProductType getCategory();
		public String getKey();
		public String getDisplayName();
		public int getImageRes();
		public boolean isHidden();
		public boolean isPromoted();
		public boolean isBundled();
	}

	public static enum ProductType {
		ComboPack,
		Plugin,
		Theme,
		ThemeSet
	}

	public static enum ThemePack implements Product {
		Basic_Black,
		Basic_White,
		Color_Block,
		Craqueleur,
		Chrome,
		Animal_Print,
		White_Plastic,
		Other;
		
		@Override
		public boolean isHidden() {
			// Other is always hidden. Animal_Print is hidden only when neither carFree nor carPaid
			// is set, and the remaining packs are shown. Theme.isIncludedIn uses this to keep
			// hidden packs' themes out of unlimited store packs.
			boolean result = this == Other;
			if (this == Animal_Print) {
				result = !CarTunesApp.carFree && !CarTunesApp.carPaid;
			}
			return result;
		}
		
		@Override
		public String getKey() {
			// For example, Color_Block gives "theme_pack_color_block". Locale.US keeps the
			// lower-casing of letters such as 'I' independent of the device locale.
			return "theme_pack_" + name().toLowerCase(Locale.US);
		}
		
		@Override
		public String getDisplayName() {
			return name().replace('_', ' ');
		}
		
		public int getColor() {
			int result = Color.parseColor("#555555");
			if (this == Basic_White || this == White_Plastic || this == Color_Block) {
				result = Color.parseColor("#111111");
			}
			return result;
		}

		@Override
		public int getImageRes() {
			// Theme packs carry no image, so an entry built from one reports image 0.
			return 0;
		}

		public String getLicenseText(Resources res) {
			return null;
		}

		@Override
		public ProductType getCategory() {
			return ProductType.ThemeSet;
		}

		@Override
		public boolean isPromoted() {
			return false;
		}

		@Override
		public boolean isBundled() {
			return false;
		}
	}
	
	public static enum Theme implements Product {
		Dark_Blue(R.drawable.theme_dark_blue, R.style.Theme_CarTunes_Dark_Blue, ThemePack.Basic_Black),
		Dark_Orange(R.drawable.theme_dark_orange, R.style.Theme_CarTunes_Dark_Orange, ThemePack.Basic_Black),
		Dark_Green(R.drawable.theme_dark_green, R.style.Theme_CarTunes_Dark_Green, ThemePack.Basic_Black),
		Dark_Pink(R.drawable.theme_dark_pink, R.style.Theme_CarTunes_Dark_Pink, ThemePack.Basic_Black),
		Dark_Purple(R.drawable.theme_dark_purple, R.style.Theme_CarTunes_Dark_Purple, ThemePack.Basic_Black),
		Dark_Red(R.drawable.theme_dark_red, R.style.Theme_CarTunes_Dark_Red, ThemePack.Basic_Black),
		Dark_Yellow(R.drawable.theme_dark_yellow, R.style.Theme_CarTunes_Dark_Yellow, ThemePack.Basic_Black),
		White_Blue(R.drawable.theme_white_blue, R.style.Theme_CarTunes_White_Blue, ThemePack.Basic_White),
		White_Orange(R.drawable.theme_white_orange, R.style.Theme_CarTunes_White_Orange, ThemePack.Basic_White),
		White_Green(R.drawable.theme_white_green, R.style.Theme_CarTunes_White_Green, ThemePack.Basic_White),
		White_Navy(R.drawable.theme_white_navy, R.style.Theme_CarTunes_White_Navy, ThemePack.Basic_White),
		White_Pink(R.drawable.theme_white_pink, R.style.Theme_CarTunes_White_Pink, ThemePack.Basic_White),
		White_Purple(R.drawable.theme_white_purple, R.style.Theme_CarTunes_White_Purple, ThemePack.Basic_White),
		White_Red(R.drawable.theme_white_red, R.style.Theme_CarTunes_White_Red, ThemePack.Basic_White),
		Block_Cherry(R.drawable.theme_block_cherry, R.style.Theme_CarTunes_Block_Cherry, ThemePack.Color_Block),
		Block_Grape(R.drawable.theme_block_grape, R.style.Theme_CarTunes_Block_Grape, ThemePack.Color_Block),
		Block_Gray(R.drawable.theme_block_gray, R.style.Theme_CarTunes_Block_Gray, ThemePack.Color_Block),
		Block_Blue(R.drawable.theme_block_blue, R.style.Theme_CarTunes_Block_Blue, ThemePack.Color_Block),
		Block_Red(R.drawable.theme_block_red, R.style.Theme_CarTunes_Block_Red, ThemePack.Color_Block),
		Block_Orange(R.drawable.theme_block_orange, R.style.Theme_CarTunes_Block_Orange, ThemePack.Color_Block),
		Block_Green(R.drawable.theme_block_green, R.style.Theme_CarTunes_Block_Green, ThemePack.Color_Block),
		Block_Pink(R.drawable.theme_block_pink, R.style.Theme_CarTunes_Block_Pink, ThemePack.Color_Block),
		Block_Purple(R.drawable.theme_block_purple, R.style.Theme_CarTunes_Block_Purple, ThemePack.Color_Block),
		Plastic_Purple(R.drawable.theme_plastic_purple, R.style.Theme_CarTunes_Plastic_Purple, ThemePack.White_Plastic),
		Plastic_Red(R.drawable.theme_plastic_red, R.style.Theme_CarTunes_Plastic_Red, ThemePack.White_Plastic),
		Plastic_Blue(R.drawable.theme_plastic_blue, R.style.Theme_CarTunes_Plastic_Blue, ThemePack.White_Plastic),
		Plastic_Orange(R.drawable.theme_plastic_orange, R.style.Theme_CarTunes_Plastic_Orange, ThemePack.White_Plastic),
		Plastic_Green(R.drawable.theme_plastic_green, R.style.Theme_CarTunes_Plastic_Green, ThemePack.White_Plastic),
		Plastic_Pink(R.drawable.theme_plastic_pink, R.style.Theme_CarTunes_Plastic_Pink, ThemePack.White_Plastic),
		Chrome_Gunmetal(R.drawable.theme_chrome_gunmetal, R.style.Theme_CarTunes_Chrome_Gun_Metal, ThemePack.Chrome),
		Chrome_Grape(R.drawable.theme_chrome_grape, R.style.Theme_CarTunes_Chrome_Grape, ThemePack.Chrome),
		Chrome_Blue(R.drawable.theme_chrome_blue, R.style.Theme_CarTunes_Chrome_Blue, ThemePack.Chrome),
		Chrome_Cherry(R.drawable.theme_chrome_cherry, R.style.Theme_CarTunes_Chrome_Cherry, ThemePack.Chrome),
		Chrome_Green(R.drawable.theme_chrome_green, R.style.Theme_CarTunes_Chrome_Green, ThemePack.Chrome),
		Craqueleur_Red(R.drawable.theme_craqueleur_red, R.style.Theme_CarTunes_Craqueleur_Red, ThemePack.Craqueleur),
		Craqueleur_Purple(R.drawable.theme_craqueleur_purple, R.style.Theme_CarTunes_Craqueleur_Purple, ThemePack.Craqueleur),
		Craqueleur_Pink(R.drawable.theme_craqueleur_pink, R.style.Theme_CarTunes_Craqueleur_Pink, ThemePack.Craqueleur),
		Craqueleur_Blue(R.drawable.theme_craqueleur_blue, R.style.Theme_CarTunes_Craqueleur_Blue, ThemePack.Craqueleur),
		Craqueleur_Orange(R.drawable.theme_craqueleur_orange, R.style.Theme_CarTunes_Craqueleur_Orange, ThemePack.Craqueleur),
		Craqueleur_Green(R.drawable.theme_craqueleur_green, R.style.Theme_CarTunes_Craqueleur_Green, ThemePack.Craqueleur),
		Leopard_Snow(R.drawable.theme_leopard_snow, R.style.Theme_CarTunes_Dark_Plastic_Leopard_Snow, ThemePack.Animal_Print),
		Leopard_Dark(R.drawable.theme_leopard_dark, R.style.Theme_CarTunes_Dark_Plastic_Leopard_Gold, ThemePack.Animal_Print),
		/**
		 * Zebra is the only theme given a license string. Its asset name is null, so its key is
		 * still derived from its name.
		 */
		Zebra(R.drawable.theme_zebra, R.style.Theme_CarTunes_Dark_Plastic_Zebra_Gold, ThemePack.Animal_Print, null, R.string.license_zebra_stripes),
		Leopard_Light(R.drawable.theme_leopard_light, R.style.Theme_CarTunes_Light_Leopard_Gold, ThemePack.Animal_Print),
		Smooth_Black(R.drawable.theme_smooth_black, R.style.Theme_CarTunes_Dark_Smooth_Black, ThemePack.Other),
		/**
		 * Glass_Blue reuses Dark_Blue's preview drawable with a different style.
		 */
		Glass_Blue(R.drawable.theme_dark_blue, R.style.Theme_CarTunes_Dark_Glass_Blue, ThemePack.Other);

		/**
		 * themePack decides membership in unlimited packs (through ThemePack.isHidden) and part of
		 * the Popular pack.
		 */
		ThemePack themePack;
		String assetName;
		int imageRes;
		int licenseRes;
		int styleRes;
		
		Theme(int imageRes, int styleRes, ThemePack themePack) {
			this(imageRes, styleRes, themePack, null, 0);
		}
		
		Theme(int imageRes, int styleRes, ThemePack themePack, String assetName, int licenseRes) {
			this.assetName = assetName;
			this.styleRes = styleRes;
			this.imageRes = imageRes;
			this.themePack = themePack;
			this.licenseRes = licenseRes;
		}
		
		@Override
		public String getKey() {
			// Without an asset name the key is "theme_" plus the lower-cased name, e.g. Dark_Blue
			// gives "theme_dark_blue". No constant passes an asset name.
			return assetName != null ? assetName : "theme_" + name().toLowerCase(Locale.US);
		}

		@Override
		public String getDisplayName() {
			return name().replace('_', ' ');
		}
		
		@Override
		public int getImageRes() {
			return imageRes;
		}
		
		public String getLicenseText(Resources res) {
			// The default licenseRes of 0 returns null without a resource lookup, so only Zebra
			// yields text.
			return licenseRes <= 0 ? null : res.getString(licenseRes);
		}

		@Override
		public ProductType getCategory() {
			return ProductType.Theme;
		}

		@Override
		public boolean isHidden() {
			return false;
		}

		public int getStyleRes() {
			return styleRes;
		}

		public ThemePack getThemePack() {
			return themePack;
		}

		/**
		 * Linear scan that compares each theme's getKey. Null, empty or unmatched keys return
		 * null.
		 */
		public static Theme fromKey(String key) {
			if (key != null && !key.isEmpty()) {
				for (Theme theme : Theme.values()) {
					if (theme.getKey().equals(key)) {
						return theme;
					}
				}
			}
			return null;
		}

		@Override
		public boolean isPromoted() {
			return false;
		}

		@Override
		public boolean isBundled() {
			// Besides the default theme, White_Pink is bundled only when neither carPaid nor
			// carFree is set.
			boolean result = this == defaultTheme;
			if (!result) {
				result = !CarTunesApp.carPaid && !CarTunesApp.carFree && this == Theme.White_Pink;
			}
			return result;
		}
		
		// Whether this theme is part of the given store pack.
		public boolean isIncludedIn(StorePack pack) {
			// Starts true, so White_Blue asked about Classic skips every branch below and stays
			// included. Unlimited packs (Infinity, Everything) take every theme whose pack is
			// visible; for example, Smooth_Black is never included because Other is hidden.
			boolean result = true;
			if (pack.isUnlimited()) {
				result = !themePack.isHidden();
			} else if (this != Theme.White_Blue || pack != StorePack.Classic) {
				// The_Basics contains White_Blue and nothing else.
				if (pack == StorePack.The_Basics) {
					result = this == Theme.White_Blue;
				} else {
					// These two flag-dependent extras only apply with carPaid: White_Blue joins
					// Bronze and Silver, and Block_Grape joins Silver.
					result = CarTunesApp.carPaid && this == Theme.White_Blue
							&& (pack == StorePack.Bronze || pack == StorePack.Silver);
					if (!result) {
						result = CarTunesApp.carPaid && pack == StorePack.Silver && this == Theme.Block_Grape;
						if (!result) {
							// Blue and Red each list six themes, independent of any flag.
							if (pack == StorePack.Blue) {
								result = this == Theme.White_Blue || this == Theme.Block_Blue
										|| this == Theme.Plastic_Blue || this == Theme.Craqueleur_Blue
										|| this == Theme.Chrome_Blue || this == Theme.White_Navy;
							} else if (pack == StorePack.Red) {
								result = this == Theme.White_Red || this == Theme.Block_Red
										|| this == Theme.Plastic_Red || this == Theme.Craqueleur_Red
										|| this == Theme.Chrome_Cherry || this == Theme.Dark_Red;
							} else {
								// Popular takes every theme of four whole packs plus six named
								// Plastic and Craqueleur themes. Any other pack reaches here with
								// result false and falls through to the lists below.
								result = pack == StorePack.Popular && (themePack == ThemePack.Basic_Black
										|| themePack == ThemePack.Basic_White
										|| themePack == ThemePack.Chrome || themePack == ThemePack.Color_Block
										|| this == Theme.Plastic_Red || this == Theme.Plastic_Orange
										|| this == Theme.Craqueleur_Blue || this == Theme.Craqueleur_Green
										|| this == Theme.Craqueleur_Purple || this == Theme.Craqueleur_Red);
								if (!result) {
									// These eight themes are included only in Bronze and Silver.
									// Trace: Dark_Green asked about Bronze is false at every
									// earlier step, matches this list, and becomes true because
									// the pack is Bronze.
									result = this == Theme.Block_Blue || this == Theme.Block_Red
											|| this == Theme.Dark_Blue || this == Theme.Dark_Green
											|| this == Theme.Dark_Pink || this == Theme.Dark_Orange
											|| this == Theme.White_Green || this == Theme.White_Orange;
									if (!result) {
										// These four themes belong to Silver only. For example,
										// Zebra asked about Bronze matches here but is reset to
										// false below, and Classic ends false for every theme
										// except White_Blue.
										result = this == Theme.Plastic_Purple || this == Theme.Craqueleur_Red
												|| this == Theme.Craqueleur_Blue || this == Theme.Zebra;
										if (pack != StorePack.Silver) {
											result = false;
										}
									} else {
										result = pack == StorePack.Bronze || pack == StorePack.Silver;
									}
								}
							}
						}
					}
				}
			}
			return result;
		}
	}

	public static enum StorePack implements Product {
		/**
		 * Each pack has a preview image and a star drawable. Bronze, Silver and Infinity add a
		 * Yearly period, and Bronze and Silver add a key suffix that replaces the name in getKey.
		 */
		Classic(R.drawable.theme_accent_image_gunmetal, R.drawable.star_white),
		The_Basics(R.drawable.theme_accent_image_gunmetal, R.drawable.star_white),
		Blue(R.drawable.theme_accent_image_blueberry, R.drawable.star_white),
		Red(R.drawable.theme_accent_image_cherry, R.drawable.star_white),
		Bronze(R.drawable.theme_accent_image_bronze, R.drawable.star_white, SubscriptionPeriod.Yearly, "basic"),
		Silver(R.drawable.theme_accent_image_silver, R.drawable.star_white, SubscriptionPeriod.Yearly, "enhanced"),
		Infinity(R.drawable.theme_accent_image_black, R.drawable.star_white, SubscriptionPeriod.Yearly),
		Popular(R.drawable.theme_accent_image_orange, R.drawable.star_white),
		Everything(R.drawable.theme_accent_image_road, R.drawable.star_white);
		
		SubscriptionPeriod subscription;
		int imageRes;
		int starRes;
		String packKey;
		
		StorePack(int imageRes, int starRes) {
			this(imageRes, starRes, null, null);
		}
		
		StorePack(int imageRes, int starRes, SubscriptionPeriod subscription) {
			this(imageRes, starRes, subscription, null);
		}
		
		StorePack(int imageRes, int starRes, SubscriptionPeriod subscription, String packKey) {
			this.imageRes = imageRes;
			this.starRes = starRes;
			this.subscription = subscription;
			this.packKey = packKey;
		}
		
		@Override
		public String getKey() {
			// On the first call with no suffix, the lower-cased name is stored into packKey and
			// reused after that. Example keys: Bronze gives "pack_subscription_basic", Blue gives
			// "pack_blue", and The_Basics gives "pack_the_basics".
			if (packKey == null || packKey.isEmpty()) {
				packKey = name().toLowerCase(Locale.US);
			}
			StringBuilder result = new StringBuilder();
			if (this == Infinity) {
				// Infinity's key is fixed as "pack_subscription_infinity_annual" whatever packKey
				// holds.
				result.append("pack_subscription_infinity").append("_annual");
			} else {
				if (subscription != null) {
					result.append("pack_subscription_");
				} else {
					result.append("pack_");
				}
				result.append(packKey);
			}
			return result.toString();
		}
		
		@Override
		public String getDisplayName() {
			return name().replace('_', ' ');
		}
		
		@Override
		public int getImageRes() {
			return imageRes;
		}
		
		public String getMarketLabel(Resources res) {
			// Both counts are recomputed on every call by walking all themes and plugins, so they
			// follow the current flags. A pack with plugins, or with no themes, gets the combo
			// wording; for example, 5 themes and 0 plugins gives market_pack_themes with 5.
			int themeCount = getThemeCount();
			int pluginCount = getPluginCount();
			return themeCount <= 0 || pluginCount > 0 ? res.getString(R.string.market_pack_combo, themeCount,
					pluginCount) : res.getString(R.string.market_pack_themes, themeCount);
		}

		@Override
		public boolean isPromoted() {
			return false;
		}

		@Override
		public boolean isBundled() {
			return false;
		}

		@Override
		public boolean isHidden() {
			// Classic and Popular are always hidden. The_Basics is hidden unless carFree is set,
			// and Red and Blue are hidden when carFree is set.
			boolean result = this == StorePack.Classic || this == StorePack.Popular;
			if (!result && this == StorePack.The_Basics) {
				result = !CarTunesApp.carFree;
			}
			if (!result && CarTunesApp.carFree && (this == Red || this == Blue)) {
				result = true;
			}
			return result;
		}

		public boolean isUnlimited() {
			// isUnlimited and isFullAccess return true for the same two packs. Theme.isIncludedIn
			// consults isUnlimited, while PluginItem.isIncludedIn consults isFullAccess.
			return this == Infinity || this == Everything;
		}

		public boolean isFullAccess() {
			return this == Infinity || this == Everything;
		}

		@Override
		public ProductType getCategory() {
			return ProductType.ComboPack;
		}

		public SubscriptionPeriod getSubscription() {
			return subscription;
		}

		public int getStarRes() {
			return starRes;
		}

		/**
		 * Counts the themes whose isIncludedIn answers true for this pack, so the result depends
		 * on the CarTunesApp flags.
		 */
		public int getThemeCount() {
			int result = 0;
			for (Theme theme : Theme.values()) {
				result += theme.isIncludedIn(this) ? 1 : 0;
			}
			return result;
		}

		public int getPluginCount() {
			int result = 0;
			for (PluginItem item : PluginItem.values()) {
				result += item.isIncludedIn(this) ? 1 : 0;
			}
			return result;
		}
	}

	public static enum PluginItem implements Product {
		/**
		 * The arguments are the main drawable, the accent image returned by getImageRes, the icon
		 * an entry shows as its secondary drawable, the preferences key and an optional
		 * preferences XML. Equalizer and Ad_Removal keep xmlRes 0.
		 */
		Equalizer(R.drawable.plugin_eq, R.drawable.theme_accent_image_red, R.drawable.ic_action_settings, "plugin_prefs_equalizer"),
		Cast(R.drawable.plugin_cast, R.drawable.theme_accent_image_blue, R.drawable.ic_cast_plugin, "plugin_prefs_cast", R.xml.plugin_prefs_cast),
		Crossfade(R.drawable.plugin_transitions, R.drawable.theme_accent_image_purple, R.drawable.ic_menu_crossfade, "plugin_prefs_track_transition", R.xml.plugin_prefs_track_transition),
		Sleep_Timer(R.drawable.plugin_sleep_timer, R.drawable.theme_accent_image_orange, R.drawable.ic_menu_sleep, "plugin_sleep_timer", R.xml.plugin_prefs_sleep_timer),
		Last_FM_Scrobble(R.drawable.plugin_lastfm, R.drawable.theme_accent_image_green, R.drawable.ic_menu_share, "plugin_prefs_lastfm", R.xml.plugin_prefs_lastfm),
		Album_Art_Download(R.drawable.default_album_art_large, R.drawable.theme_accent_image_yellow, R.drawable.ic_menu_gallery, "plugin_prefs_album_art", R.xml.plugin_prefs_album_art),
		Ad_Removal(R.drawable.plugin_no_ads, R.drawable.theme_accent_image_road, R.drawable.ic_menu_gallery, "plugin_prefs_ad_removal");
		String assetName;
		String prefsKey;
		int xmlRes;
		int drawableRes;
		int accentImageRes;
		int iconRes;

		PluginItem(int drawableRes, int accentImageRes, int iconRes, String prefsKey) {
			this(drawableRes, accentImageRes, iconRes, prefsKey, 0, null);
		}
		
		PluginItem(int drawableRes, int accentImageRes, int iconRes, String prefsKey, int xmlRes) {
			this(drawableRes, accentImageRes, iconRes, prefsKey, xmlRes, null);
		}
		
		PluginItem(int drawableRes, int accentImageRes, int iconRes, String prefsKey, int xmlRes, String assetName) {
			this.assetName = assetName;
			this.prefsKey = prefsKey;
			this.xmlRes = xmlRes;
			this.drawableRes = drawableRes;
			this.accentImageRes = accentImageRes;
			this.iconRes = iconRes;
		}
		
		@Override
		public String getKey() {
			// No constant passes an asset name, so every key is "plugin_" plus the lower-cased
			// name, e.g. Sleep_Timer gives "plugin_sleep_timer".
			return assetName != null ? assetName : "plugin_" + name().toLowerCase(Locale.US);
		}
		
		@Override
		public String getDisplayName() {
			return name().replace('_', ' ');
		}
		
		@Override
		public int getImageRes() {
			return accentImageRes;
		}
		
		public String getLicenseText(Resources res) {
			return null;
		}

		@Override
		public ProductType getCategory() {
			return ProductType.Plugin;
		}
		
		public boolean isIncludedIn(StorePack pack) {
			boolean result = false;
			// Hidden plugins belong to no pack; with castPlayer set, that means every plugin.
			// Full-access packs take every visible plugin, and Blue and Red take none.
			if (!isHidden()) {
				if (isBundled()) {
					result = true;
				} else if (pack.isFullAccess()) {
					result = true;
				} else if (CarTunesApp.carPaid && pack == StorePack.Silver && this == PluginItem.Cast) {
					result = true;
				} else if (pack == StorePack.Bronze) {
					result = this == PluginItem.Equalizer || this == PluginItem.Sleep_Timer;
				} else if (pack == StorePack.The_Basics || pack == StorePack.Popular) {
					result = this == PluginItem.Crossfade || this == PluginItem.Equalizer || this == PluginItem.Sleep_Timer;
				} else if (pack == StorePack.Classic) {
					result = this == PluginItem.Crossfade || this == PluginItem.Equalizer || this == PluginItem.Last_FM_Scrobble;
				} else if (pack == StorePack.Silver) {
					result = this == PluginItem.Crossfade || this == PluginItem.Equalizer
							|| this == PluginItem.Last_FM_Scrobble	|| this == PluginItem.Sleep_Timer;
				}
			}
			return result;
		}

		@Override
		public boolean isPromoted() {
			return this == PluginItem.Ad_Removal || this == PluginItem.Album_Art_Download;
		}

		@Override
		public boolean isBundled() {
			// With castPlayer set, Cast and Album_Art_Download are bundled. With carPaid set, the
			// promoted plugins plus Equalizer, Crossfade and Last_FM_Scrobble are bundled.
			boolean result = CarTunesApp.castPlayer && (this == PluginItem.Cast || this == PluginItem.Album_Art_Download);
			if (!result && CarTunesApp.carPaid) {
				result = isPromoted() || this == PluginItem.Equalizer || this == PluginItem.Crossfade
						|| this == PluginItem.Last_FM_Scrobble;
			}
			return result;
		}
		
		public boolean isPurchasable() {
			return this != Ad_Removal;
		}

		@Override
		public boolean isHidden() {
			// Bundled plugins are hidden, and with castPlayer set every plugin is hidden.
			return CarTunesApp.castPlayer || isBundled();
		}

		public boolean isSupplementary() {
			return this == Album_Art_Download || this == Ad_Removal;
		}

		public int getDrawableRes() {
			return drawableRes;
		}

		public int getIconRes() {
			return iconRes;
		}

		public int getXmlRes() {
			return xmlRes;
		}

		public String getPrefsKey() {
			return prefsKey;
		}

		public String getCachedStateKey() {
			// Example: Cast gives "plugin_prefs_cast_cached_own_state". Without a preferences key,
			// the fallback uses the name as written, not lower-cased.
			return (prefsKey == null || prefsKey.isEmpty() ? "plugin_prefs_" + name() : prefsKey) + "_cached_own_state";
		}

		public Class<? extends Plugin> getPluginClass() {
			if (this == PluginItem.Equalizer) {
				return EqualizerPlugin.class;
			} else if (this == PluginItem.Sleep_Timer) {
				return SleepTimerPlugin.class;
			} else if (this == PluginItem.Crossfade) {
				return CrossfadePlugin.class;
			} else if (this == PluginItem.Album_Art_Download) {
				return AlbumArtPlugin.class;
			} else if (this == PluginItem.Cast) {
				return CastServerPlugin.class;
			}
			// Last_FM_Scrobble and Ad_Removal have no plugin class mapped here, so they return
			// null.
			return null;
		}

		/**
		 * Matches on the preferences key, not on getKey. A null or unmatched key returns null.
		 */
		public static PluginItem fromPrefsKey(String prefsKey) {
			if (prefsKey != null) {
				for (PluginItem plugin : PluginItem.values()) {
					if (prefsKey.equals(plugin.getPrefsKey())) {
						return plugin;	
					}
				}
			}
			return null;
		}
	}
	
	public static enum SubscriptionPeriod {
		Monthly, Quarterly, Yearly
	}
	
	public static List<String> getAllKeys() {
		// Adds one key per constant in store pack, theme pack, theme and plugin order, hidden
		// items included: 70 keys in all. Calling StorePack.getKey here also fills in each pack's
		// packKey.
		List<String> keys = new ArrayList<String>();
		for (StorePack pack : StorePack.values()) {
			keys.add(pack.getKey());
		}
		for (ThemePack pack : ThemePack.values()) {
			keys.add(pack.getKey());
		}
		for (Theme theme : Theme.values()) {
			keys.add(theme.getKey());
		}
		for (PluginItem plugin : PluginItem.values()) {
			keys.add(plugin.getKey());
		}
		return keys;
	}
}
