/*
 * Ties a local CastServer to Cast sessions. setCastContext registers castListener with the session
 * manager and starts the server at once if a session already exists. After that, the listener
 * starts and stops the server as sessions begin and end. Starting or stopping the server saves the
 * now-playing bookmark and swaps the decoder through the engine given to onEngineAttached, so no
 * server is created before an engine is attached. isActive and isServerRunning both report whether
 * a server exists and is alive. The nested ActivityCastManager belongs to one activity: it fetches
 * the shared CastContext, shows or hides the media route menu item and passes the context to this
 * plugin.
 */
package com.selnenix.cartunes.plugins;

import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.cast.CastServer;
import com.selnenix.cartunes.cast.CastSessionAdapter;
import com.selnenix.cartunes.catalog.BillingManager;
import com.selnenix.cartunes.catalog.ThemeCatalog.PluginItem;
import com.selnenix.cartunes.engine.PlaybackEngine;
import com.selnenix.cartunes.free.R;

/**
 * This plugin starts the HTTP server whenever Cast is connected and stops it whenever Cast disconnects.
 */
public class CastServerPlugin extends Plugin {

	PlaybackEngine engine;
	CastServer server;
	com.google.android.gms.cast.framework.CastContext castContext;
	/**
	 * True while castListener is registered, so it is added at most once and removed only if it
	 * was added.
	 */
	boolean castStarted = false;

	@Override
	void onEngineAttached(PlaybackEngine engine) {
		this.engine = engine;
	}

	@Override
	void stop() {
		// With no context ever set, stop does nothing at all.
		if (castContext != null) {
			if (castStarted) {
				castContext.getSessionManager().removeSessionManagerListener(castListener);
				castStarted = false;
			}
			engine = null;
			// engine is cleared first, so the bookmark save and decoder swap at the end of
			// stopServer are skipped here.
			stopServer();
		}
	}

	@Override
	public PluginItem getPreferenceKey() {
		return PluginItem.Cast;
	}

	@Override
	public void setEnabled(boolean enabled, boolean doNotify) {
		// setEnabled changes no state. It only shows a toast, and only when notify is set and the
		// requested state differs from whether the server is running.
		if (doNotify && (enabled != isServerRunning())) {
			app.showToast(R.string.cast_server_auto_message);
		}
	}

	@Override
	public boolean isActive() {
		return isServerRunning();
	}

	public void setCastContext(com.google.android.gms.cast.framework.CastContext castContext) {
		// Without Cast entitlement, any server is stopped and the new context is neither stored
		// nor listened to.
		if (!settings.isEntitled(PluginItem.Cast)) {
			stopServer();
			return;
		}

		this.castContext = castContext;
		if (castContext != null) {
			com.google.android.gms.cast.framework.CastSession session = castContext.getSessionManager().getCurrentCastSession();
			if (!castStarted) {
				castContext.getSessionManager().addSessionManagerListener(castListener);
				castStarted = true;
			}

			// Only start the server if we are already attached to a session
			// i.e. reconnecting to a previous session
			// Listener will connect the server for new sessions
			if (session != null && server == null) {
				startServer();
			}
		}
	}

	public boolean isServerRunning() {
		// A server object that is no longer alive counts as not running.
		return ((server != null) && server.isAlive());
	}

	public String getServerUrl() {
		return (server == null) ? null : String.format("http://%s:%d/",
			CastServer.getLocalIpAddress(), server.getListeningPort());
	}

	public int getPort() {
		String s = PreferenceManager.getDefaultSharedPreferences(app)
			.getString("cast_server_port", null);
		// A missing or blank preference, a negative number or unparsable text all fall back to the
		// default. For example, " 9000 " is trimmed to 9000, while "-5" and "abc" give the
		// default; 0 is accepted as is.
		if ((s == null) || s.trim().isEmpty()) {
			return getDefaultPort();
		}

		try {
			s = s.trim();
			int n = Integer.parseInt(s);
			return (n < 0) ? getDefaultPort() : n;
		} catch (Exception e) {
			return getDefaultPort();
		}
	}

	public int getDefaultPort() {
		String s = app.getString(R.string.cast_server_default_port);
		try {
			return Integer.parseInt(s);
		} catch (Exception e) {
			// If the resource is not an integer this returns -1, so getPort can return -1 as well.
			return -1;
		}
	}

	private void startServer() {
		CarTunesApp.log(CarTunesApp.LogLevel.DEBUG, "CastServerPlugin.startServer()");
		// Does nothing when a server already exists or no engine is attached.
		if (server == null && engine != null) {
			try {
				int port = getPort();
				server = new CastServer(app, port);

				// Runs only if the CastServer constructor did not throw. Any exception is logged
				// and not rethrown, so a failed constructor leaves server null.
				engine.getNowPlaying().saveBookmark();
				engine.getPlayStateController().swapDecoder();
			} catch (Exception e) {
				CarTunesApp.logWithThrowable(CarTunesApp.LogLevel.ERROR, "", e);
			}
		}
	}

