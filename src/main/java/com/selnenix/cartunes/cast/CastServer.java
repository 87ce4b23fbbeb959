/*
 * Serves the track that PlaybackEngine reports as now playing over HTTP, through NanoHTTPD, which
 * calls serve once per request. A request with albumArt=true gets the current track's cover image,
 * taken from the first source that yields one. Any other request gets the audio itself, opened
 * through the ContentResolver, and serveRange answers it with a single byte range or the whole
 * file. Every read failure ends in the same 403 plain-text reply. getLocalIpAddress is a static
 * helper that reports a non-loopback IPv4 address of the device.
 */
package com.selnenix.cartunes.cast;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.albumart.AlbumArtUtils;
import com.selnenix.cartunes.engine.PlaybackEngine;
import com.selnenix.cartunes.adapters.TrackInfo;
import com.selnenix.cartunes.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.Map;

public class CastServer extends fi.iki.elonen.NanoHTTPD {

    /**
     * Used to reach the ContentResolver and, in the album-art fallbacks, AlbumArtUtils.
     */
    Context context;

    /**
     * The server is started inside the constructor, so a new instance is already listening on the
     * port, and a failed start surfaces as the IOException.
     */
    public CastServer(final Context context, final int port) throws IOException {
        super(port);
        this.context = context;

        // Start the server now
        start(SOCKET_READ_TIMEOUT, false);

        CarTunesApp.logFormatted(CarTunesApp.LogLevel.DEBUG, "CastServer Running on port %d!", port);
    }

