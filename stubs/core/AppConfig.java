/*
 * Stand-in for the host app's configuration: one instance for the app, with the host's setting that
 * turns the native data store on. Whoever plays the host sets it.
 */
package core;

import android.content.Context;

public class AppConfig {
    private static AppConfig instance;

    public boolean nativeDataStoreEnabled;

    public static synchronized AppConfig getInstance(Context context) {
        if (instance == null) {
            instance = new AppConfig();
        }
        return instance;
    }
}
