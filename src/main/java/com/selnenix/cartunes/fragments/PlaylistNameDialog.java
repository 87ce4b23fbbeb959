package com.selnenix.cartunes.fragments;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.selnenix.cartunes.AlbumArtUrls;
import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.free.R;

/**
 * Show and save a playlist name that has been input by the user.
 */
public class PlaylistNameDialog extends ThemedFragment
{
    TextView promptView;
    EditText nameInput;
    Button saveButton;
    /**
     * -1 selects create mode. A non-negative id selects rename of that playlist.
     */
    long playlistId = -1;
    /**
     * Set only in rename mode, from the database. It is null if no playlist has that id.
     */
    String originalName;

    /**
     * Create an instance of the fragment set up for new playlist names.
     * @param manager The fragment manager to show the dialog in.
     * @param target The fragment that receives the result.
     * @param requestCode The request code passed back with the result.
     */
    static void showCreateDialog(android.support.v4.app.FragmentManager manager, android.support.v4.app.Fragment target, int requestCode) {
        PlaylistNameDialog dialog = new PlaylistNameDialog();
        // An empty argument bundle leaves playlistId at -1, which selects create mode.
        dialog.setArguments(new Bundle());
        dialog.setTargetFragment(target, requestCode);
        dialog.show(manager, "CreatePlaylistDialog");
    }

