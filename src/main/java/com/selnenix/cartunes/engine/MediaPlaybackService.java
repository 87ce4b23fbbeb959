/*
 * Background service that owns the PlaybackEngine for its lifetime, turns start intents into
 * engine actions and stops itself when idle. onCreate builds the engine, registers the command
 * receiver and a content observer that restarts the database sync, and arms the idle timer;
 * onDestroy releases and unregisters them. In scheduleDelayedStop and delayedStopHandler, the
 * service calls stopSelf one minute after the timer is armed, if nothing is playing and no
 * listener is registered. onListenersUpdated cancels the timer while any listener exists.
 * Otherwise, unless something is playing or transiently paused, it rearms the timer, or stops at
 * once when the queue is empty.
 */
package com.selnenix.cartunes.engine;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.DatabaseSyncService;

public class MediaPlaybackService extends Service {

    private PlaybackEngine controller;
    private ServiceBroadcastReceiver commandReceiver;
    SyncObserver syncObserver;
    private IBinder binder = new Binder();
    /**
     * Stays -1 until the first onStartCommand. stopSelf with a start id stops only if that id is
     * the most recent, so a newer start keeps the service alive.
     */
    private int lastStartId = -1;

    @Override
    public void onCreate() {
        super.onCreate();

        CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "MediaPlaybackService.onCreate()");

        controller = PlaybackEngine.create((CarTunesApp)getApplicationContext(), this);
        // Listeners registered before the engine existed learn here that it is up.
        ClientTracker.notifyUpdated();

        commandReceiver = new ServiceBroadcastReceiver();
        IntentFilter commandFilter = new IntentFilter();
        commandFilter.addAction("com.diabolicalsoftware.cartunes.WidgetUpdateCommand");
        commandFilter.addAction("com.diabolicalsoftware.cartunes.killmusicservice");
        // On API 33 and later the receiver is registered as not exported, so only this app's own
        // broadcasts reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(commandReceiver, commandFilter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(commandReceiver, commandFilter);
        }

        DatabaseSyncService.startSync(this);
        registerSyncObserver();
        // Arms the idle stop in case the service is only started and never bound or played.
        scheduleDelayedStop();

        CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "Finished MediaPlaybackService.onCreate()");
    }

    @Override
    public void onDestroy() {
        CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "MediaPlaybackService.onDestroy()");

        // This is only logged; the engine is released either way.
        if (controller.getPlayState().isPlaying()) {
            Log.e("CarTunes", "MediaPlaybackService: Service being destroyed while still playing.");
        }
        controller.release();

        // Cancels a pending idle stop so it cannot fire after destruction.
        delayedStopHandler.removeCallbacksAndMessages(null);
        unregisterReceiver(commandReceiver);
        unregisterSyncObserver();

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        // A new start cancels the idle timer. It is rearmed at the end, after the command has been
        // handled and the play state has changed.
        delayedStopHandler.removeCallbacksAndMessages(null);

        DatabaseSyncService.startSync(this);

        if (intent != null) {
            String commandExtra = intent.getStringExtra("com.example.cartunes.command");
            MediaKeyAction action;
            // There are two intent forms. This action carries the command as an enum name in an
            // extra, while any other action string is itself looked up as an action.
            if ("com.example.cartunes.musicservicecommand".equals(intent.getAction())) {
                action = MediaKeyAction.fromEnumName(commandExtra);
            }
            else {
                action = MediaKeyAction.fromActionName(intent.getAction());
            }

            if (MediaKeyAction.QUEUE_POSITION == action) {
                // Defaults to -1 when the extra is missing, and playQueuePosition receives it
                // unchanged.
                int queuePosition = intent.getIntExtra("com.diabolicalsoftware.cartunes.QUEUE_POSITION_DATA", -1);
                controller.getPlayStateController().playQueuePosition(queuePosition);
            }
            else {
                controller.getPlayStateController().handleEvent(action);
            }
        }

        scheduleDelayedStop();

        // Make sure the service will shut down on its own if it was
        // just started but not bound to and nothing is playing
        return START_STICKY;
    }

    public static boolean isServiceInUse() {
        return ClientTracker.countListeners() > 0;
    }

    void onListenersUpdated() {
        if (isServiceInUse()) {
            CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "MediaPlaybackService.onListenersUpdated(): isServiceInUse=true");
            delayedStopHandler.removeCallbacksAndMessages(null);
        }
        else {
            CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "MediaPlaybackService.onListenersUpdated(): isServiceInUse=false");
            // A transient pause counts as busy, so the service is kept while playback may resume.
            if (!controller.getPlayState().isPlaying() && !controller.getPlayState().isTransientlyPaused()) {
                if (!controller.getNowPlaying().getQueue().isEmpty()) {
                    scheduleDelayedStop();
                }
                else {
                    CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "MediaPlaybackService.onListenersUpdated(): stopSelf");
                    // An empty queue leaves nothing to resume, so the service stops without
                    // waiting the minute.
                    stopSelf(lastStartId);
                }
            }
        }
    }

    @SuppressLint("HandlerLeak")
    private Handler delayedStopHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Check again to make sure nothing is playing right now
            if (!controller.getPlayState().isPlaying() && !isServiceInUse()) {
                CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "MediaPlaybackService.mDelayedStopHandler: stopSelf");
                stopSelf(lastStartId);
            }
        }
    };

    void scheduleDelayedStop() {
        // Any earlier timer is dropped first, so at most one stop message is pending.
        delayedStopHandler.removeCallbacksAndMessages(null);

        // The null check lets the call go ahead on the listener test alone when no engine exists
        // yet.
        if ((controller != null && controller.getPlayState().isPlaying()) || isServiceInUse()) {
            CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "MediaPlaybackService.scheduleDelayedStopHandler(): Skipped");
            return;
        }

        CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "MediaPlaybackService.scheduleDelayedStopHandler(): Scheduled");

        Message msg = delayedStopHandler.obtainMessage();
        // 1000 * 60 ms is one minute.
        delayedStopHandler.sendMessageDelayed(msg, 1000 * 60);
    }

    private void registerSyncObserver() {
        if (syncObserver == null) {
            // The Handler is bound to the thread that calls this, which is the main thread when
            // called from onCreate, so onChange runs there.
            syncObserver = new SyncObserver(new Handler());
            Uri uri = PlaybackEngine.mediaUri;
            getContentResolver().registerContentObserver(uri, false, syncObserver);
        }
    }

    private void unregisterSyncObserver() {
        if (syncObserver != null) {
            getContentResolver().unregisterContentObserver(syncObserver);
            syncObserver = null;
        }
    }

    /**
     * Starts a database sync whenever the observed content changes.
     */
    class SyncObserver extends ContentObserver {
        public SyncObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            // Forwards to the two-argument form, so both platform entry points start the sync.
            onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "DatabaseSyncService.ContentObserver(): onChange");

            DatabaseSyncService.startSync(MediaPlaybackService.this);
        }
    }

}
