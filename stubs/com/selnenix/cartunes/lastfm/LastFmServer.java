// Stand-in for the Last.fm web service (API 2.0, JSON answers), run by tests on 127.0.0.1. It signs in
// any non-empty user (the password of a user's first sign-in becomes theirs), records the scrobbles and
// now-playing tracks sent with a session key it issued, and answers album.getinfo for added albums.
package com.selnenix.cartunes.lastfm;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import fi.iki.elonen.NanoHTTPD;

public class LastFmServer extends NanoHTTPD {
    final Map<String, String> passwords = new HashMap<String, String>();
    final Map<String, String> sessions = new HashMap<String, String>();
    final Map<String, String> albumImages = new HashMap<String, String>();
    public final List<Map<String, String>> scrobbles = new CopyOnWriteArrayList<Map<String, String>>();
    public final Map<String, String> nowPlaying = new HashMap<String, String>();

    public LastFmServer() throws IOException {
        super("127.0.0.1", 0);
        start(SOCKET_READ_TIMEOUT, true);
    }

    public String getUrl() {
        return "http://127.0.0.1:" + getListeningPort() + "/2.0/";
    }

    public synchronized void addAlbum(String artist, String album, String imageUrl) {
        albumImages.put(artist + "\n" + album, imageUrl);
    }

    /**
     * Unlike Last.fm, api_key and api_sig are never checked, and answers are always JSON whether
     * or not format=json is sent.
     */
    @Override
    public synchronized Response serve(IHTTPSession session) {
        try {
            session.parseBody(new HashMap<String, String>());
            Map<String, String> p = new HashMap<String, String>(session.getParms());
            String method = String.valueOf(p.get("method"));
            String user = p.get("username");
            String password = p.get("password");
            if (method.equals("auth.getMobileSession")) {
                if (user == null || user.isEmpty() || password == null || password.isEmpty()
                        || !password.equals(passwords.containsKey(user) ? passwords.get(user) : password)) {
                    return error(Response.Status.FORBIDDEN, 4, "Authentication Failed");
                }
                passwords.put(user, password);
                String key = UUID.randomUUID().toString().replace("-", "");
                sessions.put(key, user);
                return answer(new JSONObject().put("session", new JSONObject().put("name", user).put("key", key).put("subscriber", 0)));
            } else if (method.equals("album.getinfo")) {
                String image = albumImages.get(p.get("artist") + "\n" + p.get("album"));
                if (image == null) {
                    return error(Response.Status.BAD_REQUEST, 6, "Album not found");
                }
                // Only one extralarge image is returned, whereas Last.fm lists the album art in
                // several sizes.
                return answer(new JSONObject().put("album", new JSONObject().put("name", p.get("album")).put("artist", p.get("artist"))
                        .put("image", new JSONArray().put(new JSONObject().put("#text", image).put("size", "extralarge")))));
            }
            user = sessions.get(p.get("sk"));
            if (user == null) {
                return error(Response.Status.FORBIDDEN, 9, "Invalid session key");
            }
            p.put("user", user);
            if (method.equals("track.scrobble")) {
                scrobbles.add(p);
                // Always reports one accepted and none ignored, even for a batch sent with indexed
                // artist[i] and track[i] parameters; Last.fm counts each track.
                return answer(new JSONObject().put("scrobbles", new JSONObject().put("@attr", new JSONObject().put("accepted", 1).put("ignored", 0))));
            } else if (method.equals("track.updateNowPlaying")) {
                nowPlaying.put(user, p.get("track"));
                return answer(new JSONObject().put("nowplaying", new JSONObject().put("track", p.get("track"))));
            }
            return error(Response.Status.BAD_REQUEST, 3, "Invalid Method");
        } catch (Exception e) {
            return error(Response.Status.INTERNAL_ERROR, 16, String.valueOf(e));
        }
    }

    static Response answer(JSONObject json) {
        return newFixedLengthResponse(Response.Status.OK, "application/json", json.toString());
    }

    static Response error(Response.Status status, int code, String message) {
        try {
            return newFixedLengthResponse(status, "application/json", new JSONObject().put("error", code).put("message", message).toString());
        } catch (Exception e) {
            return newFixedLengthResponse(status, MIME_PLAINTEXT, message);
        }
    }
}
