// Stand-in for Firebase's FirebaseApp: the default app that FirebaseInitProvider creates at app start.
package com.google.firebase;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class FirebaseApp {
    private static final List<FirebaseApp> apps = new ArrayList<FirebaseApp>();

    public static synchronized List<FirebaseApp> getApps(Context context) {
        if (apps.isEmpty()) {
            // A host that creates the manifest's providers lazily creates the init provider here.
            context.getContentResolver().getType(
                    Uri.parse("content://" + context.getPackageName() + ".firebaseinitprovider"));
        }
        return new ArrayList<FirebaseApp>(apps);
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (apps.isEmpty()) {
            apps.add(new FirebaseApp());
        }
        return apps.get(0);
    }
}
