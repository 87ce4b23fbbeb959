/*
 * Builds and posts the ongoing playback notification for PlaybackEngine. Depending on the
 * "useCustomNotification" preference it uses either the custom RemoteViews layouts (small and
 * large NotificationLayout) or the platform media style. The constructor creates the layouts and
 * the builder once; updateNotification then refreshes the track text, progress, theme and artwork
 * from the engine's now-playing state and calls submit. submit either puts the engine in the
 * foreground or posts through NotificationManager, then pushes album art to the
 * MediaSessionController. Every post uses notification id 333, so each one replaces the previous
 * notification.
 */
package com.selnenix.cartunes.remotecontrol;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.colorfilter.IconTarget;
import com.selnenix.cartunes.colorfilter.ThemeColors;
import com.selnenix.cartunes.colorfilter.ThemeManager;
import com.selnenix.cartunes.engine.MediaKeyAction;
import com.selnenix.cartunes.engine.PlaybackEngine;
import com.selnenix.cartunes.free.R;
import com.selnenix.cartunes.adapters.TrackInfo;

public class PlaybackNotification {

    private CarTunesApp app;
    private NotificationCompat.Builder notificationBuilder;
    private android.support.v4.media.app.NotificationCompat.MediaStyle mediaStyle;
    private NotificationLayout largeLayout;
    private NotificationLayout smallLayout;
    private PlaybackEngine playbackController;
    private MediaSessionController session;
    /**
     * Starts false and is set only by applyTheme, so until the first updateNotification the
     * standard style is assumed, whatever the preference says.
     */
    private boolean useCustomLayout;
    /**
     * Cached by updateNotification; while it is null, updateProgress does nothing.
     */
    private TrackInfo track;
    /**
     * Last colors applied; null makes applyTheme treat its first call as a change.
     */
    private ThemeColors currentTheme;

    public PlaybackNotification(Context context, PlaybackEngine controller, MediaSessionController session)
    {
        this.app = CarTunesApp.getInstance(context);
        this.playbackController = controller;
        this.session = session;

        createLayouts();
        buildNotification();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The listener is kept in a field because SharedPreferences holds only a weak reference to
        // registered listeners.
        prefs.registerOnSharedPreferenceChangeListener(preferenceListener);
    }

    private void buildNotification()
    {
        CarTunesApp app = this.app;
        PendingIntent togglePausePendingIntent = WidgetRemoteViews.servicePendingIntent(app, MediaKeyAction.TOGGLE_PAUSE);
        PendingIntent previousPendingIntent = WidgetRemoteViews.servicePendingIntent(app, MediaKeyAction.PREVIOUS);
        PendingIntent nextPendingIntent = WidgetRemoteViews.servicePendingIntent(app, MediaKeyAction.NEXT);
        // Made once: a second one would cancel the first (FLAG_CANCEL_CURRENT).
        PendingIntent killPendingIntent = WidgetRemoteViews.killServicePendingIntent(app);

        // Channels exist only from Android O onward; the "playback" id given to the builder must
        // match the channel created here, and IMPORTANCE_LOW keeps the notification silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.createNotificationChannel(new NotificationChannel("playback", app.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        notificationBuilder = new NotificationCompat.Builder(app, "playback");
        // On O and later, the channel's importance rather than setPriority decides how the
        // notification is presented.
        notificationBuilder
                .setSmallIcon(R.drawable.notification_icon)
                .setPriority(Notification.PRIORITY_HIGH)
                .setShowWhen(false)
                .setDeleteIntent(killPendingIntent)
                .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
                .setContentIntent(WidgetRemoteViews.activityPendingIntent(app))
                .addAction(R.drawable.prev, "", previousPendingIntent)
                .addAction(R.drawable.play_pause, "", togglePausePendingIntent)
                .addAction(R.drawable.next, "", nextPendingIntent)
                .setVisibility(Notification.VISIBILITY_PUBLIC);

        // setShowActionsInCompactView(1, 2) indexes the actions in the order they were added
        // (prev=0, play/pause=1, next=2), so the collapsed view shows play/pause and next;
        // reordering the addAction calls changes which buttons appear. The session token is set
        // again on each updateNotification, which covers a session registered after this runs.
        mediaStyle = new android.support.v4.media.app.NotificationCompat.MediaStyle()
                .setCancelButtonIntent(killPendingIntent)
                .setShowCancelButton(true)
                .setShowActionsInCompactView(1, 2)
                .setMediaSession(session.getSessionToken());
    }

    private void createLayouts()
    {
        // Both layouts are created up front, even when the standard style is in use, because
        // applyTheme themes them both every time it applies a change.
        smallLayout = new NotificationLayout(app, IconTarget.Notify, R.layout.notification_layout);
        largeLayout = new NotificationLayout(app, IconTarget.Notify, R.layout.notification_layout_large);
    }

    private boolean isStandardLayout()
    {
        boolean standard = !useCustomLayout;
        return standard;
    }

