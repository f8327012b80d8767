/*
 * Serves get, set, delete and deleteAll for plain string preferences in the "user_preferences"
 * pool and replies to the page through CallbackHelper. handleRequest picks the action by exact URL
 * path and queues it on one single-thread executor, so a set followed by a get runs in that order.
 * Unlike PersistentPreferences, no backup is announced after a change.
 */
package app.localsettings;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class NonPersistentPreferences {

    private final Executor executor;

    public NonPersistentPreferences() {
        executor = Executors.newSingleThreadExecutor();
    }

    private void getPreference(Activity activity, String key, String callbackId) {
        executor.execute(() -> {
            // An empty stored string cannot be told apart from a missing key: both report
            // preference-not-found.
            String value = PreferencesStore.getValue(activity, PreferencesStore.userPreferencesPoolName, key, "");

            if (TextUtils.isEmpty(value)) {
                CallbackHelper.sendStatusCallback(activity, callbackId, "preference-not-found");
            } else {
                CallbackHelper.sendSuccessCallback(activity, callbackId, value);
            }
        });
    }

    private void setPreference(Activity activity, String key, String value, String statusCallbackId) {
        executor.execute(() -> {
            // apply() updates the in-memory copy at once, so a later get on this executor sees the
            // new value even before the disk write ends.
            PreferencesStore.putValue(activity, PreferencesStore.userPreferencesPoolName, key, value);
            // Set replies only with an id; delete and deleteAll always call sendStatusCallback,
            // which skips empty ids itself.
            if (!TextUtils.isEmpty(statusCallbackId)) {
                CallbackHelper.sendStatusCallback(activity, statusCallbackId, "success");
            }
        });
    }

    public void deletePreference(Activity activity, String key, String callbackId) {
        executor.execute(() -> {
            PreferencesStore.removeValue(activity, PreferencesStore.userPreferencesPoolName, key);
            CallbackHelper.sendStatusCallback(activity, callbackId, "success");
        });
    }

    public void deleteAllPreferences(Activity activity, String callbackId) {
        executor.execute(() -> {
            PreferencesStore.clearAll(activity, PreferencesStore.userPreferencesPoolName);
            CallbackHelper.sendStatusCallback(activity, callbackId, "success");
        });
    }

    public void handleRequest(Activity activity, Uri uri, JSONObject parameters) {
        if (uri == null) {
            return;
        }

        // Handle non-persistent user preferences
        if (!Objects.requireNonNull(uri.getPath()).contains("/nonpersistent/")) {
            return;
        }

        // "statuscallback" takes precedence over "callback"; with neither, the id is empty and no
        // reply is sent.
        String callbackId = parameters.optString("statuscallback", parameters.optString("callback", ""));

        // Path matching is exact; any other path under /nonpersistent/ is ignored with no reply.
        if ("/nonpersistent/set".equals(uri.getPath())) {
            setPreference(activity, parameters.optString("key"), parameters.optString("value"), callbackId);
        } else if ("/nonpersistent/get".equals(uri.getPath())) {
            getPreference(activity, parameters.optString("key"), callbackId);
        } else if ("/nonpersistent/delete".equals(uri.getPath())) {
            deletePreference(activity, parameters.optString("key"), callbackId);
        } else if ("/nonpersistent/deleteAll".equals(uri.getPath())) {
            deleteAllPreferences(activity, callbackId);
        }
    }
}
