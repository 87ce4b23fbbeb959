// Stand-in for the Google Cast framework's CastButtonFactory: picking the menu item connects to the stand-in Cast device,
// or, while connected, stops casting, as the Cast dialog does.
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

public class CastButtonFactory {
    public static MenuItem setUpMediaRouteButton(final Context context, Menu menu, int menuResourceId) {
        MenuItem item = menu.findItem(menuResourceId);
        if (item != null) {
            item.setOnMenuItemClickListener(i -> {
                CastContext.getSharedInstance(context).getSessionManager().toggleSession();
                return true;
            });
        }
        return item;
    }
}
