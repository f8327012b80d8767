/*
 * Same get, set, delete and deleteAll handling as the non-persistent store, but on the
 * "user_preferences_backup" pool, and each change is followed by BackupManager.dataChanged() so
 * the system schedules a key-value backup. Reads never signal a change. All work runs on one
 * single-thread executor, so a change and its backup signal stay in order with other requests.
 */
package app.localsettings;

import android.app.Activity;
import android.app.backup.BackupManager;
import android.net.Uri;
import android.text.TextUtils;

import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class PersistentPreferences {
    /**
     * Built from the activity given at construction and used only to signal changes.
     */
    private final BackupManager backupManager;
    private final Executor executor;

    public PersistentPreferences(Activity activity) {
        this.backupManager = new BackupManager(activity);
        this.executor = Executors.newSingleThreadExecutor();
    }

    private void getPreference(Activity activity, String key, String callbackId) {
        executor.execute(() -> {
            String value = PreferencesStore.getValue(activity, PreferencesStore.backupPreferencesPoolName, key, "");

            // An empty stored string and a missing key both report preference-not-found.
            if (TextUtils.isEmpty(value)) {
                CallbackHelper.sendStatusCallback(activity, callbackId, "preference-not-found");
            } else {
                CallbackHelper.sendSuccessCallback(activity, callbackId, value);
            }
        });
    }

    private void setPreference(Activity activity, String key, String value, String statusCallbackId) {
        executor.execute(() -> {
            PreferencesStore.putValue(activity, PreferencesStore.backupPreferencesPoolName, key, value);
            // dataChanged only asks the system to schedule a backup pass later; it does not wait
            // for one.
            backupManager.dataChanged();
            if (!TextUtils.isEmpty(statusCallbackId)) {
                CallbackHelper.sendStatusCallback(activity, statusCallbackId, "success");
            }
        });
    }

    public void deletePreference(Activity activity, String key, String callbackId) {
        executor.execute(() -> {
            PreferencesStore.removeValue(activity, PreferencesStore.backupPreferencesPoolName, key);
            // Here the reply goes out before the backup signal, whereas set signals first; both
            // happen in the same task.
            CallbackHelper.sendStatusCallback(activity, callbackId, "success");
            backupManager.dataChanged();
        });
    }

    public void deleteAllPreferences(Activity activity, String callbackId) {
        executor.execute(() -> {
            PreferencesStore.clearAll(activity, PreferencesStore.backupPreferencesPoolName);
            CallbackHelper.sendStatusCallback(activity, callbackId, "success");
            backupManager.dataChanged();
        });
    }

    public void handleRequest(Activity activity, Uri uri, JSONObject parameters) {
        if (uri == null) {
            return;
        }

        if (!Objects.requireNonNull(uri.getPath()).contains("/persistent/")) {
            return;
        }

        // "statuscallback" takes precedence over "callback"; with neither, no reply is sent.
        String callbackId = parameters.optString("statuscallback", parameters.optString("callback", ""));

        // Path matching is exact; unknown paths under /persistent/ are ignored with no reply.
        if ("/persistent/set".equals(uri.getPath())) {
            setPreference(activity, parameters.optString("key"), parameters.optString("value"), callbackId);
        } else if ("/persistent/get".equals(uri.getPath())) {
            getPreference(activity, parameters.optString("key"), callbackId);
        } else if ("/persistent/delete".equals(uri.getPath())) {
            deletePreference(activity, parameters.optString("key"), callbackId);
        } else if ("/persistent/deleteAll".equals(uri.getPath())) {
            deleteAllPreferences(activity, callbackId);
        }
    }
}
