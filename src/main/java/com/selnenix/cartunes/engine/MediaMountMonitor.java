/*
 * Follows external storage mount and eject broadcasts and holds the id of the mounted card, which
 * the playback engine saves with the queue and compares on reload. The constructor reads the card
 * id when storage permission is granted and registers the receiver. On eject, the engine's queue
 * is cleared. On mount, if nothing is playing, the card id is read again and the engine reloads
 * its saved state.
 */
package com.selnenix.cartunes.engine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.selnenix.cartunes.AlbumArtUrls;
import com.selnenix.cartunes.CarTunesApp;

public class MediaMountMonitor {
    public MediaMountMonitor(Context context) {
        this.context = context;
        if (CarTunesApp.checkStoragePermission(context)) {
            // Without storage permission, cardId stays 0 until a mount broadcast reads it again.
            this.cardId = AlbumArtUrls.getCardId(context);
        }
        registerReceiver();
    }

    /**
     * A second call does nothing, because the field is cleared after unregistering.
     */
    public void unregister() {
        if (this.receiver != null) {
            this.context.unregisterReceiver(this.receiver);
            this.receiver = null;
        }
    }

    Context context;
    BroadcastReceiver receiver = null;
    int cardId;

    public int getCardId() {
        return this.cardId;
    }


    private void registerReceiver() {
        if (this.receiver == null) {
            this.receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Broadcasts that arrive while no engine exists are ignored.
                    PlaybackEngine engine = PlaybackEngine.getInstance();
                    if (engine != null) {
                        String action = intent.getAction();
                        if (action.equals(Intent.ACTION_MEDIA_EJECT)) {
                            engine.getPlayStateController().clearQueue(false);
                        } else if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
                            // A mount during playback leaves the card id and the queue untouched,
                            // so the running track goes on.
                            if (!engine.getPlayState().isPlaying()) {
                                MediaMountMonitor.this.cardId = AlbumArtUrls.getCardId(MediaMountMonitor.this.context);
                                try {
                                    // A failed reload is logged instead of being thrown out of
                                    // onReceive.
                                    engine.reloadState();
                                } catch (Exception ex) {
                                    CarTunesApp.logWithThrowable(CarTunesApp.LogLevel.ERROR, "", ex);
                                }
                            }
                        }
                    }
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_MEDIA_EJECT);
            filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            // Media mount and eject intents carry a file URI as their data, and an IntentFilter
            // with no data scheme does not match intents that have data, so without this the
            // receiver would get neither action.
            filter.addDataScheme("file");
            // From Android 13, a receiver registered at runtime must say whether it is exported. A
            // non-exported one still receives these system broadcasts.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                this.context.registerReceiver(this.receiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                this.context.registerReceiver(this.receiver, filter);
            }
        }
    }
}