    /**
     * The current track is read once per request, so a track change between two requests changes
     * what the second one serves. With no engine or no current track the reply is 403.
     */
    @Override
    public fi.iki.elonen.NanoHTTPD.Response serve(final fi.iki.elonen.NanoHTTPD.IHTTPSession session) {
        final PlaybackEngine engine = PlaybackEngine.getInstance();
        final TrackInfo trackInfo = engine == null ? null : engine.getNowPlaying().getCurrentTrack();

        fi.iki.elonen.NanoHTTPD.Response response;

        if (trackInfo == null) {
            CarTunesApp.log(CarTunesApp.LogLevel.ERROR, "CastServer.serve(ERROR: trackInfo is null)");
            response = newFixedLengthResponse(fi.iki.elonen.NanoHTTPD.Response.Status.FORBIDDEN, MIME_PLAINTEXT, "FORBIDDEN: Reading file failed.");
        } else {
            try {
                final ContentResolver resolver = this.context.getContentResolver();

                // Art is tried in this order: album art, the track's fallback art, a lookup by
                // artist and album, and then the default image. Open errors from the first two
                // steps are swallowed, so a missing file falls through to the next step.
                if ("true".equals(session.getParms().get("albumArt"))) {
                    // mimeType is reassigned at each step, so it describes whichever source
                    // finally opened. It is set from getType even when the open that follows
                    // fails.
                    String mimeType = null;
                    InputStream inputStream = null;

                    // try to load album art from the album
                    if (trackInfo.getAlbumId() >= 0) {
                        final Uri uri = AlbumArtUtils.getAlbumArtUri(trackInfo.getAlbumId());
                        mimeType = resolver.getType(uri);
                        try {
                            inputStream = resolver.openInputStream(uri);
                        } catch (Exception e) {
                            // do nothing
                        }
                    }

                    // next try the fallback art uri of the track
                    if (inputStream == null) {
                        final Uri uri = AlbumArtUtils.getFallbackArtUri(trackInfo.getPlayingId());
                        mimeType = resolver.getType(uri);
                        try {
                            inputStream = resolver.openInputStream(uri);
                        } catch (Exception e) {
                            // do nothing
                        }
                    }

                    // next try to load album art by artist and album
                    if (inputStream == null) {
                        Bitmap bitmap = null;
                        // The artist and album lookup runs only when both names are non-blank
                        // after trimming; otherwise the default art is used directly.
                        if (!StringUtils.trimToEmpty(trackInfo.getArtist()).isEmpty() &&
                            !StringUtils.trimToEmpty(trackInfo.getAlbum()).isEmpty()) {

                            final AlbumArtUtils.AlbumArtRequest req = new AlbumArtUtils.AlbumArtRequest(trackInfo.getArtist(), trackInfo.getAlbum());
                            bitmap = AlbumArtUtils.getAlbumArt(this.context, req);
                        }

                        // if all else fails then use the default art
                        if (bitmap == null) {
                            bitmap = AlbumArtUtils.getDefaultArt(this.context);
                        }
                        // This path always re-encodes the bitmap as JPEG, so the MIME type is
                        // fixed here whatever the image came from.
                        mimeType = "image/jpeg";

                        final ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();
                        // The whole image is encoded into memory at quality 100 and wrapped in a
                        // stream, so all three sources end in the same chunked response, which
                        // needs no length up front.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOS);
                        inputStream = new ByteArrayInputStream(byteArrayOS.toByteArray());
                    }

                    // Return the album art
                    response = newChunkedResponse(fi.iki.elonen.NanoHTTPD.Response.Status.OK, mimeType, inputStream);
                } else {
                    // The audio is addressed by appending the track's playing id to the engine's
                    // media URI.
                    Uri uri = ContentUris.withAppendedId(PlaybackEngine.mediaUri, trackInfo.getPlayingId());
                    InputStream inputStream = resolver.openInputStream(uri);
                    String mimeType = resolver.getType(uri);

                    // Read the file's length & filename
                    Cursor returnCursor = resolver.query(uri, null, null, null, null);
                    String fileName;
                    long fileLen;
                    try {
                        // Name and size come from the first row of the OpenableColumns query. A
                        // null cursor throws here, and the outer catch turns that into a 403.
                        int fileNameColumn = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                        int fileSizeColumn = returnCursor.getColumnIndex(OpenableColumns.SIZE);
                        returnCursor.moveToFirst();
                        fileName = returnCursor.getString(fileNameColumn);
                        fileLen = returnCursor.getLong(fileSizeColumn);
                    } finally {
                        returnCursor.close();
                    }
                    CarTunesApp.logFormatted(CarTunesApp.LogLevel.DEBUG, "CastServer.serve(), path=%s, name=%s, fileLen=%d",
                            uri.getPath(), fileName, fileLen);

                    // Determine what to send back to caller
                    response = serveRange(session.getHeaders(), inputStream, mimeType, fileName, fileLen);
                }
            } catch (final Exception e) {
                // Any exception in either branch, including a failed open of the audio URI, ends
                // here in the same 403 reply used for a missing track.
                CarTunesApp.logWithThrowable(CarTunesApp.LogLevel.ERROR, "CastServer.serve(ERROR READING FILE)", e);
                response = newFixedLengthResponse(fi.iki.elonen.NanoHTTPD.Response.Status.FORBIDDEN, MIME_PLAINTEXT, "FORBIDDEN: Reading file failed.");
            }
        }

        return response;
    }

    /**
     * Advertises byte-range support so clients know they may seek with Range requests; used for
     * both the 200 and the 206 replies.
     */
    private fi.iki.elonen.NanoHTTPD.Response serveWithStatus(final fi.iki.elonen.NanoHTTPD.Response.Status status, final String mimeType, final InputStream inputStream, final long length) {
        fi.iki.elonen.NanoHTTPD.Response response = newFixedLengthResponse(status, mimeType, inputStream, length);
        response.addHeader("Accept-Ranges", "bytes");
        return response;
    }

