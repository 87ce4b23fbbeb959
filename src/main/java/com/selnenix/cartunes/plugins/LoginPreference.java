/*
 * A dialog preference that logs in or out through LastFmUtils; its title and summary follow the
 * current logged-in state. Clicking it while logged in skips the dialog and runs a logout task.
 * Otherwise the dialog collects a username and password, stores the username as this preference's
 * value, and on OK runs a login task. LoginTask shows a progress dialog, makes the call in the
 * background, waits one second, then dismisses the dialog and shows a toast with the login result.
 */
package com.selnenix.cartunes.plugins;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.free.R;

public class LoginPreference extends DialogPreference {

	private String username = null;
	private String password = null;
	private TextView usernameView;
	private TextView passwordView;

	public LoginPreference(Context context) {
		// Delegates with a null attribute set.
		this(context, null);
	}

	public LoginPreference(Context context, AttributeSet set, int defStyle) {
		super(context, set, defStyle);
	}

	public LoginPreference(Context context, AttributeSet set) {
		super(context, set);
	}

	@Override
	public CharSequence getTitle() {
		// Recomputed on every call, so the title always matches the current login state.
		return titleText(LastFmUtils.isLoggedIn(getContext()));
	}

	@Override
	public CharSequence getSummary() {
		return summaryText(LastFmUtils.isLoggedIn(getContext()));
	}

	private CharSequence summaryText(boolean isLoggedIn) {
		return getContext().getText(
			isLoggedIn ? R.string.scrobble_logout_settings_summary : R.string.scrobble_login_settings_summary);
	}

	private CharSequence titleText(boolean isLoggedIn) {
		return getContext().getText(isLoggedIn ? R.string.scrobble_logout_settings : R.string.scrobble_login_settings);
	}

	@Override
	protected void showDialog(Bundle state) {
		boolean isLoggedIn = LastFmUtils.isLoggedIn(getContext());
		if (isLoggedIn) {
			// Stored credentials are cleared before logging out.
			username = null;
			password = null;
			new LoginTask(false).execute(this);
		} else {
			super.showDialog(state);
		}
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		View usernamePasswordView = inflater.inflate(R.layout.login_preference, null);
		usernameView = (TextView)usernamePasswordView.findViewById(R.id.username_edit);
		passwordView = (TextView)usernamePasswordView.findViewById(R.id.password_edit);
		// Pre-fills the stored username, or an empty string if there is none.
		usernameView.setText(getPersistedString(""));
		builder.setView(usernamePasswordView);
		super.onPrepareDialogBuilder(builder);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// Cancelling does nothing.
		if (positiveResult) {
			if (usernameView != null) {
				username = usernameView.getText().toString();
				// The username is stored before the login attempt, whatever its result.
				persistString(username);
			}
			if (passwordView != null) {
				password = passwordView.getText().toString();
			}
			new LoginTask(true).execute(this);
		}
	}

	private class LoginTask extends AsyncTask<LoginPreference, Void, Boolean> {

		private ProgressDialog progressDialog;
		private boolean loggingIn;

		public LoginTask(boolean isLoggingIn) {
			loggingIn = isLoggingIn;
		}

		@Override
		protected void onPreExecute() {
			String message =
				getContext().getString(loggingIn ? R.string.connecting_lastfm : R.string.delete_lastfm);
			progressDialog = ProgressDialog.show(getContext(), "", message, true);
		}

		@Override
		protected Boolean doInBackground(LoginPreference... args) {
			// Runs on a background thread and reads the outer username and password fields rather
			// than args.
			return performLogin(args);
		}

		protected Boolean performLogin(LoginPreference... args) {
			boolean result = false;

			if (loggingIn) {
				// On logout the result stays false, and showResult shows no toast for a logout.
				result = LastFmUtils.login(getContext(), username, password);
			} else {
				LastFmUtils.logout(getContext());
			}

			// Keep the progress dialog on screen for a moment
			try {
				Thread.sleep(1000);
			} catch (InterruptedException ignore) {
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			showResult(result);
		}

		protected void showResult(Boolean result) {
			// Runs on the main thread after the background work; a toast follows only when logging
			// in.
			progressDialog.dismiss();
			if (loggingIn) {
				CarTunesApp.showToast(getContext(),
					result.booleanValue() ? R.string.lastfm_login_success : R.string.lastfm_login_failed);
			}
		}
	}
}
