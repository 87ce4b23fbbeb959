/*
 * Handles two kinds of playback broadcast: audio becoming noisy, such as when headphones are
 * unplugged, and hardware media buttons. Each is turned into a command name that is sent to
 * MediaPlaybackService through startService, and the service performs the change. For buttons,
 * only the press or release phase chosen by the "bluetoothButtonUp" preference is forwarded.
 * Recognized keys are consumed, so an ordered broadcast stops here.
 */
package com.selnenix.cartunes.remotecontrol;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.engine.MediaKeyAction;
import com.selnenix.cartunes.engine.MediaPlaybackService;
import com.selnenix.cartunes.engine.PlaybackEngine;

public class MediaButtonIntentReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String intentAction = intent.getAction();

        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intentAction))
        {
            CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "MediaButtonIntentReceiver: ACTION_AUDIO_BECOMING_NOISY");
            PlaybackEngine engine = PlaybackEngine.getInstance();
            // A pause is sent only when an engine instance exists or the service reports that it
            // is in use, so a noisy event with nothing loaded does not start the service.
            if (engine != null || MediaPlaybackService.isServiceInUse())
            {
                Intent serviceIntent = new Intent(context, MediaPlaybackService.class);
                serviceIntent.setAction("com.example.cartunes.musicservicecommand");
                serviceIntent.putExtra("com.example.cartunes.command", MediaKeyAction.PAUSE.name());
                context.startService(serviceIntent);
            }
            return;
        }

        if (Intent.ACTION_MEDIA_BUTTON.equals(intentAction))
        {
            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (event == null)
            {
                CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "MediaButtonIntentReceiver: ACTION_MEDIA_BUTTON=null");
                return;
            }

            MediaKeyAction action = MediaKeyAction.fromKeyEvent(event);
            // Keys that map to no MediaKeyAction are logged with an empty action name and are not
            // forwarded below.
            String actionName = (action == null) ? "" : action.name();
            // Stays null for any other KeyEvent action, and the log line then prints it as null.
            String eventName = null;
            if (event.getAction() == KeyEvent.ACTION_DOWN)
            {
                eventName = "ACTION_DOWN";
            }
            else if (event.getAction() == KeyEvent.ACTION_UP)
            {
                eventName = "ACTION_UP";
            }
            else if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
            {
                eventName = "ACTION_MULTIPLE";
            }

            CarTunesApp.logFormatted(CarTunesApp.LogLevel.VERBOSE, ">>>>>>>>>>>>> MediaButtonIntentReceiver: MEDIA_BUTTON=%s %s (raw=%d)", actionName, eventName, event.getKeyCode());
            if (null != action)
            {
                // event action should match user's preference, this is only used for Bluetooth
                if (event.getAction() == (actsOnKeyRelease(context) ? KeyEvent.ACTION_UP : KeyEvent.ACTION_DOWN))
                {
                    Intent serviceIntent = new Intent(context, MediaPlaybackService.class);
                    serviceIntent.setAction("com.example.cartunes.musicservicecommand");
                    serviceIntent.putExtra("com.example.cartunes.command", action.name());
                    context.startService(serviceIntent);
                }

                // Make sure no other app handles these events.
                if (isOrderedBroadcast())
                {
                    try
                    {
                        abortBroadcast();
                    }
                    catch (Exception e)
                    {
                    }
                }
                return;
            }
        }
    }

    /**
     * Reads the same "bluetoothButtonUp" key as MediaSessionController and returns false when the
     * key is unset.
     */
    private boolean actsOnKeyRelease(Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("bluetoothButtonUp", false);
    }
}
