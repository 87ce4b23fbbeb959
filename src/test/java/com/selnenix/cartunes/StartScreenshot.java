/*
 * Supplies shared test fixtures and one screenshot test. wav writes a short tone file, addSongs
 * registers the media store provider and adds the three SONGS, and runServices creates the
 * playback service the app asked for, keeping its controller in a static field until stopServices
 * destroys it. The start test chains these in the order a launch needs: songs, permission,
 * activity setup, services, and then it draws the window into a PNG.
 */
package com.selnenix.cartunes;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.selnenix.cartunes.activities.MainActivity;
import com.selnenix.cartunes.engine.MediaPlaybackService;
import com.selnenix.cartunes.mediastore.MediaStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the app as a user would (launcher intent, storage permission granted, a few songs in the
 * media store) and writes the first screen to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreenshot {
    /**
     * Each row is title, artist and album; MainActivityTest matches screen text against these, and
     * row i becomes track number i + 1.
     */
    public static final String[][] SONGS = {
            {"Open Road", "The Drivers", "Highway"}, {"Night Drive", "The Drivers", "Highway"},
            {"Homeward", "Solo Act", "Back Roads"}};

    /** A 16-bit mono PCM WAV file holding ms milliseconds of a 440 Hz tone. */
    public static File wav(Context context, String name, int ms) throws IOException {
        File file = new File(context.getFilesDir(), name + ".wav");
        // 8000 samples a second, so 3000 ms gives 24000 samples of 2 bytes each. rate * ms must
        // fit in an int, which holds for ms up to 268435.
        int rate = 8000, samples = rate * ms / 1000;
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            // DataOutputStream writes big-endian, so each little-endian WAV field is byte-reversed
            // first. The RIFF size counts the 36 header bytes after it plus the data, e.g. 36 +
            // 48000 = 48036 for 3 s.
            out.writeBytes("RIFF");
            out.writeInt(Integer.reverseBytes(36 + samples * 2));
            out.writeBytes("WAVEfmt ");
            out.writeInt(Integer.reverseBytes(16));
            // Two 16-bit fields in one int: format 1 in the low half and 1 channel in the high
            // half, which reverseBytes puts in file order.
            out.writeInt(Integer.reverseBytes(1 | 1 << 16)); // PCM, mono
            out.writeInt(Integer.reverseBytes(rate));
            // Byte rate is the sample rate times 2 bytes per mono sample.
            out.writeInt(Integer.reverseBytes(rate * 2));
            out.writeInt(Integer.reverseBytes(2 | 16 << 16)); // block align 2, 16 bits
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes(samples * 2));
            for (int i = 0; i < samples; i++) {
                // An amplitude of 8000 keeps the sine well inside the signed 16-bit range of
                // ±32767.
                out.writeShort(Short.reverseBytes((short) (8000 * Math.sin(2 * Math.PI * 440 * i / rate))));
            }
        }
        return file;
    }

    /** Does the media scanner's part: writes the songs and adds them to the media store. */
    public static long[] addSongs(Context context) throws IOException {
        // Registers the provider under the "media" authority so MediaStore URIs resolve to it.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // The host's player accepts any file as a 3 s track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        long[] ids = new long[SONGS.length];
        for (int i = 0; i < SONGS.length; i++) {
            // The id is the last path segment of the inserted row's URI; the stored 3000 ms
            // duration matches both the file and the player info above.
            ids[i] = Long.parseLong(MediaStoreProvider.addTrack(context.getContentResolver(),
                    wav(context, "song" + i, 3000), SONGS[i][0], SONGS[i][1], SONGS[i][2], i + 1, 3000)
                    .getLastPathSegment());
        }
        return ids;
    }

    /**
     * Static so that helpers shared between tests can reach it; it stays set until stopServices,
     * so each test must call that when done.
     */
    static ServiceController<MediaPlaybackService> service;

    /** Creates the playback service once the app has asked to start it, as Android would. */
    public static void runServices(Application app) {
        Intent intent;
        // Drains every started-service intent; only the first MediaPlaybackService start creates a
        // service, and later intents are consumed and dropped.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null && MediaPlaybackService.class.getName().equals(intent.getComponent().getClassName())) {
                // startCommand(0, 1) delivers the intent with no flags and start id 1.
                service = Robolectric.buildService(MediaPlaybackService.class, intent).create().startCommand(0, 1);
            }
        }
        // Runs the work the service and activity posted to the main thread while starting.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void stopServices() {
        if (service != null) {
            service.destroy();
            service = null;
        }
    }

    @Test
    public void start() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        addSongs(app);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull(launcher);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        runServices(app);

        View decor = activity.getWindow().getDecorView();
        // setup() has already laid out the window, so the decor has a non-zero size to give the
        // bitmap.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The buildDir system property chooses the folder, and target is used when it is unset.
        File png = new File(System.getProperty("buildDir", "target"), "start-screen.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertTrue(png.length() > 0);
        stopServices();
    }
}