	private void stopServer() {
		CarTunesApp.log(CarTunesApp.LogLevel.DEBUG, "CastServerPlugin.stopServer()");
		// Remote playback on the current session is stopped before the local server goes down.
		if (castContext != null) {
			com.google.android.gms.cast.framework.CastSession session = castContext.getSessionManager().getCurrentCastSession();
			if (session != null) {
				com.google.android.gms.cast.framework.media.RemoteMediaClient client = session.getRemoteMediaClient();
				if (client != null) {
					client.stop();
				}
			}
		}
		if (server != null) {
			server.stop();
		}
		// Cleared unconditionally so the next startServer can create a fresh server.
		server = null;

		// Same bookmark save and decoder swap as in startServer, skipped when no engine is
		// attached.
		if (engine != null) {
			engine.getNowPlaying().saveBookmark();
			engine.getPlayStateController().swapDecoder();
		}
	}

	/**
	 * Two callbacks start the server and three stop it; the rest are left empty.
	 */
	private final CastSessionAdapter castListener = new CastSessionAdapter() {
		@Override
		public void onSessionResuming(com.google.android.gms.cast.framework.CastSession session, String sessionId) {

		}

		@Override
		public void onSessionResumed(com.google.android.gms.cast.framework.CastSession session, boolean wasSuspended) {
			startServer();
		}

		@Override
		public void onSessionResumeFailed(com.google.android.gms.cast.framework.CastSession session, int error) {
			stopServer();
		}

		@Override
		public void onSessionEnding(com.google.android.gms.cast.framework.CastSession session) {

		}

		@Override
		public void onSessionStarting(com.google.android.gms.cast.framework.CastSession session) {

		}

		// Start server for this session
		@Override
		public void onSessionStarted(com.google.android.gms.cast.framework.CastSession session, String sessionId) {
			startServer();
		}

		@Override
		public void onSessionStartFailed(final com.google.android.gms.cast.framework.CastSession session, final int error) {
			stopServer();
		}

		@Override
		public void onSessionEnded(com.google.android.gms.cast.framework.CastSession session, int error) {
			stopServer();
		}

		@Override
		public void onSessionSuspended(final com.google.android.gms.cast.framework.CastSession session, final int error) {

		}
	};

	public static class ActivityCastManager extends CastSessionAdapter {
		android.support.v7.app.AppCompatActivity activity;
		com.google.android.gms.cast.framework.CastContext castContext;
		BillingManager settings;
		CarTunesApp app;

		public ActivityCastManager(android.support.v7.app.AppCompatActivity activity) {
			this.activity = activity;
			this.app = CarTunesApp.getInstance(activity);
			this.settings = app.getPlayerEngine();
		}

		@Override
		public void onSessionStarted(final com.google.android.gms.cast.framework.CastSession session,
			final String sessionId) {
			// Rebuilds the options menu so the media route item matches the new session state.
			activity.supportInvalidateOptionsMenu();
		}

		@Override
		public void onSessionResumed(com.google.android.gms.cast.framework.CastSession session, boolean wasSuspended) {
			activity.supportInvalidateOptionsMenu();
		}

		@Override
		public void onSessionStartFailed(final com.google.android.gms.cast.framework.CastSession session, final int error) {
			activity.supportInvalidateOptionsMenu();
		}

		/**
		 * Shows or hides the media route menu item
		 */
		public void updateMenu(Menu menu) {
			final MenuItem mi = menu.findItem(R.id.media_route_menu_item);
			if (mi != null) {
				// The item is shown only when the user is entitled to Cast and the plugin manager
				// has a Cast server plugin.
				final boolean value = settings.isEntitled(PluginItem.Cast) && (app.getPluginManager()
					.getCastServerPlugin() != null);
				if (value && (castContext == null)) {
					// Cast context not set up yet, restart the activity
					CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE,
						"ActivityCastManager.onPrepareOptionsMenu(mCastContext==null): RESTARTING ACTIVITY");
					CarTunesApp.restartActivity(activity);
				} else if (value) {
					CastServerPlugin plugin = app.getPluginManager()
						.getCastServerPlugin();
					// Called on every menu update; castStarted in the plugin keeps its listener
					// from being registered twice.
					plugin.setCastContext(castContext);

					mi.setVisible(true);
					com.google.android.gms.cast.framework.CastButtonFactory
						.setUpMediaRouteButton(app, menu, R.id.media_route_menu_item);
				} else {
					mi.setVisible(false);
				}
			}
		}

		public void connect() {
			if (settings.isEntitled(PluginItem.Cast)) {
				// Must run before register and updateMenu; without entitlement castContext stays
				// null.
				castContext = com.google.android.gms.cast.framework.CastContext.getSharedInstance(activity);
			}
		}

		public void register() {
			// Pairs with unregister; also refreshes the menu so updateMenu sees the context.
			if ((castContext != null) && settings.isEntitled(PluginItem.Cast)) {
				castContext.getSessionManager().addSessionManagerListener(this);
				activity.supportInvalidateOptionsMenu();
			}
		}

		public void unregister() {
			if (castContext != null) {
				castContext.getSessionManager().removeSessionManagerListener(this);
			}
		}

	}

}
