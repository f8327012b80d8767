/*
 * Stand-in for the host app's permission prompt: hands the request on to androidx; the answer comes
 * back to the activity's onRequestPermissionsResult.
 */
package permissions;

import android.app.Activity;

import androidx.core.app.ActivityCompat;

public class PermissionRequester {

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }
}
