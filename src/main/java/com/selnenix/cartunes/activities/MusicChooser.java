/*
 * Runs a track picker. The hosted MusicChooserFragment reports taps through setSelectedTrack,
 * which stores the track's content URI, enables OK and starts a MediaPlayer preview. The search
 * box forwards its trimmed text to the fragment. At most one preview player is alive; it is
 * released on a new selection, on either button and in onPause.
 */
package com.selnenix.cartunes.activities;

import android.content.ContentUris;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.selnenix.cartunes.albumart.AlbumArtCache;
import com.selnenix.cartunes.colorfilter.ThemeManager;
import com.selnenix.cartunes.engine.PlaybackEngine;
import com.selnenix.cartunes.fragments.MusicChooserFragment;
import com.selnenix.cartunes.free.R;

/**
 * Answers another app's pick of an audio track: the tapped track is previewed, OK hands its
 * content URI back, Cancel hands back nothing.
 */
public class MusicChooser extends AppCompatActivity implements View.OnClickListener, TextWatcher {

    private MusicChooserFragment fragment;
    private MediaPlayer preview;
    private Uri selected;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeManager.getInstance().applyThemeTo(this);
        AlbumArtCache.init(this);
        setContentView(R.layout.music_chooser);
        GenericActivity.setupActionBar(this, (Toolbar) findViewById(R.id.my_toolbar), false);
        // After recreation the fragment manager already holds the fragment, so a new one is only
        // added on first creation.
        fragment = (MusicChooserFragment) getSupportFragmentManager().findFragmentById(R.id.content);
        if (fragment == null) {
            fragment = new MusicChooserFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.content, fragment).commit();
        }
        ((EditText) findViewById(R.id.search_text)).addTextChangedListener(this);
        findViewById(R.id.ok).setOnClickListener(this);
        findViewById(R.id.cancel).setOnClickListener(this);
        // Set up front so that leaving by Back reports a cancelled pick.
        setResult(RESULT_CANCELED);
    }

    /**
     * Selects and previews a track; id -1 clears the selection.
     */
    public void setSelectedTrack(String title, String subtitle, long id) {
        // The previous preview is released first so two tracks never play at once.
        stopPreview();
        selected = id < 0 ? null : ContentUris.withAppendedId(PlaybackEngine.mediaUri, id);
        View line = findViewById(R.id.selection);
        ((TextView) line.findViewById(R.id.line1)).setText(title);
        ((TextView) line.findViewById(R.id.line2)).setText(subtitle);
        // OK stays disabled while nothing is selected.
        findViewById(R.id.ok).setEnabled(selected != null);
        if (selected != null) {
            // MediaPlayer.create returns null when the track cannot be prepared; the selection
            // then stands with no preview.
            preview = MediaPlayer.create(this, selected);
            if (preview != null) preview.start();
        }
        // Lets the fragment redraw its rows now that the selection and the playing state have
        // changed.
        fragment.refresh();
    }

    public boolean isPlaying() {
        return preview != null && preview.isPlaying();
    }

    private void stopPreview() {
        if (preview != null) {
            preview.release();
            preview = null;
        }
    }

    @Override
    public void onClick(View v) {
        stopPreview();
        // Only OK with a selection returns a result; otherwise the RESULT_CANCELED set in onCreate
        // stands.
        if (v.getId() == R.id.ok && selected != null) {
            setResult(RESULT_OK, new Intent().setData(selected));
        }
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the preview once the screen leaves the foreground.
        stopPreview();
    }

    @Override
    public void afterTextChanged(Editable s) {
        fragment.setSearchText(s.toString().trim());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
