/*
 * Bridges native work back to the web page and tracks runtime permission requests.
 * requestPermissions answers at once when every permission is already held; otherwise it queues
 * the callback and asks the system, and onRequestPermissionsResult, forwarded from the plugin,
 * later drains that queue. The send helpers wrap a status or data payload in a JSON callback
 * script and run it in the activity's web view on the UI thread, so the background executors of
 * the managers can call them directly.
 */
package app.localsettings;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import core.JsCallbackUtils;
import core.WebViewActivity;
import core.WebViewWrapper;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class CallbackHelper {

    /**
     * Callbacks waiting for a permission result. The list is static, so every caller and activity
     * shares one queue.
     */
    private static ArrayList<PendingPermissionRequest> pendingRequests = new ArrayList<>();

    public static void requestPermissions(Activity activity, String[] permissions, PermissionCallback callback) {
        // A single permission that is not granted is enough to ask for the whole array again,
        // including those already held.
        boolean needRequest = false;
        for (int i=0; i<permissions.length; i++) {
            if (ContextCompat.checkSelfPermission(activity, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                needRequest = true;
            }
        }

        if (needRequest) {
            if (callback != null) {
                // A null callback still shows the system prompt, but nothing is queued to hear the
                // result.
                pendingRequests.add(new PendingPermissionRequest(permissions, callback));
            }
            // Fixed request code; onRequestPermissionsResult ignores results that carry any other
            // code.
            ActivityCompat.requestPermissions(activity, permissions, 199);
        } else if (callback != null) {
            // All permissions are already held, so a synthetic result is reported synchronously:
            // for two permissions the callback gets {GRANTED, GRANTED}.
            int[] status = new int[permissions.length];
            for (int i=0; i< permissions.length; i++)
                status[i] = PackageManager.PERMISSION_GRANTED;
            callback.onRequestPermissionsResult(permissions, status);
        }
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != 199) {
            return;
        }
        // Every queued callback receives this same result whatever it asked for, and the queue
        // ends up empty.
        while (!pendingRequests.isEmpty()) {
            PendingPermissionRequest request = pendingRequests.remove(0);
            request.callback.onRequestPermissionsResult(permissions, grantResults);
        }
    }

    public static void loadUrlSafe(WebViewWrapper webview, String url) {
        if (url != null && webview != null) {
            webview.loadUrl(url);
        }
    }

    public static void evaluateJavascriptSafe(WebViewWrapper webview, String javascript) {
        if (javascript != null && webview != null) {
            webview.runJavascript(javascript);
        }
    }

    /**
     * WebView calls must run on the UI thread; if the activity is not a WebViewActivity the script
     * is dropped with no error.
     */
    public static void sendCallbackOnUiThread(Activity activity, String javascript) {
        activity.runOnUiThread(
                () -> {
                    if (activity instanceof WebViewActivity) {
                        WebViewWrapper webview = ((WebViewActivity) activity).getWebView();
                        evaluateJavascriptSafe(webview, javascript);
                    }
                }
        );
    }

    public static void sendSuccessCallback(Activity activity, String callbackId, String message) {
        // A null or empty callback id means the page asked for no reply, so nothing is built or
        // sent.
        if (!TextUtils.isEmpty(callbackId)) {
            try {
                String js = JsCallbackUtils.createJsForCallback(callbackId, new JSONObject().put("data", message).put("status", "success"));
                CallbackHelper.sendCallbackOnUiThread(activity, js);
            } catch (JSONException e) {
                Log.e("LocalSettings", "runStatusCallback: JSON error ", e);
            }
        }
    }

    public static void sendStatusCallback(Activity activity, String callbackId, String status) {
        // Same rule as sendSuccessCallback: no id, no reply. Callers rely on this to call it
        // unconditionally.
        if (!TextUtils.isEmpty(callbackId)) {
            try {
                String js = JsCallbackUtils.createJsForCallback(callbackId, new JSONObject().put("status", status));
                CallbackHelper.sendCallbackOnUiThread(activity, js);
            } catch (JSONException e) {
                Log.e("LocalSettings", "runStatusCallback: JSON error ", e);
            }
        }
    }
}
