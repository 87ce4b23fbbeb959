/*
 * Builds the app's settings screen from XML and, unless castPlayer is set, adds one entry per
 * selected purchasable plugin that has a prefs key, plus a link to the market. The music folder
 * button works as a toggle: it clears a stored folder, or opens a directory chooser that starts at
 * a removable volume's root when one can be found. The chooser listener stores the chosen path.
 * Summaries for rotation, Bluetooth autostart and the music folder are filled in onCreate and
 * refreshed by a preference listener that is active between onResume and onPause.
 */
package com.selnenix.cartunes.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.TwoStatePreference;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.activities.MarketActivity;
import com.selnenix.cartunes.catalog.BillingManager;
import com.selnenix.cartunes.catalog.ProductEntry;
import com.selnenix.cartunes.catalog.ThemeCatalog;
import com.selnenix.cartunes.free.R;
import com.selnenix.cartunes.plugins.PluginManager;

import java.io.File;

import net.rdrei.android.dirchooser.DirectoryChooserConfig;
import net.rdrei.android.dirchooser.DirectoryChooserFragment;

public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Set in onAttach, which runs before onCreate, so onCreate can use it to build preferences and
     * read the catalog.
     */
    Activity activity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        PreferenceCategory pluginCategory = (PreferenceCategory) findPreference("plugin_category_key");

        // In castPlayer mode the whole plugin category is removed, including the market link.
        if (CarTunesApp.castPlayer) {
            getPreferenceScreen().removePreference(pluginCategory);
        } else {
            // Add a preference for each selected plugin that has a preferences key.
            for (ProductEntry entry : CarTunesApp.getInstance((Context) activity).getPlayerEngine().getCatalog().getPlugins()) {
                ThemeCatalog.PluginItem product = (ThemeCatalog.PluginItem) entry.getProduct();

                // A plugin gets an entry only when all three hold: it has a prefs key, it is
                // purchasable, and its catalog entry is selected.
                if (product.getPrefsKey() != null && product.isPurchasable() && entry.isSelected()) {
                    Preference preference = new Preference(activity);
                    preference.setTitle(entry.getDisplayName());
                    preference.setIcon(entry.getSecondaryRes());
                    preference.setKey(product.getPrefsKey());
                    pluginCategory.addPreference(preference);

                    // These entries are plain Preference objects, so bindPluginPreference gives
                    // them the click listener when the plugin has a settings screen.
                    bindPluginPreference(preference, product);
                }
            }

            Preference addPluginsPreference = new Preference(activity);
            addPluginsPreference.setTitle(R.string.add_plugins);
            addPluginsPreference.setSummary(R.string.activity_market);
            addPluginsPreference.setIcon(R.drawable.ic_menu_add);
            addPluginsPreference.setKey ("addPluginsButton");
            pluginCategory.addPreference(addPluginsPreference);

            addPluginsPreference.setOnPreferenceClickListener (new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick (Preference preference) {
                    final Intent viewMarketIntent = new Intent();
                    viewMarketIntent.setClass(getActivity(), MarketActivity.class);
                    // CLEAR_TOP means that if MarketActivity is already in the task, the
                    // activities above it close and that instance is reused.
                    viewMarketIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(viewMarketIntent);
                    return true;
                }
            });
        }

        Preference preference = findPreference("musicFolderButton");
        preference.setOnPreferenceClickListener(musicFolderClickListener);

        // Summaries are set here because the change listener fires only for later edits.
        updateSummary(getPreferenceScreen().getSharedPreferences(), "screen_rotation_settings");
        updateSummary(getPreferenceScreen().getSharedPreferences(), "bluetoothAutostartSettings");
        updateSummary(getPreferenceScreen().getSharedPreferences(), "musicFolder");
    }

    @Override
    public void onAttach (final Context context) {
        super.onAttach(context);
        this.activity = (Activity) context;
    }

    @Override
    public void onAttach (final Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    Preference.OnPreferenceClickListener pluginClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            // The key was set from getPrefsKey when the entry was built, so it maps back to the
            // same plugin item.
            final ThemeCatalog.PluginItem product = ThemeCatalog.PluginItem.fromPrefsKey(preference.getKey());
            PluginManager.launchSettings(activity, product);
            return true;
        }
    };

    Preference.OnPreferenceChangeListener pluginChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // The change is accepted only if the key matches a plugin and the entitlement check
            // passes; returning false rejects it and the stored value stays as it was.
            boolean enabled = false;
            for (ThemeCatalog.PluginItem item : ThemeCatalog.PluginItem.values()) {
                if (preference.getKey().equals(item.getPrefsKey())) {
                    enabled = BillingManager.checkEntitlement(activity, item);
                    break;
                }
            }
            return enabled;
        }
    };

    Preference.OnPreferenceClickListener musicFolderClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            Context appContext = activity.getApplicationContext();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);

            // A non-empty folder is cleared instead of picked: putString with null removes the
            // key, and the summary then falls back to the empty default.
            String musicFolder = prefs.getString("musicFolder", null);
            if (musicFolder != null && !musicFolder.isEmpty()) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("musicFolder", null);
                editor.apply();
                updateSummary(getPreferenceScreen().getSharedPreferences(), "musicFolder");
            }
            else {
                String defaultFolder = null;
                // Returns one app-specific Music directory per storage volume; the code below cuts
                // these paths back to the volume roots.
                File[] musicFolders = android.support.v4.content.ContextCompat.getExternalFilesDirs(appContext, Environment.DIRECTORY_MUSIC);
                if (musicFolders != null && musicFolders.length > 0) {
                    try {
                        // Strip the app-specific part of the path to get the root of the volume.
                        String[] pathParts;
                        boolean found = false;
                        // On SDK 23 and above, the first volume that reports itself removable is
                        // chosen.
                        if (Build.VERSION.SDK_INT >= 23) {
                            for (File file : musicFolders) {
                                if (Environment.isExternalStorageRemovable(file)) {
                                    // For example, "/storage/ABCD-1234/Android/data/x/files/Music"
                                    // split on "/Android" leaves "/storage/ABCD-1234".
                                    pathParts = file.getAbsolutePath().split("/Android");
                                    defaultFolder = pathParts[0];
                                    found = true;
                                    break;
                                }
                            }
                        }

                        // The fallback runs only when more than one volume exists, so a single
                        // primary volume falls through to the default below.
                        if (!found && musicFolders.length > 1) {
                            // Otherwise assume the last entry is the removable storage.
                            File musicFolder1 = musicFolders[musicFolders.length - 1];
                            pathParts = musicFolder1.getAbsolutePath().split("/Android");
                            defaultFolder = pathParts[0];
                        }
                    } catch (Exception e) {
                        // Keep the default folder
                    }
                }

                // If no removable root was found, or any step above threw, the chooser starts at
                // the primary external storage root.
                if (defaultFolder == null) {
                    defaultFolder = Environment.getExternalStorageDirectory().getAbsolutePath();
                }

                // The chooser suggests an empty new-folder name that the user can edit, and
                // read-only directories can be chosen.
                DirectoryChooserConfig config = DirectoryChooserConfig.builder()
                    .newDirectoryName("")
                    .allowNewDirectoryNameModification(true)
                    .allowReadOnlyDirectory(true)
                    .initialDirectory(defaultFolder)
                    .build();

                // Kept in a field so the listener below can dismiss the same dialog.
                chooserDialog = DirectoryChooserFragment.newInstance (config);
                chooserDialog.setDirectoryChooserListener(directoryListener);
                chooserDialog.show(getFragmentManager(), null);
            }
            return true;
        }
    };

    private DirectoryChooserFragment chooserDialog;

    DirectoryChooserFragment.OnFragmentInteractionListener directoryListener = new DirectoryChooserFragment.OnFragmentInteractionListener() {
        @Override
        public void onSelectDirectory(String chosenDir) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
            SharedPreferences.Editor editor = prefs.edit();
            // While this fragment is resumed, the registered change listener sees this write and
            // refreshes the music folder summary.
            editor.putString("musicFolder", chosenDir);
            editor.apply();
            chooserDialog.dismiss();
        }

        @Override
        public void onCancelChooser() {
            chooserDialog.dismiss();
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and removed in onPause, so summaries refresh only while the screen is in
        // the foreground.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Two-state plugins get the entitlement-checked change listener; other plugins open their
     * settings on click if they have an XML settings resource or are the Equalizer; any others get
     * no listener.
     */
    private void bindPluginPreference (Preference plugin, ThemeCatalog.PluginItem item) {
        if (plugin instanceof TwoStatePreference) {
            plugin.setOnPreferenceChangeListener(pluginChangeListener);
        } else if (item.getXmlRes() > 0 || item == ThemeCatalog.PluginItem.Equalizer) {
            // Plugins with a settings screen open it on click
            plugin.setOnPreferenceClickListener(pluginClickListener);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        //everytime someone changes a setting we update the summary under it
        updateSummary(sharedPreferences, key);
    }

    /**
     * List preferences show the label of their selected entry; both music keys show the stored
     * path, or an empty string when none is set, under the button.
     */
    private void updateSummary (SharedPreferences sharedPreferences, String key) {
        if("screen_rotation_settings".equals(key)) {
            ListPreference listPreference = (ListPreference) findPreference(key);
            listPreference.setSummary(listPreference.getEntry());
        } else if ("bluetoothAutostartSettings".equals(key)) {
            ListPreference listPreference = (ListPreference) findPreference(key);
            listPreference.setSummary(listPreference.getEntry());
        } else if ("musicFolder".equals(key) || "musicFolderButton".equals(key)) {
            Preference preference = findPreference("musicFolderButton");
            String musicFolder = sharedPreferences.getString("musicFolder", "");
            preference.setSummary(musicFolder);
        }
    }
}
