/*
 * Shows a storage-permission-denied screen whose button asks the activity to request storage
 * permission again.
 */
package com.selnenix.cartunes.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.free.R;

public class PermissionDeniedFragment extends Fragment implements View.OnClickListener {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.permission_denied, container, false);
		Button grantButton = (Button) rootView.findViewById(R.id.grantButton);
		grantButton.setOnClickListener(this);
		return rootView;
	}

	@Override
	public void onClick(View view) {
		// Every click asks again; this fragment never checks the outcome of the request.
		CarTunesApp.requestStoragePermission(getActivity());
	}
}
