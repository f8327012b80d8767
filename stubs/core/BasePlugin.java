/*
 * Stand-in for the host app's plug-in base class: the host creates each plug-in, calls
 * onActivityCreate once its activity is made, offers it each URL that the page loads, and hands it
 * the answers to permission requests.
 */
package core;

import android.app.Activity;
import android.net.Uri;

import org.json.JSONObject;

public abstract class BasePlugin {

    public void onActivityCreate(Activity activity, boolean isAfterRotation) {
    }

    public boolean shouldOverrideUrlLoading(Activity activity, Uri url, JSONObject data) {
        return false;
    }

    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
    }
}
