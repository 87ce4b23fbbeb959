/*
 * Reacts to Bluetooth A2DP connection-state broadcasts by reading the user's autostart preference
 * and then either starting playback through MediaPlaybackService or opening MainActivity with an
 * autoplay action. Only a change to the connected state does any work; a disconnect is only
 * logged, and other actions or states are ignored.
 */
package com.selnenix.cartunes.remotecontrol;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.activities.MainActivity;
import com.selnenix.cartunes.engine.MediaKeyAction;
import com.selnenix.cartunes.engine.MediaPlaybackService;

public class BluetoothConnectionReceiver extends BroadcastReceiver
{
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        // The action is compared by calling equals on it, so the intent must carry an action; any
        // broadcast other than the A2DP connection change passes through with no effect.
        if (action.equals(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED))
        {
            // A missing state extra yields -1, which matches neither the connected nor the
            // disconnected constant, so such a broadcast does nothing.
            int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
            if (BluetoothProfile.STATE_CONNECTED == state)
            {
                CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "BluetoothConnectionReceiver=CONNECTED");

                // the user's bluetooth autostart setting: "off", "play", "launch" or "launch_play"
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                String bluetoothAutostartSettings = prefs.getString("bluetoothAutostartSettings", "off");
                boolean permission = CarTunesApp.hasStoragePermission(context);
                // True only for the "play" setting without storage permission; in that case the
                // direct service start below is skipped and the activity route is taken instead.
                boolean isMissingPermission = "play".equals(bluetoothAutostartSettings) && !CarTunesApp.hasStoragePermission(context);

                // with storage permission the service can start playback directly
                if ("play".equals(bluetoothAutostartSettings) && permission)
                {
                    Intent serviceIntent = new Intent(context, MediaPlaybackService.class);
                    serviceIntent.setAction("com.example.cartunes.musicservicecommand");
                    serviceIntent.putExtra("com.example.cartunes.command", MediaKeyAction.PLAY.name());
                    context.startService(serviceIntent);
                }
                // otherwise launch MainActivity with the autoplay action
                else if (isMissingPermission ||
                        "launch".equals(bluetoothAutostartSettings) ||
                        "launch_play".equals(bluetoothAutostartSettings))
                {
                    Intent mainActivityIntent = new Intent(context, MainActivity.class);
                    // A receiver's context is not an activity, so starting an activity from it
                    // requires FLAG_ACTIVITY_NEW_TASK.
                    mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mainActivityIntent.setAction("cartunes.autoplay.action");
                    context.startActivity(mainActivityIntent);
                }
            }
            else if (BluetoothProfile.STATE_DISCONNECTED == state)
            {
                CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "BluetoothConnectionReceiver=DISCONNECTED");
            }
        }
    }
}
