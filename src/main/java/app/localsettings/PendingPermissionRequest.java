/*
 * Pairs a permission array with the callback waiting for its result; CallbackHelper queues these
 * until the result arrives.
 */
package app.localsettings;

class PendingPermissionRequest {
    String[] permissions;
    PermissionCallback callback;
    public PendingPermissionRequest(String[] permissions, PermissionCallback callback) {
        this.permissions = permissions;
        this.callback = callback;
    }
}
