/*
 * Asks the user to confirm deleting a set of track ids and, on confirm, deletes them through a
 * service controller and reports success to the fragment that opened the dialog. showDeleteDialog
 * puts the prompt text and id array into the arguments and sets the caller as the target fragment.
 * onCreateView reads those arguments back, fills the prompt and builds a controller. The delete
 * listener deletes the ids, calls the target's onActivityResult with RESULT_OK, then dismisses.
 */
package com.selnenix.cartunes.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.selnenix.cartunes.AlbumArtUrls;
import com.selnenix.cartunes.engine.ServiceController;
import com.selnenix.cartunes.free.R;

public class DeleteItemsDialogFragment extends ThemedFragment {

    private long[] itemIds;
    private TextView promptView;
    private Button deleteButton;

    private ServiceController controller;

    /**
     * The manager fragment becomes the result target, and its fragment manager hosts the dialog,
     * so it must already be added to an activity when this is called.
     */
    static void showDeleteDialog(final android.support.v4.app.Fragment manager, final String description, final long[] items) {
        final DeleteItemsDialogFragment deleteDialog = new DeleteItemsDialogFragment();
        Bundle deleteArgs = new Bundle();
        deleteArgs.putString("description", description);
        deleteArgs.putLongArray("items", items);
        deleteDialog.setArguments(deleteArgs);
        // The calling fragment receives the result under this request code.
        deleteDialog.setTargetFragment(manager, 18013);
        deleteDialog.show(manager.getFragmentManager(), "DeleteItemsDialog");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.confirm_delete, container, false);

        promptView = (TextView) view.findViewById(R.id.prompt);
        deleteButton = (Button) view.findViewById(R.id.delete);
        deleteButton.setOnClickListener(deleteClickListener);
        final Button cancelButton = (Button) view.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                dismiss();
            }
        });

        final Bundle args = getArguments();
        final String description = args.getString("description");
        // itemIds is set only here and read only by the delete click, so deleting relies on this
        // view having been created from the arguments built in showDeleteDialog.
        itemIds = args.getLongArray("items");
        promptView.setText(description);

        // A new controller is built each time the view is created; the delete button does nothing
        // until this controller reports a connection.
        controller = new ServiceController(getContext(), null);

        return view;
    }

    private View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A click while the controller is not connected is ignored and the dialog stays open,
            // so the user has to press delete again.
            if (controller.isConnected()) {
                AlbumArtUrls.deleteTracks(getContext(), itemIds, controller);

                // Notify the target fragment of the result.
                final android.support.v4.app.Fragment host = getTargetFragment();
                // The target is called directly with the request code set in showDeleteDialog
                // (18013), so the caller sees RESULT_OK with an empty intent before this dialog
                // closes.
                host.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, new Intent());
                dismiss();
            }
        }
    };
}
