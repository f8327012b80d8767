/*
 * Receives a permission result, either synchronously or after the system prompt.
 */
package app.localsettings;

public interface PermissionCallback {
    void onRequestPermissionsResult(String[] permissions, int[] grantResults);
}
