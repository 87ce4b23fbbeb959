// Stand-in for the Google Cast framework's CastSession: a session on the stand-in Cast device.
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;

public class CastSession extends Session {
    final RemoteMediaClient client = new RemoteMediaClient();

    CastSession() {
    }

    public RemoteMediaClient getRemoteMediaClient() {
        return client;
    }
}
