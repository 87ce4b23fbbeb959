/*
 * A viewless fragment that shows a popup menu for one genre and either plays it or queues its
 * tracks through the activity's service controller. showGenreMenu adds it without a back-stack
 * entry. onAttach takes the controller from the activity, which must implement ControllerProvider.
 * showMenu routes the chosen item, with the genre id, to play or addToQueue.
 */
package com.selnenix.cartunes.fragments;

import android.content.Context;
import android.support.v7.widget.PopupMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.selnenix.cartunes.AlbumArtUrls;
import com.selnenix.cartunes.engine.ServiceController;
import com.selnenix.cartunes.free.R;

public class GenreMenuFragment extends android.support.v4.app.Fragment {

    private Context context;
    private ServiceController controller;

    public static GenreMenuFragment showGenreMenu (android.support.v7.app.AppCompatActivity context) {
        GenreMenuFragment menuFragment = new GenreMenuFragment();
        menuFragment.setRetainInstance(false);

        final android.support.v4.app.FragmentTransaction tran = context.getSupportFragmentManager().beginTransaction();
        tran.add(menuFragment, "GenreMenuFragment");
        tran.disallowAddToBackStack();
        // commit only schedules the transaction, so onAttach, which sets controller, has not
        // necessarily run by the time the caller gets the fragment back.
        tran.commit();

        return menuFragment;
    }

    @Override
    public void onAttach (final Context context) {
        super.onAttach(context);
        // The activity must implement ServiceController.ControllerProvider, or this cast throws
        // ClassCastException.
        controller = ((ServiceController.ControllerProvider) context).getController();
        this.context = context;
    }

    public void showMenu(View view, String name, final long id) {
        PopupMenu pm = new PopupMenu(getActivity(), view);
        MenuInflater inflater = pm.getMenuInflater();
        inflater.inflate(R.menu.library_general_menu, pm.getMenu());

        pm.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                handleMenuItem (item, id);
                // Returning false reports the click as not consumed by this listener, even after
                // it has been handled.
                return false;
            }
        });
        pm.show();
    }

    /**
     * Items other than play and add-to-queue are ignored.
     */
    public void handleMenuItem (MenuItem item, long genreId) {
        if (item.getItemId() == R.id.action_play) {
            play(genreId);
        } else if (item.getItemId() == R.id.action_add_to_queue) {
            addToQueue(genreId);
        }
    }

    public void play (long genreId) {
        controller.playGenre(context, genreId);
    }

    public void addToQueue (long genreId) {
        // The genre's track ids are collected and queued together in a single enqueue call.
        final long[] trackIds = AlbumArtUrls.getTracksForGenre(context, genreId, -1);
        controller.enqueue(context, trackIds);
    }
}
