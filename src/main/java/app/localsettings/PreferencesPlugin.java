/*
 * Intercepts web view URLs with either of two custom schemes and the host "localpreferences", and
 * routes them by path to the keychain, non-persistent, persistent or file-system manager.
 * onActivityCreate builds a fresh set of managers on every create, including after rotation,
 * replacing the static ones. Permission results from the activity are forwarded to CallbackHelper.
 * When the native data store setting is off, matching URLs are consumed with a log line and no
 * callback.
 */
package app.localsettings;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;

import core.AppConfig;
import core.BasePlugin;

import java.util.Objects;

import org.json.JSONObject;

/**
 *  Plugin that communicates with web and app for setting, storing and retrieving user preferences.
 *
 *  Non-persistent preferences are backed by SharedPreferences.
 *
 *  Persistent preferences are backed by SharedPreferences and announced to android key-value
 *  backups via BackupManager.
 */
public class PreferencesPlugin extends BasePlugin {
    private static final String logTag = "GoNativePreferences";
    /**
     * Static, so shared by all plugin instances; null until onActivityCreate runs.
     */
    private static NonPersistentPreferences nonPersistentManager;
    private static PersistentPreferences persistentManager;
    private static KeychainManager keychainManager;
    private static FileSystemManager fileSystemManager;

    @Override
    public void onActivityCreate(Activity activity, boolean isAfterRotation) {
        nonPersistentManager = new NonPersistentPreferences();
        persistentManager = new PersistentPreferences(activity);
        fileSystemManager = new FileSystemManager();
        keychainManager = new KeychainManager();
    }

    @Override
    public boolean shouldOverrideUrlLoading(Activity activity, Uri url, JSONObject data) {
        AppConfig globalSettings = AppConfig.getInstance(activity);
        // Returning false lets the web view handle every other URL normally.
        if (!("median".equals(url.getScheme()) || "gonative".equals(url.getScheme())) || !"localpreferences".equals(url.getHost())) {
            return false;
        }

        if (!globalSettings.nativeDataStoreEnabled) {
            Log.e(logTag, "shouldOverrideUrlLoading: Native data store plugin disabled");
            // Still returns true so the custom URL is never loaded, even though nothing is done.
            return true;
        }

        routeRequest(activity, url, data);
        return true;
    }

    @Override
    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        CallbackHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void routeRequest(Activity activity, Uri url, JSONObject data) {
        // Keychain is checked first; paths matching none of the four prefixes are dropped with no
        // reply, though shouldOverrideUrlLoading still returns true.
        if (Objects.requireNonNull(url.getPath()).contains("/keychain/")) {
            if (keychainManager == null) {
                // The page gets not-supported when the keychain manager has not been created.
                String callback = data.optString("statuscallback", data.optString("callback", ""));
                CallbackHelper.sendStatusCallback(activity, callback, "not-supported");
            } else {
                keychainManager.handleRequest(activity, url, data);
            }
        } else if (Objects.requireNonNull(url.getPath()).contains("/nonpersistent/")) {
            nonPersistentManager.handleRequest(activity, url, data);
        } else if (Objects.requireNonNull(url.getPath()).contains("/persistent/")) {
            persistentManager.handleRequest(activity, url, data);
        } else if (Objects.requireNonNull(url.getPath()).contains("/filesystem/")) {
            fileSystemManager.handleRequest(activity, url, data);
        }
    }
}
