/*
 * Shows a per-band equalizer screen bound to the Equalizer held by the equalizer plugin, with a
 * preset spinner and an on/off toggle that lives in the host activity. Setup waits for the
 * playback service: the listener registered in onStart runs setup on each connection, building one
 * slider row plus a centre-frequency label per band and filling the spinner with device presets
 * followed by a custom entry. Sliders, spinner and toggle write to the Equalizer, and
 * updateSliders reads levels back. savedSettings holds the custom preset and is saved through the
 * plugin in onStop. loadedPreset stays -1 until a sync completes, which gates the control-grant
 * sync and the slider refresh after a preset change.
 */
package com.selnenix.cartunes.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Visualizer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.activities.GenericActivity;
import com.selnenix.cartunes.engine.ClientTracker;
import com.selnenix.cartunes.engine.PlayState;
import com.selnenix.cartunes.engine.PlaybackListener;
import com.selnenix.cartunes.free.R;
import com.selnenix.cartunes.plugins.EqualizerPlugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EqualizerFragment extends android.support.v4.app.Fragment {

    /**
     * The host must be a GenericActivity because onAttach casts to it; its toggle button is the
     * on/off switch for the equalizer.
     */
    GenericActivity host;
    Context context;

    private EqualizerPlugin equalizerPlugin;
    private Equalizer equalizer;
    private Visualizer visualizer;

    /**
     * Custom preset values: loaded from the plugin on sync, set to null when the user starts
     * dragging a slider, and captured again when the drag ends; while null, choosing the custom
     * entry leaves the levels untouched.
     */
    Equalizer.Settings savedSettings;

    private Spinner presetSpinner;
    private TextView disabledMessage;
    private View presetContainer;
    private ViewGroup visualizerFrame;
    private LinearLayout equalizerFrame;

    /**
     * Keyed by band index 0 to numberOfBands-1; updateSliders and applySliderLevels look up every
     * index, so this map must match the rows built in setupEqualizer.
     */
    Map<Short, SeekBar> bandSliders = new HashMap<>();

    /**
     * -1 means the current setup has not synced with the equalizer yet; afterwards it holds the
     * spinner position that was last applied.
     */
    int loadedPreset = -1;

    /**
     * setup runs on every service connection, so the band rows can be rebuilt more than once
     * during the fragment's life.
     */
    private PlaybackListener serviceListener = new PlaybackListener() {
        @Override
        public void onServiceConnected() {
            CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "EqualizerFragment.onServiceConnected()");
            setup();
        }
        @Override
        public void onPlayStateChanged(final PlayState.PlayStateEvent event) { }
    };

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        this.host = (GenericActivity) context;
        this.context = context;
    }

    /**
     * Both attach overloads store the same pair, so host and context are set whichever callback
     * the platform delivers.
     */
    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        this.host = (GenericActivity) activity;
        this.context = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        CarTunesApp.log(CarTunesApp.LogLevel.DEBUG, "EqualizerFragment.onCreateView()");

        View rootView = inflater.inflate(R.layout.equalizer, container, false);

        visualizerFrame = (ViewGroup) rootView.findViewById(R.id.visualizerFrame);
        equalizerFrame = (LinearLayout) rootView.findViewById(R.id.equalizerFrame);
        presetSpinner = (Spinner) rootView.findViewById(R.id.eqPresetSpinner);
        presetContainer = rootView.findViewById(R.id.preset_container);
        disabledMessage = (TextView) rootView.findViewById(R.id.plugin_disabled_message);

        // The toggle listener is installed before any equalizer exists; setPluginEnabled skips the
        // equalizer while it is null but still updates the message and the preset container.
        host.getToggleButton().setVisibility(View.VISIBLE);
        host.getToggleButton().setOnCheckedChangeListener(checkChangeListener);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        ClientTracker.addListener(serviceListener);
    }

    @Override
    public void onStop() {
        super.onStop();

        CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "EqualizerFragment.onStop(), enabled=" + (equalizer == null ? "null" : equalizer.getEnabled()));

        // Saves plugin settings and passes savedSettings as the custom preset; it can be null here
        // if a drag started without a matching stop.
        if (equalizerPlugin != null) {
            equalizerPlugin.saveSettings();
            equalizerPlugin.saveCustomPreset(savedSettings);
        }
        if (visualizer != null) {
            visualizer.setEnabled(false);
        }

        ClientTracker.removeListener(serviceListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "EqualizerFragment.onDestroy()");

        if (visualizer != null) {
            visualizer.release();
        }
        visualizer = null;
        // The plugin keeps its equalizer, so it must not keep calling this fragment.
        if (equalizer != null) {
            equalizer.setControlStatusListener(null);
        }
    }

    /**
     * Any exception thrown during setup, including during the plugin lookup, shows a dialog whose
     * OK button finishes the host activity; cancelling the dialog closes it without finishing the
     * activity.
     */
    private void setup() {
        try {
            setupEqualizer();
        } catch (Exception e) {
            new AlertDialog.Builder(context)
                    .setTitle(R.string.title)
                    .setMessage(R.string.plugin_not_authorized)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            host.finish();
                        }
                    })
                    .setCancelable(true)
                    .show();
            CarTunesApp.logException(e);
        }
    }

    private void setupEqualizer() {
        CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "EqualizerFragment.setupEqualizerFxAndUI()");

        equalizerPlugin = CarTunesApp.getInstance(context).getPluginManager().getEqualizerPlugin();
        // If no equalizer is returned, the screen is left with no bands and an empty spinner.
        equalizer = equalizerPlugin.getEqualizer(true);

        if (equalizer != null) {

            final short numberOfBands = equalizer.getNumberOfBands();

            // Levels are in millibels, so a range of -1500 to 1500 yields the labels "-15 dB" and
            // "15 dB" through the integer division by 100.
            final short minEQLevel = equalizer.getBandLevelRange()[0];
            final short maxEQLevel = equalizer.getBandLevelRange()[1];

            // Cleared first because setup runs again on every service reconnect, and the rebuilt
            // views are synced again.
            equalizerFrame.removeAllViews();
            bandSliders.clear();
            loadedPreset = -1;
            CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "EqualizerFragment: Equalizer Level Range is from " + minEQLevel + " to " + maxEQLevel);

            for (short i = 0; i < numberOfBands; i++) {
                LinearLayout row = new LinearLayout(context);
                row.setOrientation(LinearLayout.HORIZONTAL);
                TextView minDbTextView = new TextView(context);
                minDbTextView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                minDbTextView.setText(minEQLevel / 100 + " dB");

                TextView maxDbTextView = new TextView(context);
                maxDbTextView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                maxDbTextView.setText(maxEQLevel / 100 + " dB");

                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.weight = 1;
                SeekBar bar = new SeekBar(context);
                bar.setLayoutParams(layoutParams);
                // Progress runs from 0 to max-min; for -1500 to 1500 the max is 3000, and progress
                // 1500 maps to a level of 0.
                bar.setMax(maxEQLevel - minEQLevel);

                final short bandIndex = i;
                bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user moves write the band, so the setProgress calls in
                        // updateSliders do not feed back into the equalizer.
                        if (fromUser) {
                            CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "EqualizerFragment.OnSeekBarChange() Setting Equalizer Level to " + (minEQLevel + progress));
                            equalizer.setBandLevel(bandIndex, (short) (minEQLevel + progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "EqualizerFragment.onStartTrackingTouch()");
                        // Writing every slider to the equalizer also clears savedSettings; if the
                        // spinner then moves to the custom entry at index numberOfPresets,
                        // applySelectedPreset finds no saved settings and keeps the slider levels.
                        applySliderLevels();
                        presetSpinner.setSelection(equalizer.getNumberOfPresets());
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "EqualizerFragment.onStopTrackingTouch()");
                        // Captures the full equalizer state after the drag as the new custom
                        // preset, which onStop later saves.
                        savedSettings = equalizer.getProperties();
                    }
                });

                row.addView(minDbTextView);
                row.addView(bar);
                row.addView(maxDbTextView);

                bandSliders.put(bandIndex, bar);
                equalizerFrame.addView(row);

                TextView freqTextView = new TextView(context);
                freqTextView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                freqTextView.setGravity(Gravity.CENTER_HORIZONTAL);
                // getCenterFreq reports milliHertz, so 60000 becomes "60 Hz".
                freqTextView.setText((equalizer.getCenterFreq(bandIndex) / 1000) + " Hz");
                equalizerFrame.addView(freqTextView);

            }

            // Fill spinner with presets that are available
            final short numberOfPresets = equalizer.getNumberOfPresets();
            List<String> presetNames = new ArrayList<>(numberOfPresets);
            for (short i = 0; i < numberOfPresets; i++) {
                presetNames.add(equalizer.getPresetName(i));
            }
            // The custom entry always comes last, at index numberOfPresets; with 5 device presets
            // it sits at position 5.
            presetNames.add(getString(R.string.equalizer_custom_preset_name));

            ArrayAdapter<String> adapter = new ArrayAdapter<>(context, R.layout.spinner_item, presetNames);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            presetSpinner.setAdapter(adapter);

            // Handle selection
            presetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    CarTunesApp.logFormatted(CarTunesApp.LogLevel.VERBOSE, "EqualizerFragment.onSpinnerItemSelected(): Setting preset to %d", pos);
                    applySelectedPreset();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) { }
            });

            // When this client lacks control of the effect, syncing is deferred until
            // effectStatusListener reports a grant.
            if (equalizer.hasControl()) {
                syncWithEqualizer();
            } else {
                // Listen for the effect taking control
                equalizer.setControlStatusListener(effectStatusListener);
            }
        }
    }

    /**
     * Loads plugin state, selects the matching spinner entry, applies the enabled state, refreshes
     * the sliders, and records loadedPreset last, which marks this setup as synced so later
     * control grants do not sync again.
     */
    private void syncWithEqualizer() {
        equalizerPlugin.loadSettings();
        savedSettings = equalizerPlugin.loadCustomPreset();

        // A current preset outside 0 to count-1, such as -1 after manual band changes, selects the
        // custom entry instead.
        if (equalizer.getCurrentPreset() >= 0 && equalizer.getCurrentPreset() < equalizer.getNumberOfPresets()) {
            presetSpinner.setSelection(equalizer.getCurrentPreset());
        }
        else {
            presetSpinner.setSelection(equalizer.getNumberOfPresets());
        }
        // setChecked fires checkChangeListener only if the state changes, so the explicit
        // setPluginEnabled call covers the case where it is already correct.
        host.getToggleButton().setChecked(equalizer.getEnabled());
        setPluginEnabled(equalizer.getEnabled());
        updateSliders();
        loadedPreset = presetSpinner.getSelectedItemPosition();
    }

    CompoundButton.OnCheckedChangeListener checkChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            setPluginEnabled(isChecked);
        }
    };

    /**
     * The equalizer gets the requested state, but the controls follow the state read back from it;
     * the message and the preset container follow the requested value.
     */
    private void setPluginEnabled(boolean enabled) {
        CarTunesApp.logFormatted(CarTunesApp.LogLevel.VERBOSE, "EqualizerFragment.setPluginEnabled(%b)", enabled);

        if (equalizer != null) {
            equalizer.setEnabled(enabled);
            setControlsEnabled(equalizer.getEnabled());
        }

        final String disabledText = getString(R.string.plugin_off, getString(R.string.equalizer));
        disabledMessage.setText(disabledText);
        disabledMessage.setVisibility(enabled ? View.GONE : View.VISIBLE);
        presetContainer.setVisibility(enabled ? View.VISIBLE : View.GONE);

        // The slider refresh is delayed 300 ms; every call queues another message, and each one
        // refreshes all sliders.
        handler.sendEmptyMessageDelayed(0, 300);
    }

    /**
     * The no-argument Handler binds to the looper of the thread that creates the fragment; it
     * ignores the message contents and always runs updateSliders.
     */
    private Handler handler = new Handler () {
        @Override
        public void handleMessage(Message msg) {
            updateSliders();
        }
    };

    /**
     * Positions below the preset count use a device preset, and the custom position restores
     * savedSettings after the plugin clamps them; the slider refresh is skipped while loadedPreset
     * is still -1, and the position is recorded afterwards.
     */
    private void applySelectedPreset() {
        final int preset = presetSpinner.getSelectedItemPosition();
        CarTunesApp.logFormatted(CarTunesApp.LogLevel.VERBOSE, "EqualizerFragment.applySelectedPreset(preset=%d, mLoadedPreset=%d, presetCount=%d)", preset, loadedPreset, equalizer.getNumberOfPresets());
        if (preset >= 0 && preset < equalizer.getNumberOfPresets()) {
            equalizer.usePreset((short) preset);
        }
        else if (preset >= equalizer.getNumberOfPresets()) {
            // Custom preset: restore the saved settings
            if (savedSettings != null) {
                equalizerPlugin.clampPreset(savedSettings);
                equalizer.setProperties(savedSettings);
            }
        }

        if (loadedPreset >= 0) {
            updateSliders();
        }
        loadedPreset = preset;
    }

    private void updateSliders() {
        if (equalizer != null) {
            final short numberOfBands = equalizer.getNumberOfBands();
            final short minEQLevel = equalizer.getBandLevelRange()[0];
            for (short b = 0; b < numberOfBands; b++) {
                // Assumes every band index has a slider in the map; the map is filled in
                // setupEqualizer before sync can run.
                SeekBar mBandSlider = bandSliders.get(b);
                // Level back to progress: a level of -300 with a minimum of -1500 gives progress
                // 1200.
                mBandSlider.setProgress(equalizer.getBandLevel(b) - minEQLevel);
            }
            setControlsEnabled(equalizer.getEnabled());
        }
    }

    private void applySliderLevels () {
        // Clearing this marks the custom preset as unsaved until onStopTrackingTouch captures the
        // properties again.
        savedSettings = null;
        final short numberOfBands = equalizer.getNumberOfBands();
        final short minEQLevel = equalizer.getBandLevelRange()[0];
        for (short b = 0; b < numberOfBands; b++) {
            int level = bandSliders.get(b).getProgress();
            // Progress to level: 1200 plus a minimum of -1500 writes -300 mB.
            equalizer.setBandLevel(b, (short) (level + minEQLevel));
        }
    }

    AudioEffect.OnControlStatusChangeListener effectStatusListener = new AudioEffect.OnControlStatusChangeListener() {
        @Override
        public void onControlStatusChange(AudioEffect effect, boolean controlGranted) {
            // effect.getDescriptor() is read on every callback, even when control is lost.
            CarTunesApp.logFormatted(CarTunesApp.LogLevel.VERBOSE, "EqualizerFragment.onControlStatusChange() for effect %s=%b", effect.getDescriptor().name, controlGranted);
            // Only a grant that arrives before the sync of the current setup triggers one; later
            // grants leave the UI alone.
            if (controlGranted && loadedPreset < 0) {
                syncWithEqualizer();
            }
        }
    };

    /**
     * The null checks let this run before any views or sliders have been built.
     */
    private void setControlsEnabled (boolean enabled) {
        if (bandSliders != null) {
            for (SeekBar bandSlider : bandSliders.values()) {
                bandSlider.setEnabled(enabled);
            }
        }
        if (presetSpinner != null) {
            presetSpinner.setEnabled(enabled);
        }
    }
}
