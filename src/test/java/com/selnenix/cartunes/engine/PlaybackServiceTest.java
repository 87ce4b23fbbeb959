/*
 * Runs the playback service end to end under Robolectric, with the service driven the way the app
 * drives it. Each test builds a ServiceController with a listener that records events and
 * connections. deliver() then runs the main looper and hands every intent the app started to
 * MediaPlaybackService, creating the service from the first one and setting aside intents for
 * other services in syncs. setUp writes three 5000 ms WAV files, registers them with
 * MediaStoreProvider, and gives ShadowMediaPlayer a 5000 ms duration for each. Playback time moves
 * only through idle() and play(ms). tearDown destroys the service and empties ClientTracker's
 * static listener list.
 */
package com.selnenix.cartunes.engine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothProfile;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.DatabaseSyncService;
import com.selnenix.cartunes.StartScreenshot;
import com.selnenix.cartunes.activities.MainActivity;
import com.selnenix.cartunes.adapters.NormalizedNameDao;
import com.selnenix.cartunes.engine.PlayState.PlayStateEvent;
import com.selnenix.cartunes.mediastore.MediaStoreProvider;
import com.selnenix.cartunes.remotecontrol.MediaSessionController;
import com.selnenix.cartunes.search.SearchItem.MediaType;
import com.selnenix.cartunes.util.StringUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The playback service as the app drives it: ServiceController calls and intents to
 * MediaPlaybackService, on tracks in the MediaStore stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackServiceTest {
    CarTunesApp app;
    ServiceController player;
    /**
     * Null until deliver() sees the first intent for MediaPlaybackService, and set back to null by
     * restart().
     */
    org.robolectric.android.controller.ServiceController<MediaPlaybackService> service;
    /**
     * Incremented before each startCommand, so each delivered intent gets a new start id, as the
     * system would give.
     */
    int startId;
    /**
     * Filled in setUp in the same order as files, so ids[i] is the row added for files[i]; queue
     * assertions compare against this order.
     */
    final long[] ids = new long[3];
    final File[] files = new File[3];
    /**
     * Started-service intents for any component other than MediaPlaybackService;
     * databaseSyncFillsNormalizedNameIndex runs the first one by hand.
     */
    final List<Intent> syncs = new ArrayList<>();
    /**
     * Events in dispatch order; tests check membership and clear the list when only a later event
     * may count.
     */
    final List<PlayStateEvent> events = new ArrayList<>();
    /**
     * Counts onServiceConnected calls; playsQueueAndFollowsWithNextTrack expects exactly one after
     * start().
     */
    int connected;
    final PlaybackListener listener = new PlaybackListener() {
        @Override
        public void onPlayStateChanged(PlayStateEvent event) {
            events.add(event);
        }

        @Override
        public void onServiceConnected() {
            connected++;
        }
    };

    /** The samples of a short mono 16-bit 8 kHz tone. */
    static byte[] pcm(int ms) {
        // At 8 samples per ms and 2 bytes per sample the buffer is 16 bytes per ms, so pcm(1000)
        // is 8000 samples and 16000 bytes. Samples are sin(i/3) scaled to 3000.
        ByteBuffer b = ByteBuffer.allocate(16 * ms).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < 8 * ms; i++) {
            b.putShort((short) (3000 * Math.sin(i / 3.0)));
        }
        return b.array();
    }

    @Before
    public void setUp() throws Exception {
        app = (CarTunesApp) RuntimeEnvironment.getApplication();
        // bluetoothAutostart later denies this permission to check that autostart then does not
        // play.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Registers MediaStoreProvider under the "media" authority, so resolver queries on media
        // URIs reach it.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        for (int i = 0; i < 3; i++) {
            files[i] = StartScreenshot.wav(app, "track" + i, 5000);
            ids[i] = ContentUris.parseId(MediaStoreProvider.addTrack(app.getContentResolver(), files[i],
                    "Title " + i, "Artist", "Album", i + 1, 5000));
            // MediaInfo(5000, 0) gives ShadowMediaPlayer a 5000 ms duration and no preparation
            // delay, so a track prepares at once and completes after 5 s of looper time.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(files[i].getAbsolutePath()),
                    new ShadowMediaPlayer.MediaInfo(5000, 0));
        }
    }

    @After
    public void tearDown() {
        // A test that never started the service leaves this null.
        if (service != null) {
            service.destroy();
        }
        // clients is static, so without this the listeners of one test would still get the events
        // of the next.
        ClientTracker.clients.clear();
    }

    /** Starts the service as the UI does, with a listener registered. */
    void start() {
        player = new ServiceController(app, listener);
        player.connect();
        deliver();
    }

    /** Hands the service intents the app sent to MediaPlaybackService, as the system would. */
    void deliver() {
        // Runs posted work first, so services started by that work are already queued.
        idle();
        Intent intent;
        // getNextStartedService removes each intent it returns, so the loop ends once every queued
        // start has been handled.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Intents for other services are kept, not run, so only the playback service is
            // created here.
            if (!MediaPlaybackService.class.getName().equals(intent.getComponent().getClassName())) {
                syncs.add(intent);
                continue;
            }
            // Later intents reuse the running instance, as onStartCommand would on a service that
            // is already up.
            if (service == null) {
                service = Robolectric.buildService(MediaPlaybackService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
        // Runs the work the service posted, so listener callbacks have happened before the caller
        // asserts.
        idle();
    }

    void restart() {
        // With service null, the next deliver() creates a new instance and runs its creation
        // again.
        service.destroy();
        service = null;
        start();
    }

    static void idle() {
        // Runs only tasks already due and does not advance the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void play(long ms) {
        // Advances the main looper clock by ms and runs what falls due, which moves
        // ShadowMediaPlayer's position and fires its completion.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    static PlaybackEngine engine() {
        return PlaybackEngine.getInstance();
    }

    void setPref(String key, Object value) {
        android.content.SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(app).edit();
        // Values that are not Boolean are cast to String.
        if (value instanceof Boolean) {
            e.putBoolean(key, (Boolean) value);
        } else {
            e.putString(key, (String) value);
        }
        // commit() writes at once, so the service reads the new value on the very next step.
        e.commit();
    }

    void send(Intent broadcast) {
        app.sendBroadcast(broadcast);
        // A receiver may answer the broadcast by starting the service, so deliver() passes those
        // intents on.
        deliver();
    }

    @Test
    public void playsQueueAndFollowsWithNextTrack() {
        start();
        assertEquals(1, connected);
        player.playList(app, ids, 0);
        idle();
        assertTrue(player.isPlaying());
        assertEquals("Title 0", player.getCurrentTrack().getTitle());
        assertTrue(events.containsAll(Arrays.asList(PlayStateEvent.META_CHANGED, PlayStateEvent.PLAYSTATE_CHANGED)));
        // ShadowMediaPlayer's position follows looper time exactly, so 2000 ms of play reads back
        // as 2000.
        play(2000);
        assertEquals(2000, player.getPosition());
        // 2000 + 3500 = 5500 ms passes the 5000 ms end of track 0, so about 500 ms of track 1 has
        // played, inside the < 1000 check.
        play(3500);
        assertEquals(ids[1], player.getCurrentTrackId());
        assertTrue(player.isPlaying());
        assertTrue(player.getPosition() < 1000);
    }

    @Test
    public void transportControlsAndRepeatModes() {
        start();
        player.playList(app, ids, 0);
        idle();
        player.doPauseResume();
        assertTrue(engine().getPlayState().isPaused());
        player.doPauseResume();
        assertTrue(player.isPlaying());
        player.doNext();
        assertEquals(ids[1], player.getCurrentTrackId());
        // Focus given up is asked for again by the next skip.
        Object focus = shadowOf(engine().getPlayStateController().audioManager).getLastAudioFocusRequest();
        engine().getPlayStateController().releaseAudioFocus();
        player.doPrev(true);
        assertEquals(ids[0], player.getCurrentTrackId());
        assertNotSame(focus, shadowOf(engine().getPlayStateController().audioManager).getLastAudioFocusRequest());
        // The seek takes effect through posted work, hence the idle before reading the position.
        player.seekTo(3000);
        idle();
        assertEquals(3000, player.getPosition());
        // Past 2 s, "previous" restarts the track.
        player.doPrev(false);
        assertEquals(ids[0], player.getCurrentTrackId());
        assertEquals(0, player.getPosition());
        player.stop();
        assertEquals(PlayState.Status.Stopped, engine().getPlayState().status);

        // The asserts below show the cycle: REPEAT_OFF, then REPEAT_ALL, then REPEAT_ONE, then
        // REPEAT_OFF again.
        player.cycleRepeatMode();
        assertEquals(PlayOrder.REPEAT_ALL, player.getRepeatMode());
        player.playQueuePosition(2);
        // Starting at the last queue position, 5500 ms passes its end, and repeat-all wraps to
        // ids[0].
        play(5500);
        assertEquals(ids[0], player.getCurrentTrackId());
        player.cycleRepeatMode();
        assertEquals(PlayOrder.REPEAT_ONE, player.getRepeatMode());
        // With repeat-one, the same track starts again after its 5000 ms.
        play(5500);
        assertEquals(ids[0], player.getCurrentTrackId());
        assertTrue(player.isPlaying());
        player.cycleRepeatMode();
        assertEquals(PlayOrder.REPEAT_OFF, player.getRepeatMode());
        player.playQueuePosition(2);
        // Cleared so that PLAYBACK_COMPLETE can only come from this last run with repeat off.
        events.clear();
        play(5500);
        assertFalse(player.isPlaying());
        assertTrue(events.contains(PlayStateEvent.PLAYBACK_COMPLETE));
    }

    @Test
    public void shuffleAndInfinitePlaylist() {
        start();
        player.toggleShuffleMode();
        assertEquals(PlayOrder.SHUFFLE_TRACKS, player.getShuffleMode());
        // A position of -1 with shuffle on lets the service pick the start; collecting three
        // distinct ids proves each track was visited.
        player.playList(app, ids, -1);
        idle();
        HashSet<Long> played = new HashSet<>();
        played.add(player.getCurrentTrackId());
        player.doNext();
        played.add(player.getCurrentTrackId());
        play(5500);
        played.add(player.getCurrentTrackId());
        assertEquals(3, played.size());
        // Every track played once and repeat is off: the end of the last one completes.
        play(5500);
        assertFalse(player.isPlaying());

        // Play with an empty queue starts the infinite playlist of all tracks; the infinite button
        // turns it off.
        player.clearQueue(true);
        assertEquals(0, player.getPlaylistSize());
        player.play();
        assertTrue(player.isPlaying());
        assertEquals(PlayOrder.SHUFFLE_INFINITE, player.getShuffleMode());
        // Three is every track in MediaStoreProvider.
        assertEquals(3, player.getPlaylistSize());
        player.toggleInfinitePlaylist();
        assertEquals(PlayOrder.SHUFFLE_OFF, player.getShuffleMode());
    }

    @Test
    public void shuffleTurnedOnAfterTwoTracksSchedulesOnlyTheThird() {
        start();
        player.playList(app, ids, 0);
        // After playList and one skip, ids[0] and ids[1] have played, so turning shuffle on leaves
        // only ids[2] to schedule.
        player.doNext();
        player.toggleShuffleMode();
        assertEquals(1, engine().getNowPlaying().getQueue().shuffleQueue.size());
    }

    @Test
    public void queueEditsAreSavedAndRestored() {
        start();
        player.playList(app, new long[] {ids[0], ids[1]}, 0);
        player.enqueue(app, new long[] {ids[2]});
        assertArrayEquals(ids, player.getQueueIds());
        player.playQueuePosition(2);
        assertEquals(ids[2], player.getCurrentTrackId());
        // Moving index 0 to 2 gives [ids[1], ids[2], ids[0]], and the current track ids[2] moves
        // with it to position 1.
        player.moveQueueItem(0, 2);
        assertArrayEquals(new long[] {ids[1], ids[2], ids[0]}, player.getQueueIds());
        assertEquals(1, player.getQueuePosition());
        // removeTrack returns how many queue entries it removed; the current track stays ids[2].
        assertEquals(1, player.removeTrack(ids[1]));
        assertArrayEquals(new long[] {ids[2], ids[0]}, player.getQueueIds());
        assertEquals(ids[2], player.getCurrentTrackId());
        // Shuffle mode and position are set before restart so that their restore is checked too.
        player.toggleShuffleMode();
        player.seekTo(1500);
        idle();

        restart();
        assertArrayEquals(new long[] {ids[2], ids[0]}, player.getQueueIds());
        assertEquals(ids[2], player.getCurrentTrackId());
        assertEquals(PlayOrder.SHUFFLE_TRACKS, player.getShuffleMode());
        assertEquals(1500, player.getPosition());
        // removeRange(1, 1) takes out the single entry at index 1 (ids[0]) and returns 1.
        assertEquals(1, player.removeRange(1, 1));
        player.clearQueue(true);
        assertEquals(0, player.getPlaylistSize());
        // An emptied queue must come back empty after a restart, not reloaded.
        restart();
        assertEquals(0, player.getPlaylistSize());
    }

    @Test
    public void customDecoderWritesDecodedAudioToTheAudioTrack() throws Exception {
        // With this preference the engine uses DecoderManagerCustom, which the assert below
        // checks.
        setPref("useCustomDecoder", true);
        MediaFormat format = MediaFormat.createAudioFormat("audio/raw", 8000, 1);
        // KEY_DURATION is in microseconds, so 1,000,000 is 1 s, matching pcm(1000).
        format.setLong(MediaFormat.KEY_DURATION, 1_000_000);
        for (File f : files) {
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(f.getAbsolutePath()), format, pcm(1000));
        }
        // The codec copies input to output unchanged, so the bytes written to AudioTrack equal the
        // bytes extracted.
        ShadowMediaCodec.addDecoder("audio/raw", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        AtomicInteger written = new AtomicInteger();
        // Adds up the bytes written to any AudioTrack across all three tracks.
        ShadowAudioTrack.addAudioDataListener((track, data, f) -> written.addAndGet(data.length));

        start();
        player.playList(app, ids, 0);
        assertTrue(engine().getDecoder() instanceof DecoderManagerCustom);
        // Each decoder thread reports the end of its track, which moves on to the next one.
        for (int i = 0; i < 500 && !events.contains(PlayStateEvent.PLAYBACK_COMPLETE); i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(ids[2], player.getCurrentTrackId());
        // 3 × 16000 = 48000 bytes: each track decoded once, whole, with nothing repeated.
        assertEquals(3 * pcm(1000).length, written.get());
    }

    static Intent mediaKey(int code) {
        return new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, code));
    }

    @Test
    public void mediaKeysSessionNoisyAndLegacyBroadcasts() throws Exception {
        start();
        player.playList(app, ids, 0);
        // From ids[0], two nexts reach ids[2], and previous early in that track goes back to
        // ids[1].
        send(mediaKey(KeyEvent.KEYCODE_MEDIA_NEXT));
        send(mediaKey(KeyEvent.KEYCODE_MEDIA_NEXT));
        send(mediaKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS));
        assertEquals(ids[1], player.getCurrentTrackId());
        // Play/pause toggles, so while playing it pauses.
        send(mediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        assertFalse(player.isPlaying());

        // Robolectric has no session service to route a MediaController to the session, so the
        // callback the session was given is called as that service would.
        Field field = MediaSessionController.class.getDeclaredField("callback");
        field.setAccessible(true);
        MediaSessionCompat.Callback session = (MediaSessionCompat.Callback) field.get(engine().getPlayState().getRemoteControl());
        session.onPlay();
        assertTrue(player.isPlaying());
        session.onSkipToPrevious();
        assertEquals(ids[0], player.getCurrentTrackId());
        session.onSeekTo(2500);
        idle();
        assertEquals(2500, player.getPosition());
        // Returning true means the session handled the key, which pauses playback.
        assertTrue(session.onMediaButtonEvent(mediaKey(KeyEvent.KEYCODE_MEDIA_PAUSE)));
        assertFalse(player.isPlaying());

        player.play();
        // The noisy broadcast, as when headphones are unplugged, pauses playback.
        send(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        assertFalse(player.isPlaying());
        // registerReceiver with a null receiver returns the last sticky broadcast for the filter,
        // here the service's legacy metachanged intent.
        Intent meta = app.registerReceiver(null, new IntentFilter("com.android.music.metachanged"), Context.RECEIVER_NOT_EXPORTED);
        assertEquals("Title 0", meta.getStringExtra("track"));
        Intent state = app.registerReceiver(null, new IntentFilter("com.android.music.playstatechanged"), Context.RECEIVER_NOT_EXPORTED);
        // The legacy intent carries "playing" as the string "false", not a boolean.
        assertEquals("false", state.getStringExtra("playing"));
        assertEquals(ids[0], state.getLongExtra("id", -1));
    }

    void a2dpConnects(String setting) {
        // Stored before the broadcast so the connection receiver reads the new setting.
        setPref("bluetoothAutostartSettings", setting);
        send(new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED).putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED));
    }

    @Test
    public void bluetoothAutostart() {
        start();
        player.playList(app, ids, 0);
        player.pause();
        // "off" neither resumes playback nor starts an activity.
        a2dpConnects("off");
        assertFalse(player.isPlaying());
        assertNull(shadowOf(app).getNextStartedActivity());
        a2dpConnects("play");
        assertTrue(player.isPlaying());
        player.pause();
        // "launch" starts MainActivity with the autoplay action instead of playing from the
        // service.
        a2dpConnects("launch");
        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals("cartunes.autoplay.action", launch.getAction());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        a2dpConnects("launch_play");
        assertEquals("cartunes.autoplay.action", shadowOf(app).getNextStartedActivity().getAction());
        // Without read permission, "play" does not play and falls back to launching the activity
        // with the autoplay action.
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        a2dpConnects("play");
        assertFalse(player.isPlaying());
        assertEquals("cartunes.autoplay.action", shadowOf(app).getNextStartedActivity().getAction());
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);

        // The launched activity plays.
        Robolectric.buildActivity(MainActivity.class, launch).setup();
        deliver();
        assertTrue(player.isPlaying());
    }

    @Test
    public void notificationShowsTrackAndItsButtonsCommandTheService() throws Exception {
        // Makes the service post the standard notification, whose title extra and actions are read
        // below.
        setPref("useCustomNotification", false);
        start();
        player.playList(app, ids, 0);
        idle();
        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Title 0", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // As the asserts show, actions[1] toggles pause, actions[2] skips to the next track and
        // actions[0] goes back.
        n.actions[1].actionIntent.send();
        deliver();
        assertFalse(player.isPlaying());
        n.actions[2].actionIntent.send();
        deliver();
        assertEquals(ids[1], player.getCurrentTrackId());
        assertTrue(player.isPlaying());
        n = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Title 1", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        n.actions[0].actionIntent.send();
        deliver();
        assertEquals(ids[0], player.getCurrentTrackId());
        // Swiping the notification away stops the service once it is paused.
        n.deleteIntent.send();
        idle();
        // Still playing here, so swiping does not stop the service.
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        // Pauses first; the second swipe then stops the service.
        n.actions[1].actionIntent.send();
        deliver();
        n.deleteIntent.send();
        idle();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void cardEjectClearsQueueAndMountReloadsIt() {
        start();
        player.playList(app, ids, 1);
        idle();
        Uri card = Uri.parse("file:///storage/sdcard1");
        // Ejecting the card empties the queue and stops playback.
        send(new Intent(Intent.ACTION_MEDIA_EJECT, card));
        assertEquals(0, player.getPlaylistSize());
        assertFalse(player.isPlaying());
        // Mounting it again brings back the full queue with ids[1] current.
        send(new Intent(Intent.ACTION_MEDIA_MOUNTED, card));
        assertArrayEquals(ids, player.getQueueIds());
        assertEquals(ids[1], player.getCurrentTrackId());
    }

    @Test
    public void databaseSyncFillsNormalizedNameIndex() throws Exception {
        start();
        // start() led to a DatabaseSyncService start, which deliver() set aside instead of
        // running.
        assertFalse(syncs.isEmpty());
        assertEquals(DatabaseSyncService.class.getName(), syncs.get(0).getComponent().getClassName());
        DatabaseSyncService sync = Robolectric.buildService(DatabaseSyncService.class, syncs.get(0)).create().startCommand(0, 1).get();
        // Waits up to 5 s for the sync to write lastDatabaseUpdateTime, which this test takes as
        // the sign that syncing has finished.
        for (int i = 0; i < 500 && !PreferenceManager.getDefaultSharedPreferences(app).contains("lastDatabaseUpdateTime"); i++) {
            Thread.sleep(10);
        }
        NormalizedNameDao dao = new NormalizedNameDao(sync);
        dao.open();
        // Lookups go by normalized name and media type; the last assert shows a title does not
        // match under ARTIST.
        assertEquals("Title 2", dao.findNormalized(StringUtils.normalizeTitle("Title 2"), MediaType.TITLE).getName());
        assertEquals("Artist", dao.findNormalized(StringUtils.normalizeTitle("Artist"), MediaType.ARTIST).getName());
        assertEquals("Album", dao.findNormalized(StringUtils.normalizeTitle("Album"), MediaType.ALBUM).getName());
        assertNull(dao.findNormalized(StringUtils.normalizeTitle("Title 2"), MediaType.ARTIST));
    }

    @Test
    public void aListenerLeavingDuringAnEventLetsTheNextOneHaveIt() {
        // Removes itself inside the callback; dispatch must still reach the listener added after
        // it.
        PlaybackListener leaving = new PlaybackListener() {
            @Override
            public void onPlayStateChanged(PlayStateEvent event) {
                ClientTracker.removeListener(this);
            }
        };
        ClientTracker.addListener(leaving);
        ClientTracker.addListener(listener);
        ClientTracker.dispatch(PlayStateEvent.META_CHANGED);
        assertTrue(events.contains(PlayStateEvent.META_CHANGED));
    }

    /** Waits up to 5 s for the decoder to stop or complete. */
    static void settle(MediaDecoder decoder) throws InterruptedException {
        // Polls up to 500 × 10 ms = 5 s; returns at once if the decoder is neither playing nor
        // paused.
        for (int i = 0; i < 500 && (decoder.isPlaying() || decoder.isPaused()); i++) {
            Thread.sleep(10);
        }
    }

    @Test
    public void decoderStopsOnAFailureResumesAfterPauseAndRestartsAfterStop() throws Exception {
        // No extractor track is registered for files[1] in this test, so decoding fails and the
        // decoder ends Stopped, not Completed.
        MediaDecoder unreadable = new MediaDecoder(files[1].getAbsolutePath());
        unreadable.play();
        settle(unreadable);
        assertEquals(PlayState.Status.Stopped, unreadable.state);

        // 10000 ms of samples is 160000 bytes, long enough to pause and stop mid-track.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(files[0].getAbsolutePath()), MediaFormat.createAudioFormat("audio/raw", 8000, 1), pcm(10000));
        ShadowMediaCodec.addDecoder("audio/raw", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        AtomicInteger written = new AtomicInteger();
        AtomicInteger waits = new AtomicInteger();
        MediaDecoder decoder = new MediaDecoder(files[0].getAbsolutePath()) {
            @Override
            public void awaitWork() {
                int call = waits.getAndIncrement();
                // The first time, play() comes between the decode loop's paused check and its wait.
                if (call == 0) {
                    play();
                }
                super.awaitWork();
                // The second time, the woken thread goes on only once a later play() sounds, or after 1 s.
                for (int i = 0; call == 1 && i < 100 && written.get() == 0; i++) {
                    java.util.concurrent.locks.LockSupport.parkNanos(10_000_000L);
                }
            }
        };
        decoder.setAudioSessionId(0);
        AtomicBoolean pauseOnSound = new AtomicBoolean();
        // Counts every byte written and, once armed through pauseOnSound, pauses the decoder on
        // the first sound and disarms.
        ShadowAudioTrack.addAudioDataListener((track, data, f) -> {
            written.addAndGet(data.length);
            if (pauseOnSound.getAndSet(false)) {
                decoder.pause();
            }
        });
        // Pausing right after play sends the loop into awaitWork, whose first call plays again;
        // completion shows that play() is not lost.
        decoder.play();
        decoder.pause();
        settle(decoder);
        assertEquals(PlayState.Status.Completed, decoder.state);

        // Paused once it sounds, then stopped and played at once: the track plays again whole, from its start.
        pauseOnSound.set(true);
        decoder.play();
        // The second awaitWork call is the wait caused by the pause on sound.
        for (int i = 0; i < 500 && waits.get() < 2; i++) {
            Thread.sleep(10);
        }
        // Reset so that only the replay after stop is counted.
        written.set(0);
        decoder.stop();
        decoder.play();
        settle(decoder);
        assertEquals(PlayState.Status.Completed, decoder.state);
        // Exactly 160000 bytes means the replay started from zero and wrote nothing twice.
        assertEquals(pcm(10000).length, written.get());
    }
}
