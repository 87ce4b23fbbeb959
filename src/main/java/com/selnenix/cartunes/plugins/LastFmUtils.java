/*
 * Signs and posts Last.fm API calls and tracks scrobbling of the current track. call sorts the
 * parameters, adds api_key, computes the MD5 signature and posts the form to the URL from getUrl,
 * returning the parsed JSON. login stores the session key, which send later adds as "sk".
 * updateNowPlaying and scrobble use the two static ids to announce each opened track once and
 * scrobble it once. send runs the call on a new thread, and only while the entitlement is owned
 * and a session key is stored.
 */
package com.selnenix.cartunes.plugins;

import android.content.Context;
import android.preference.PreferenceManager;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.adapters.TrackInfo;
import com.selnenix.cartunes.catalog.BillingManager;
import com.selnenix.cartunes.catalog.ThemeCatalog.PluginItem;

import org.json.JSONObject;

import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Map;
import java.util.Scanner;
import java.util.TreeMap;

/**
 * Last.fm web service calls, made only while Last_FM_Scrobble is owned. The service address is the
 * "lastfm_url" setting; the session key from login is kept in the default preferences.
 */
public class LastFmUtils {

	static final String API_KEY = "YOUR_LASTFM_API_KEY";
	static final String API_SECRET = "YOUR_LASTFM_API_SECRET";
	/**
	 * Playing id of the track last announced as now playing, or -1 before any; a change resets
	 * scrobbledId.
	 */
	static long nowPlayingId = -1;
	/**
	 * Playing id of the track last scrobbled, or -1; while it matches the current track, further
	 * scrobbles of that track are skipped.
	 */
	static long scrobbledId = -1;

	public static String getUrl(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
			.getString("lastfm_url", "https://ws.audioscrobbler.com/2.0/");
	}

	static boolean isAllowed(Context context) {
		return BillingManager.checkEntitlement(context, PluginItem.Last_FM_Scrobble);
	}

	public static boolean isLoggedIn(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).contains("lastfm_session_key");
	}

	/**
	 * An empty user or password, or one the service refuses, leaves the user logged out.
	 */
	public static boolean login(Context context, String user, String password) {
		if (!isAllowed(context) || (user == null) || user.isEmpty() || (password == null) || password.isEmpty()) {
			return false;
		}
		JSONObject result = call(context, "method", "auth.getMobileSession", "username", user, "password", password);
		// A null result, or one without a "session" object, yields an empty key, which counts as a
		// failed login and stores nothing.
		String key = (result == null) || !result.has("session") ? "" : result.optJSONObject("session").optString("key");
		if (!key.isEmpty()) {
			PreferenceManager.getDefaultSharedPreferences(context).edit().putString("lastfm_session_key", key).apply();
		}
		return !key.isEmpty();
	}

	public static void logout(Context context) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().remove("lastfm_session_key").apply();
	}

	/**
	 * Announces a newly opened track as now playing.
	 */
	public static void updateNowPlaying(Context context, TrackInfo track) {
		// Repeat calls for the same opened track do nothing, so this can run on every player
		// update. A new track also clears scrobbledId so that it can be scrobbled.
		if ((track != null) && (track.getPlayingId() != nowPlayingId)) {
			nowPlayingId = track.getPlayingId();
			scrobbledId = -1;
			send(context, track, "track.updateNowPlaying");
		}
	}

	/**
	 * Scrobbles a track of over 30 s once it has played half its length or 4 minutes; each opened
	 * track is scrobbled once.
	 */
	public static void scrobble(Context context, TrackInfo track, int elapsedSec) {
		// The duration arrives in milliseconds and is compared in whole seconds. E.g. a 200 s
		// track scrobbles at 100 s, and a 600 s track at 240 s since half would be 300 s. A track
		// of 30 s or less never scrobbles.
		long duration = track.getDuration() / 1000;
		if ((track.getPlayingId() != scrobbledId) && (duration > 30)
			&& ((elapsedSec >= duration / 2) || (elapsedSec >= 240))) {
			scrobbledId = track.getPlayingId();
			// The timestamp is the start of playback in Unix seconds: the current time minus the
			// elapsed seconds.
			send(context, track, "track.scrobble", "timestamp",
				String.valueOf(System.currentTimeMillis() / 1000 - elapsedSec));
		}
	}

	static void send(final Context context, TrackInfo track, String method, String... extra) {
		if (isAllowed(context) && isLoggedIn(context)) {
			// The fixed pairs fill 12 slots. copyOf grows the array by the number of extras, and
			// arraycopy puts them after, e.g. "timestamp" and its value in slots 12 and 13. Extras
			// must come in name/value pairs, since call reads them two at a time.
			final String[] params = Arrays.copyOf(new String[] {"method", method,
				"sk", PreferenceManager.getDefaultSharedPreferences(context).getString("lastfm_session_key", ""),
				"artist", track.getArtist(), "track", track.getTitle(), "album", track.getAlbum(),
				"duration", String.valueOf(track.getDuration() / 1000)}, 12 + extra.length);
			System.arraycopy(extra, 0, params, 12, extra.length);
			// The result is discarded; failures are only logged inside call.
			new Thread(() -> call(context, params)).start();
		}
	}

	/**
	 * Posts a signed call; returns the JSON answer, or null when the service cannot be reached.
	 */
	public static JSONObject call(Context context, String... params) {
		try {
			// The TreeMap orders parameters by name, so the signature string and the body list
			// them in the same order. A null value is sent as an empty string.
			Map<String, String> map = new TreeMap<String, String>();
			for (int i = 0; i < params.length; i += 2) {
				map.put(params[i], params[i + 1] == null ? "" : params[i + 1]);
			}
			map.put("api_key", API_KEY);
			StringBuilder sig = new StringBuilder();
			// format=json is put only in the body and kept out of the signature.
			StringBuilder body = new StringBuilder("format=json");
			for (Map.Entry<String, String> e : map.entrySet()) {
				sig.append(e.getKey()).append(e.getValue());
				body.append('&').append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
			}
			byte[] md5 = MessageDigest.getInstance("MD5").digest(sig.append(API_SECRET).toString().getBytes("UTF-8"));
			// %032x pads the hash to 32 hex digits, so a digest with leading zero bytes keeps its
			// zeros.
			body.append("&api_sig=").append(String.format("%032x", new BigInteger(1, md5)));

			HttpURLConnection connection = (HttpURLConnection) new URL(getUrl(context)).openConnection();
			connection.setDoOutput(true);
			connection.getOutputStream().write(body.toString().getBytes("UTF-8"));
			// For status 400 and above the body comes from the error stream and is parsed like a
			// success. Callers such as login tell the two apart by the fields present.
			InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
			try {
				// The \A delimiter makes next() return the whole stream as one token.
				return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
			} finally {
				in.close();
			}
		} catch (Exception e) {
			// Any failure, whether network, encoding, JSON parsing or an odd-length parameter
			// list, is logged and turned into null.
			CarTunesApp.logWithThrowable(CarTunesApp.LogLevel.ERROR, "LastFmUtils.call()", e);
			return null;
		}
	}
}