    /**
     * Create an instance of the fragment that is set up to rename playlists.
     * @param manager The fragment manager to show the dialog in.
     * @param playlistId Specifies which playlist to rename.
     */
    static void showRenameDialog(android.support.v4.app.FragmentManager manager, long playlistId) {
        PlaylistNameDialog dialog = new PlaylistNameDialog();
        Bundle args = new Bundle();
        args.putLong("playlistId", playlistId);
        dialog.setArguments(args);
        // No target is set because a rename updates the row directly and sends no result back.
        dialog.show(manager, "RenamePlaylistDialog");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.playlist_name_dialog, container, false);
        promptView = (TextView)view.findViewById(R.id.prompt);
        nameInput = (EditText)view.findViewById(R.id.playlistName);
        saveButton = (Button)view.findViewById(R.id.save);
        saveButton.setOnClickListener(saveClickListener);
        nameInput.addTextChangedListener(nameWatcher);
        Button cancelButton = (Button)view.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // close the dialog
                dismiss();
            }
        });

        // Get the initial property values.
        if (savedInstanceState != null) {
            // After recreation the id comes from the state that onSaveInstanceState(Bundle) saved, so the dialog
            // keeps its mode.
            playlistId = savedInstanceState.getLong("playlistId");
        }
        else {
            Bundle args = getArguments();
            playlistId = args.getLong("playlistId", -1);
        }
        String playlistName = null;
        if (savedInstanceState != null) {
            // Text typed before recreation wins over both the default name and the original name.
            playlistName = savedInstanceState.getString("playlistName");
        }
        if (playlistId < 0) {
            if (playlistName == null) {
                playlistName = generateDefaultName();
            }
            promptView.setText(R.string.playlist_create_prompt);
        }
        else {
            originalName = findPlaylistName(playlistId);
            if (playlistName == null) {
                playlistName = originalName;
            }
            promptView.setText(getString(R.string.playlist_rename_prompt, originalName));
        }

        nameInput.setText(playlistName);
        if (playlistName != null && !playlistName.isEmpty()) {
            // Places the cursor after the name so typing appends to it.
            nameInput.setSelection(playlistName.length());
        }
        // Sets the button state and label for the initial text, because the watcher fires only on
        // later changes.
        updateSaveButton();
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("playlistName", nameInput.getText().toString());
        outState.putLong("playlistId", playlistId);
    }

    private View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String name = nameInput.getText().toString();
            // Only the empty string is rejected here. Whitespace-only names cannot reach this
            // point because updateSaveButton disables the button for them.
            if (!name.isEmpty()) {
                ContentResolver resolver = getContext().getContentResolver();
                ContentValues values = new ContentValues(1);
                values.put(MediaStore.Audio.Playlists.NAME, name);
                if (playlistId < 0) {
                    // Creating with a name that already exists reuses that playlist and clears its
                    // tracks instead of inserting a second row.
                    long id = findPlaylistId(name);
                    Uri uri;
                    if (id >= 0) {
                        uri = ContentUris.withAppendedId(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, id);
                        AlbumArtUrls.clearPlaylist(getContext(), id);
                    }
                    else {
                        uri = resolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
                    }
                    // The result carries the playlist URI. The receiver reads its last path
                    // segment as the id.
                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, new Intent().setData(uri));
                }
                else {
                    // The rename is matched by _id through a bound argument, so the name never
                    // enters the SQL text.
                    resolver.update(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                            values, "_id=?", new String[] {
                            Long.valueOf(playlistId).toString()
                    });
                    CarTunesApp.showToast(getContext(), R.string.playlist_renamed_message);
                }
                dismiss();
            }
        }
    };

    TextWatcher nameWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            updateSaveButton();
        }
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Set the state of the save button based on whether the name is valid.
     */
    void updateSaveButton() {
        String name = nameInput.getText().toString();
        // A blank or whitespace-only name disables saving.
        if (name.trim().length() == 0) {
            saveButton.setEnabled(false);
        }
        else {
            saveButton.setEnabled(true);

            // This runs a playlist query on every text change.
            long id = findPlaylistId(name);
            // The overwrite label appears only in rename mode, when a different playlist already
            // has this name.
            if (playlistId >= 0 && id >= 0 && playlistId != id) {
                // When renaming, don't label the save button as "overwrite"
                // if it is just being given the same name.
                saveButton.setText(R.string.playlist_overwrite_button);
            }
            else {
                saveButton.setText(R.string.save);
            }
        }
    }

    /**
     * Scan the playlist DB to see if a playlist with the supplied name exists.
     * @param playlistName The name to find.
     * @return The ID of the matching playlist or -1 if none is found.
     */
    long findPlaylistId(String playlistName) {
        String[] playlistColumns = new String[] {
                MediaStore.Audio.Playlists._ID,
        };

        // Only the first matching row is read. The result is -1 when nothing matches or the cursor
        // is null.
        Cursor c = AlbumArtUrls.query(
                getContext(),
                MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                playlistColumns,
                MediaStore.Audio.PlaylistsColumns.NAME + "=?",
                new String[] { playlistName },
                MediaStore.Audio.Playlists.NAME);

        long id = -1;

        if (c != null) {
            // On an empty cursor isAfterLast() is true, so the default value is kept.
            c.moveToFirst();
            if (!c.isAfterLast()) {
                id = c.getLong(0);
            }
            c.close();
        }

        return id;
    }

    /**
     * Scan the playlist DB to find the name of a playlist with the specified ID.
     * @param playlistId The ID of the playlist.
     * @return The playlist name or null if none is found.
     */
    String findPlaylistName(long playlistId) {
        String[] playlistColumns = new String[] {
                MediaStore.Audio.Playlists.NAME
        };

        Cursor c = AlbumArtUrls.query(
                getContext(),
                MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                playlistColumns,
                MediaStore.Audio.Playlists._ID + "=?",
                new String[] { Long.valueOf(playlistId).toString() },
                MediaStore.Audio.Playlists.NAME);

        String name = null;

        if (c != null) {
            c.moveToFirst();
            if (!c.isAfterLast()) {
                name = c.getString(0);
            }
            c.close();
        }

        return name;
    }

    /**
     * Build a default name from the resources.
     * @return A new playlist name.
     */
    String generateDefaultName()
    {
        String template = getString(R.string.new_playlist_name_template);

        String[] proj = {
                MediaStore.Audio.Playlists.NAME,
        };

        // NULL names fail this test as well as empty ones, so getString below never returns null.
        String whereclause = MediaStore.Audio.Playlists.NAME + " != ''";
        ContentResolver resolver = getContext().getContentResolver();

        Cursor c = resolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, proj, whereclause, null,
                MediaStore.Audio.Playlists.NAME);

        String suggestedName = null;
        if (c != null) {
            boolean noMatches = false;
            int num = 1;

            // Numbering starts at 1. When the names for 1 and 2 already exist in any letter case,
            // the result uses 3.
            suggestedName = String.format(template, num++);

            while (!noMatches) {
                // The scan restarts from the first row after every bump, because a row already
                // passed may match the new number.
                c.moveToFirst();
                noMatches = true;
                while (!c.isAfterLast()) {
                    String existingName = c.getString(0);

                    if (existingName.compareToIgnoreCase(suggestedName) == 0) {
                        suggestedName = String.format(template, num++);
                        noMatches = false;
                    }

                    c.moveToNext();
                }
            }
            c.close();
        }
        // Null only when the query returns no cursor.
        return suggestedName;
    }
}