    /**
     * Example: bytes=200-499 on a 1000-byte file skips 200 bytes and replies 206 with
     * Content-Range bytes 200-499/1000.
     */
    private fi.iki.elonen.NanoHTTPD.Response serveRange(final Map<String, String> headers, final InputStream inputStream, final String mimeType, final String filename, final long fileLen) {
        fi.iki.elonen.NanoHTTPD.Response response;

        try {
            // The ETag is the hex hash code of the file name followed by its length, so it changes
            // when either one changes.
            final String etag = Integer.toHexString((filename + "" + fileLen).hashCode());

            // An end of -1 means the end of the file, resolved below once fileLen is known.
            long startFrom = 0;
            long endAt = -1;
            String range = headers.get("range");
            if (range != null) {
                if (range.startsWith("bytes=")) {
                    range = range.substring("bytes=".length());
                    final int minus = range.indexOf('-');
                    try {
                        // The dash must come after index 0, so a header such as bytes=-500 parses
                        // nothing and keeps the defaults 0 and -1, which later serve the whole
                        // file as 206.
                        if (minus > 0) {
                            startFrom = Long.parseLong(range.substring(0, minus));
                            // For bytes=200- the empty end throws NumberFormatException after
                            // startFrom is already 200, so the start is kept and the end stays -1,
                            // giving bytes 200-999/1000 on a 1000-byte file.
                            endAt = Long.parseLong(range.substring(minus + 1));
                        }
                    } catch (final NumberFormatException nfe) {
                        // do nothing
                    }
                }
            }

            // Only a request without a Range header gets the full 200 reply, or a 304 with an
            // empty body when If-None-Match equals the ETag.
            if (range == null || startFrom < 0) {
                if (etag.equals(headers.get("if-none-match"))) {
                    response = newFixedLengthResponse(fi.iki.elonen.NanoHTTPD.Response.Status.NOT_MODIFIED, mimeType, "");
                } else {
                    response = serveWithStatus(fi.iki.elonen.NanoHTTPD.Response.Status.OK, mimeType, inputStream, fileLen);
                    response.addHeader("Content-Length", "" + fileLen);
                    response.addHeader("ETag", etag);
                }
            } else {
                // A start at or past the end, such as bytes=1000- on a 1000-byte file, gets 416
                // with Content-Range bytes 0-0/1000.
                if (startFrom >= fileLen) {

                    response = newFixedLengthResponse(fi.iki.elonen.NanoHTTPD.Response.Status.RANGE_NOT_SATISFIABLE, MIME_PLAINTEXT, "");
                    response.addHeader("Content-Range", "bytes 0-0/" + fileLen);
                    response.addHeader("ETag", etag);
                } else {
                    if (endAt < 0) {
                        endAt = fileLen - 1;
                    }

                    // Inclusive length: bytes=200-499 gives 499 - 200 + 1 = 300. An end below the
                    // start, such as bytes=500-100, would give -399, which is clamped to 0.
                    long newLen = endAt - startFrom + 1;
                    if (newLen < 0) {
                        newLen = 0;
                    }

                    // The stream is moved to the range start before it is handed over, and only
                    // newLen bytes are sent from there.
                    inputStream.skip(startFrom);

                    response = serveWithStatus(fi.iki.elonen.NanoHTTPD.Response.Status.PARTIAL_CONTENT, mimeType, inputStream, newLen);
                    response.addHeader("Content-Length", "" + newLen);
                    response.addHeader("Content-Range", "bytes " + startFrom + "-" + endAt + "/" + fileLen);
                    response.addHeader("ETag", etag);
                }
            }
        } catch (final IOException ioe) {
            response = newFixedLengthResponse(fi.iki.elonen.NanoHTTPD.Response.Status.FORBIDDEN, MIME_PLAINTEXT, "FORBIDDEN: Reading file failed.");
        }

        return response;
    }

    /**
     * Walks interfaces and their addresses in the order the platform reports them and returns the
     * first IPv4 address that is not loopback, as text. Returns null when none is found or the
     * enumeration throws.
     */
    public static String getLocalIpAddress() {
        try {
            for (final Enumeration en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                final NetworkInterface intf = (NetworkInterface)en.nextElement();

                for (final Enumeration enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    final InetAddress inetAddress = (InetAddress)enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            CarTunesApp.logWithThrowable(CarTunesApp.LogLevel.ERROR, "Failed to get local ip address", e);
        }

        return null;
    }
}
