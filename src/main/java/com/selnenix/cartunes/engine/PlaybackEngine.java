/*
 * Builds and links the play state, its controller, the now-playing queue, the play order, the
 * decoder, the mount monitor and the notification, and gives the rest of the engine access to
 * them. create makes the instance and publishes it as a weak static reference before setup runs;
 * release tears it down and clears that reference. It picks and swaps the decoder from the cast
 * plugin and the preferences. It saves the queue, position and play order in the Music
 * preferences, tied to the mounted card's id. After each playback change it refreshes widgets, the
 * Last.fm now-playing entry, the ad counter and a once-a-second notification progress task.
 */
package com.selnenix.cartunes.engine;

import android.app.Notification;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.ads.InterstitialAdManager;
import com.selnenix.cartunes.catalog.BillingManager;
import com.selnenix.cartunes.catalog.ThemeCatalog;
import com.selnenix.cartunes.plugins.CastServerPlugin;
import com.selnenix.cartunes.plugins.CrossfadePlugin;
import com.selnenix.cartunes.plugins.LastFmUtils;
import com.selnenix.cartunes.remotecontrol.PlaybackNotification;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class PlaybackEngine {
    /**
     * Shared by all instances. setup assigns it again to the same external-storage audio URI.
     */
    public static Uri mediaUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

    int sessionId;
    CarTunesApp app;
    MediaPlaybackService service;

    PlayState playState;
    PlayStateController playStateController;
    DecoderManager decoder;
    NowPlaying nowPlaying;
    PlayOrder playOrder;
    MediaMountMonitor mediaMountMonitor;
    PlaybackNotification playbackNotification;

    /**
     * A single thread runs the notification progress refresh. refreshTask is kept non-null while a
     * refresh is scheduled, so notifyPlaybackChanged does not start a second one.
     */
    private ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    private ScheduledFuture refreshTask;
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            PlaybackEngine.this.playbackNotification.updateProgress();
        }
    };

    PlaybackEngine(CarTunesApp app, MediaPlaybackService service) {
        this.app = app;
        this.service = service;
    }

    /**
     * The order matters: playOrder wraps the queue that NowPlaying creates, and the mount monitor
     * must exist before reloadState compares the saved card id with its own. A failed reload is
     * logged, so the engine still registers with the plugin manager.
     */
    private void setup() {
        mediaUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

        initDecoder();

        playState = new PlayState(app, this);
        nowPlaying = new NowPlaying(app, this);
        playStateController = new PlayStateController(app, this, playState, nowPlaying);
        playOrder = new PlayOrder(app, nowPlaying.getQueue());


        mediaMountMonitor = new MediaMountMonitor(app);
        playbackNotification = new PlaybackNotification(app, this, playState.getRemoteControl());

        try {
            this.reloadState();
        } catch (Exception ex) {
            CarTunesApp.logWithThrowable(CarTunesApp.LogLevel.ERROR, "", ex);
        }

        app.getPluginManager().registerEngine(this);
    }

    /**
     * Picks the cast decoder while the cast server runs. Otherwise it picks the custom decoder
     * when the useCustomDecoder preference is set and the API level is at least Jelly Bean, and
     * the native decoder in every other case. The decoder is replaced only when its exact class
     * differs, and playback is stopped before the old one is released. Returns true only when a
     * new decoder was made.
     */
    boolean initDecoder() {
        Class<? extends DecoderManager> newDecoder;
        CastServerPlugin castPlugin = (CastServerPlugin) app.getPluginManager().getPlugin(ThemeCatalog.PluginItem.Cast);
        if ((castPlugin != null) && (castPlugin.isServerRunning())) {
            newDecoder = DecoderManagerCast.class;
        } else {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.app);
            if (preferences.getBoolean("useCustomDecoder", false)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    newDecoder = DecoderManagerCustom.class;
                } else {
                    newDecoder = DecoderManagerNative.class;
                }
            } else {
                newDecoder = DecoderManagerNative.class;
            }
        }

        boolean decoderUpdated = false;
        if (!hasDecoderOfType(newDecoder)) {
            if (this.decoder != null) {
                CarTunesApp.logFormatted(CarTunesApp.LogLevel.DEBUG, "MediaPlaybackEngine.initDecoder(oldDecoder=%s, newDecoder=%s)", this.decoder.getClass().getSimpleName(), newDecoder.getSimpleName());
                if (this.playStateController != null) {
                    this.playStateController.stop();
                }
                this.decoder.release();
                this.decoder = null;
            } else {
                CarTunesApp.logFormatted(CarTunesApp.LogLevel.DEBUG, "MediaPlaybackEngine.initDecoder(oldDecoder=null, newDecoder=%s)", newDecoder.getSimpleName());
            }

            if (newDecoder.equals(DecoderManagerCast.class)) {
                this.decoder = new DecoderManagerCast(this.app, this);
            } else if (newDecoder.equals(DecoderManagerCustom.class)) {
                this.decoder = new DecoderManagerCustom(this.app, this);
            } else {
                this.decoder = new DecoderManagerNative(this.app, this);
            }
            // The old session id goes to the new decoder so the audio session survives a swap. On
            // the first call it is 0, so the native decoder keeps its player's own id and reports
            // it back.
            this.sessionId = this.decoder.initAudioSessionId(this.sessionId);
            decoderUpdated = true;
        } else {
            CarTunesApp.logFormatted(CarTunesApp.LogLevel.DEBUG, "MediaPlaybackEngine.initDecoder(Keeping %s)", this.decoder.getClass().getSimpleName());
        }

        return decoderUpdated;
    }

    private <T extends DecoderManager> boolean hasDecoderOfType(Class<T> type) {
        // An exact class comparison, so a subclass of the requested type is not a match.
        return (this.decoder != null) && (this.decoder.getClass().equals(type));
    }

    /**
     * The weak reference is published before setup, so code reached during setup already finds
     * this engine through getInstance.
     */
    static PlaybackEngine create(CarTunesApp app, MediaPlaybackService service) {
        PlaybackEngine instance = new PlaybackEngine(app, service);
        sInstance = new WeakReference<PlaybackEngine>(instance);

        instance.setup();
        return instance;
    }


    /**
     * Weak, so getInstance returns null after release clears it or once nothing else holds the
     * engine strongly.
     */
    static WeakReference<PlaybackEngine> sInstance;

    public static PlaybackEngine getInstance() {
        return sInstance != null ? sInstance.get() : null;
    }


    public PlayState getPlayState() {
        return this.playState;
    }

    public PlayStateController getPlayStateController() {
        return this.playStateController;
    }

    public NowPlaying getNowPlaying() {
        return this.nowPlaying;
    }

    public PlayOrder getPlayOrder() {
        return this.playOrder;
    }

    DecoderManager getDecoder() {
        return this.decoder;
    }

    /**
     * The decoder itself is the crossfade listener, so the listener changes whenever initDecoder
     * swaps the decoder.
     */
    public CrossfadePlugin.CrossfadeListener getCrossfadeListener() {
        return this.decoder;
    }

    public int getSessionId() {
        return this.sessionId;
    }

    public boolean isForeground() {
        return this.playState.isPlaying() || this.playState.isTransientlyPaused();
    }

    boolean isRunning() {
        return this.service != null;
    }

    /**
     * Swaps in the decoder the settings now call for, reopening the current item at the saved
     * position and playing on if it was playing.
     */
    void reloadDecoder(boolean wasPlaying) {
        // Does nothing when the decoder class stayed the same or the queue has no current item,
        // shown by a negative position.
        if (initDecoder() && this.nowPlaying.getQueue().getPosition() >= 0) {
            PlaybackTransaction tx = new PlaybackTransaction(this);
            tx.setQueuePosition(this.nowPlaying.getQueue().getPosition());
            tx.setSeekPosition(getSavedSeekPosition());
            if (wasPlaying) {
                tx.setState(PlayState.Status.Playing);
            }
            tx.commit();
        }
    }

    public boolean isPlaybackActive() {
        return (this.playState.isPlaying()) || (this.playState.isResumable()) || (MediaPlaybackService.isServiceInUse());
    }

    public void startForeground(int notificationId, Notification notification) {
        if (this.service != null) {
            this.service.startForeground(notificationId, notification);
        }
    }

    void stopService() {
        if (this.service != null) {
            this.service.stopSelf();
        }
    }

    public void stopForeground(boolean removeNotification) {
        if (this.service != null) {
            this.service.onListenersUpdated();
            this.service.stopForeground(removeNotification);
        }
    }

    public PlaybackNotification getPlaybackNotification() {
        return this.playbackNotification;
    }

    void refreshNotification() {
        this.playbackNotification.updateNotification(false);
        if (this.service != null) {
            this.service.scheduleDelayedStop();
        }
    }


    void release() {
        // State is saved before the decoder is released, while the play position is still readable.
        saveState();
        this.mediaMountMonitor.unregister();
        this.nowPlaying.reset();
        this.playStateController.onPlaybackChanged();
        this.app.getPluginManager().unregisterEngine();

        this.decoder.release();
        this.playState.release();
        this.scheduler.shutdownNow();

        // After this, getInstance returns null, so ClientTracker and the mount receiver no longer
        // reach this engine.
        sInstance.clear();
        sInstance = null;
    }

    void saveState() {
        // Nothing is saved while a single URI plays or the card is ejected (manual skip). The seek
        // position is written only while the decoder reports a source open.
        if (!this.playOrder.isManualSkip()) {
            NowPlayingList queue = this.nowPlaying.getQueue();
            CarTunesApp.logFormatted(CarTunesApp.LogLevel.DEBUG, "MediaPlaybackEngine.saveState(queuePosition=%d, seekPos=%d, historyPos=%d)", queue.getPosition(), this.decoder.isInitialized() ? this.decoder.getPosition() : -1, queue.getHistoryPosition());

            // Mode 0 is a private file. queuePos and seekPos written here are read back by
            // reloadState and getSavedSeekPosition.
            SharedPreferences.Editor ed = this.app.getSharedPreferences("Music", 0).edit();
            ed.putInt("queuePos", this.nowPlaying.getQueue().getPosition());
            if (this.decoder.isInitialized()) {
                ed.putInt("seekPos", this.decoder.getPosition());
            }
            this.playOrder.saveState(ed);
            ed.apply();
        }
    }

    /**
     * full writes both queue and history, metadataOnly alone writes only the history, and with
     * both false only the card id is updated. A null builder is passed for each part that is not
     * wanted.
     */
    void saveQueue(boolean full, boolean metadataOnly) {
        if (!this.playOrder.isManualSkip()) {
            NowPlayingList queue = this.nowPlaying.getQueue();
            SharedPreferences.Editor ed = this.app.getSharedPreferences("Music", 0).edit();
            StringBuilder q = full ? new StringBuilder() : null;
            StringBuilder h = metadataOnly || full ? new StringBuilder() : null;
            queue.writeState(q, h);
            if (q != null) {
                ed.putString("queue", q.toString());
            }
            if (h != null) {
                ed.putString("history", h.toString());
            }
            // The card id is stored next to the queue, so reloadState can discard a queue saved
            // while another card was mounted.
            ed.putInt("cardid", this.mediaMountMonitor.getCardId());
            ed.apply();
        }
    }

    void reloadState() {
        reloadState(false);
    }

    void reloadState(boolean autoPlay) {
        NowPlayingList queue = this.nowPlaying.getQueue();
        // The queue is cleared first, so any rejected state leaves it empty.
        queue.clear();
        SharedPreferences shared = this.app.getSharedPreferences("Music", 0);

        int cardId = this.mediaMountMonitor.getCardId();
        // With no saved card id, the current one is used and the check below passes. The ~cardId
        // default is never taken, because the key is known to be present. Example: a saved 7 with
        // 9 mounted rejects the saved queue.
        if (shared.contains("cardid")) {
            cardId = shared.getInt("cardid", ~cardId);
        }
        CarTunesApp.log(CarTunesApp.LogLevel.DEBUG, "MediaPlaybackEngine.reloadState(), cardId=" + cardId);
        if (cardId == this.mediaMountMonitor.getCardId()) {
            PlaybackTransaction transaction = new PlaybackTransaction(this);
            transaction.markSuppressUpdates();
            transaction.markSkipServiceUpdate();
            queue.readState(shared.getString("queue", ""), shared.getString("history", ""));

            this.playOrder.loadState(shared);

            int pos = shared.getInt("queuePos", 0);
            // Example: with 20 items, positions 0 to 19 are restored, and a saved 20 clears the
            // queue.
            if ((pos >= 0) && (pos < queue.size())) {
                transaction.setQueuePosition(pos);
                if (autoPlay) {
                    transaction.setState(PlayState.Status.Playing);
                }
                // The seek position falls back to 0 when none was saved.
                transaction.setSeekPosition(shared.getInt("seekPos", 0));
                transaction.commit();
            } else {
                CarTunesApp.log(CarTunesApp.LogLevel.WARN, "MediaPlaybackEngine.reloadState(): invalid pos=" + pos + " for list size=" + queue.size());
                queue.clear();
            }
        } else {
            CarTunesApp.log(CarTunesApp.LogLevel.WARN, "MediaPlaybackEngine.reloadState(): invalid cardId=" + cardId + " expected=" + this.mediaMountMonitor.getCardId());
        }
    }

    int getSavedSeekPosition() {
        SharedPreferences shared = this.app.getSharedPreferences("Music", 0);
        return shared.getInt("seekPos", 0);
    }

    /**
     * Refreshes the app services after a play-state or track change, and runs the notification
     * progress refresh once a second while playing.
     */
    void notifyPlaybackChanged() {
        refreshServices();
        if (this.playState.isPlaying() && this.refreshTask == null) {
            // The first refresh runs after 1 s and then every second, until refreshServices
            // cancels it when playback stops.
            this.refreshTask = this.scheduler.scheduleAtFixedRate(this.refreshRunnable, 1, 1, TimeUnit.SECONDS);
        }
    }

    void refreshServices() {
        // Cancels with interruption allowed and forgets the task, so the next
        // notifyPlaybackChanged while playing starts a new one.
        if ((!this.playState.isPlaying()) && (this.refreshTask != null) && (!this.refreshTask.isCancelled())) {
            this.refreshTask.cancel(true);
            this.refreshTask = null;
        }
        LastFmUtils.updateNowPlaying(this.app, this.nowPlaying.getCurrentTrack());

        // With no current track, the foreground notification is removed.
        if (this.nowPlaying.getCurrentTrack() == null) {
            stopForeground(true);
        }

        this.app.getWidgetManager().refresh();

        this.app.getPlayerEngine();
        // The ad play counter goes up only without the ad removal entitlement.
        if (!BillingManager.checkEntitlement(this.app, ThemeCatalog.PluginItem.Ad_Removal)) {
            InterstitialAdManager.updatePlayCount(this.app);
        }
    }
}
