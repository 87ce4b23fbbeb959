/*
 * Runs a new search on every edit. afterTextChanged queries MediaStore for artists, albums and
 * music tracks whose name contains the trimmed text and copies them into one MatrixCursor that
 * replaces the adapter's cursor. A mime_type column tells the adapter each row's kind. The
 * controller is connected from onStart to onStop and is reached through getController, since the
 * activity passes itself to the adapter as its ControllerProvider.
 */
package com.selnenix.cartunes.activities;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.selnenix.cartunes.AlbumArtUrls;
import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.adapters.SearchResultsCursorAdapter;
import com.selnenix.cartunes.colorfilter.ThemeManager;
import com.selnenix.cartunes.engine.ServiceController;
import com.selnenix.cartunes.free.R;

/**
 * Lists the artists, albums and tracks whose name contains the typed text.
 */
public class SearchActivity extends AppCompatActivity implements ServiceController.ControllerProvider, TextWatcher {

    private ServiceController controller;
    private SearchResultsCursorAdapter adapter;
    private View emptyView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeManager.getInstance().applyThemeTo(this);
        setContentView(R.layout.search_activity);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        CarTunesApp.applySystemBarSettings(this);
        GenericActivity.setupActionBar(this, (Toolbar) findViewById(R.id.my_toolbar), false);
        controller = new ServiceController(this, null);

        // The activity is passed both as the context and as the ControllerProvider.
        adapter = new SearchResultsCursorAdapter(this, this, true);
        RecyclerView list = (RecyclerView) findViewById(R.id.recyclerview);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
        emptyView = findViewById(R.id.search_empty);
        ((EditText) findViewById(R.id.search_text)).addTextChangedListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        controller.connect();
    }

    @Override
    protected void onStop() {
        super.onStop();
        controller.disconnect();
    }

    @Override
    public ServiceController getController() {
        return controller;
    }

    @Override
    public void afterTextChanged(Editable s) {
        String query = s.toString().trim();
        // Artists come first, then albums, then tracks, each sorted by its key column; data1 and
        // data2 are filled only for artists.
        MatrixCursor rows = new MatrixCursor(new String[] {"_id", "mime_type", "artist", "album", "title", "data1", "data2"});
        if (query.length() > 0) {
            // Wrapped in % wildcards so LIKE matches the text anywhere in the name; for example,
            // "love" becomes "%love%".
            String[] args = {"%" + query + "%"};
            addRows(rows, "artist", AlbumArtUrls.query(this, MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
                    new String[] {"_id", "artist", "number_of_albums", "number_of_tracks"}, "artist LIKE ?", args, "artist_key"));
            addRows(rows, "album", AlbumArtUrls.query(this, MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                    new String[] {"_id", "artist", "album"}, "album LIKE ?", args, "album_key"));
            addRows(rows, "track", AlbumArtUrls.query(this, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    new String[] {"_id", "artist", "album", "title"}, "is_music != 0 AND title LIKE ?", args, "title_key"));
        }
        // The empty message shows only when text was typed and nothing matched; an empty box shows
        // neither rows nor the message.
        emptyView.setVisibility(query.length() > 0 && rows.getCount() == 0 ? View.VISIBLE : View.GONE);
        // The previous cursor is closed once it is swapped out, since the adapter no longer uses
        // it.
        Cursor old = adapter.swapCursor(rows);
        if (old != null) old.close();
    }

    /**
     * Artist rows carry their album and track counts in data1 and data2.
     */
    private static void addRows(MatrixCursor rows, String type, Cursor c) {
        // A failed query adds nothing, so a failure in one table does not stop the others.
        if (c == null) return;
        boolean artist = "artist".equals(type);
        while (c.moveToNext()) {
            // Column positions depend on the projection. Index 2 is the album count for artists
            // but the album name for albums and tracks, and index 3 is the track count for artists
            // and the title for tracks.
            rows.addRow(new Object[] {c.getLong(0), type, c.getString(1), artist ? null : c.getString(2),
                    "track".equals(type) ? c.getString(3) : null, artist ? c.getInt(2) : 0, artist ? c.getInt(3) : 0});
        }
        c.close();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