    public void updateProgress()
    {
        if (track != null)
        {
            // The custom RemoteViews replace the builder's content, so the builder's progress bar
            // is only visible in the standard style; this path posts through notify directly.
            if (isStandardLayout())
            {
                //update position and duration
                int duration = (int) track.getDuration();
                // Duration and position are cast to int for setProgress; for example, a duration
                // of 245000 ms and a position of 61000 ms show a bar about a quarter full.
                int position = (int) playbackController.getNowPlaying().getPosition();
                notificationBuilder.setProgress(duration, position, false);
                Notification notification = notificationBuilder.build();
                NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
                nm.notify(333, notification);
            }
            // metachanged is sent in both layout modes, so legacy listeners get position updates
            // on each progress tick.
            session.sendMetaDataBroadcast("com.android.music.metachanged");
        }
    }

    public void updateNotification(boolean restart)
    {
        // getNowPlaying() must not be null here. A null current track takes the engine out of the
        // foreground, and stopForeground(true) also removes the notification.
        track = playbackController.getNowPlaying().getCurrentTrack();

        if (track == null)
        {
            playbackController.stopForeground(true);
        }
        else
        {
            int duration = (int) track.getDuration();
            int position = (int) playbackController.getNowPlaying().getPosition();
            // Runs before anything is built, so useCustomLayout reflects the preference for the
            // layout updates and for submit below; a theme or layout change also forces the
            // artwork to be applied again.
            boolean refreshArtwork = applyTheme();

            notificationBuilder
                    .setContentTitle(track.getTitle())
                    .setContentText(track.getDisplayTitle())
                    .setProgress(duration, position, false)
                    .setWhen(System.currentTimeMillis())
                    .setOngoing(playbackController.isForeground());

            mediaStyle.setMediaSession(session.getSessionToken());

            boolean isplaying = playbackController.getPlayState().isPlaying();
            smallLayout.updateTrack(track, isplaying);
            // bigContentView exists only from Jelly Bean onward, so the large layout is updated
            // only there, and only in custom mode.
            if (useCustomLayout && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            {
                largeLayout.updateTrack(track, isplaying);
            }

            // Passing restart as true reloads the artwork even when the theme and layout are
            // unchanged.
            if (refreshArtwork || restart)
            {
                updateArtwork();
            }

            submit();
        }
    }

    public void submit()
    {
        CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "PlaybackNotification.submitNotification(), foreground="+playbackController.isForeground());
        // The ongoing flag follows the foreground state: a foreground notification cannot be
        // swiped away, while in other states a swipe fires the delete intent built in
        // buildNotification.
        notificationBuilder.setOngoing(playbackController.isForeground());

        // custom layout for the collapsed view, else the media style
        notificationBuilder.setContent(useCustomLayout ? smallLayout.getViews() : null)
                .setStyle(useCustomLayout ? null : mediaStyle);

        Notification notification = notificationBuilder.build();

        // see if we should assign a custom 'large' view style
        if (useCustomLayout && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            // Assigned on the built Notification after build(), because the builder here sets no
            // custom big view of its own.
            notification.bigContentView = largeLayout.getViews();
        }

        // when not in the foreground, the notification is posted through the NotificationManager
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        if (playbackController.isForeground())
        {
            // startForeground uses the same id 333 as notify, so it takes over the notification
            // already shown instead of adding a second one.
            playbackController.startForeground(333, notification);
        }
        else
        {
            // stopForeground(false) leaves the current notification visible; notify then replaces
            // it with the new version.
            playbackController.stopForeground(false);
            nm.notify(333, notification);
        }

        WidgetManager remote = app.getWidgetManager();
        // Every submit also republishes the session metadata, along with a metachanged broadcast,
        // using the widget manager's album art.
        session.setMetaData(remote.getAlbumArt(true));
    }

    public void updateArtwork()
    {
        // The large layout gets the art only under the same condition that updates it in
        // updateNotification.
        Bitmap art = app.getWidgetManager().getAlbumArt(false);
        smallLayout.setAlbumArt(art);
        if (useCustomLayout && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            largeLayout.setAlbumArt(art);
        }

        // the standard layout shows the art as the large icon
        if (!useCustomLayout)
        {
            notificationBuilder.setLargeIcon(art);
        }
    }

    /**
     * Returns true when the preference has flipped or the theme colors differ (by equals) from the
     * last set applied; only then are both layouts re-themed and the accent color set. For
     * example, on the first call currentTheme is null, so it returns true and takes
     * useCustomLayout from the preference, which defaults to true.
     */
    private boolean applyTheme()
    {
        boolean changed = false;

        // copy the global theme colors to this layout
        ThemeManager theme = ThemeManager.getInstance();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        boolean newCustomLayout = prefs.getBoolean("useCustomNotification", true);

        // check to see if theme changed
        boolean newTheme = currentTheme == null || !currentTheme.equals(theme.getColors());

        // was layout mode changed?
        boolean layoutChanged = newCustomLayout != useCustomLayout;

        if (layoutChanged || newTheme)
        {
            useCustomLayout = newCustomLayout;
            currentTheme = theme.getColors();
            smallLayout.setTheme(currentTheme);
            largeLayout.setTheme(currentTheme);

            // set the accent color
            int accentColor = theme.resolveColor(R.attr.colorAccent, R.color.accent, true);
            notificationBuilder.setColor(accentColor);
            changed = true;
        }

        return changed;
    }

    /**
     * Only the custom-layout key triggers a rebuild; applyTheme, inside updateNotification, then
     * sees the change and the artwork is applied again.
     */
    SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener()
    {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
        {
            if ("useCustomNotification".equals(key))
            {
                updateNotification(false);
            }
        }
    };
}
