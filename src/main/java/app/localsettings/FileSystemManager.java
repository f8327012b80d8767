/*
 * Reads, writes and deletes small UTF-8 text files named by the web page and reports each outcome
 * to a JavaScript callback. handleRequest matches the exact URL path to save, read or delete, and
 * each operation is queued on one single-thread executor, so file operations run one at a time in
 * arrival order. Each operation validates the raw file name, sanitizes it, then picks a directory:
 * on API 28 and below with external storage mounted, a Documents/<package> folder under the
 * external storage root, which needs write permission; otherwise the app's internal files
 * directory. Outcomes go back as status strings such as success, file-not-found, filename-error,
 * permission-denied, read-error, delete-error and save-error.
 */
package app.localsettings;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import androidx.core.content.ContextCompat;

import core.JsCallbackUtils;
import core.WebViewActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class FileSystemManager {

    private static final String logTag = "co.median.android.plugins.localsettings.FileSystemManager";
    /**
     * One worker thread shared by save, read and delete; a slow write delays every later request.
     */
    private final Executor executor;

    public FileSystemManager() {
        this.executor = Executors.newSingleThreadExecutor();
    }

    public static String getLogTag() {
        return logTag;
    }

    private void deleteFile(final Activity activity, final Uri uri, final JSONObject parameters) {
        executor.execute(
                () -> {
                    try {
                        String path;
                        String fileName = parameters.optString("filename");
                        // "statuscallback" takes precedence over "callback"; with neither, the id
                        // is empty.
                        String callback = parameters.optString("statuscallback", parameters.optString("callback", ""));

                        // Validate File name
                        if (!validateFileName(activity, fileName, callback)) {
                            return;
                        }

                        // The name was checked in raw form and is only now rewritten, e.g. "my
                        // notes.txt" passes validation and becomes "my_notes_txt".
                        fileName = sanitizeFileName(fileName);

                        // The shared Documents folder is used only on API 28 and below with
                        // mounted external storage; newer versions always use internal storage.
                        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                            // No callback is passed, so a denial sends nothing to the page; a
                            // grant reloads the request URL instead.
                            if (!ensureWritePermission(activity, uri.toString(), null)) {
                                return;
                            }

                            String appDataPath = activity.getExternalFilesDir(null).getAbsolutePath();
                            int index = appDataPath.indexOf("Android/data");
                            // The external files path is cut at "Android/data" to reach the
                            // storage root, e.g. "/storage/emulated/0/Android/data/pkg/files"
                            // gives "/storage/emulated/0/Documents/pkg".
                            path = appDataPath.substring(0, index) + "Documents" + File.separator + activity.getPackageName();
                        } else {
                            path = activity.getFilesDir().getAbsolutePath();
                        }

                        File dir = new File(path);
                        File file = new File(path, fileName);

                        JSONObject statusObj;

                        // A missing directory and a missing file both report file-not-found rather
                        // than throwing.
                        if (dir.exists() && file.exists()) {
                            boolean removed = file.delete();
                            if (removed) {
                                statusObj = new JSONObject().put("status", "success");
                            } else {
                                statusObj = new JSONObject().put("status", "delete-error");
                            }
                        } else {
                            statusObj = new JSONObject().put("status", "file-not-found");
                        }

                        String js = JsCallbackUtils.createJsForCallback(callback, statusObj);
                        CallbackHelper.sendCallbackOnUiThread(activity, js);
                    } catch (JSONException e) {
                        // Only JSON building errors land here, and the page then receives no
                        // callback at all.
                        Log.d(logTag, "GoNative Delete file error: Caused by :- " + e.getMessage());
                    }
                }
        );
    }

    /**
     * Returns true only when write permission is already held. Otherwise it asks through
     * CallbackHelper and returns false at once, because the answer arrives later through
     * onRequestPermissionsResult; the one-element array lets the anonymous callback set the flag,
     * but that write happens after this method has returned. On a grant the request URL is loaded
     * again on the UI thread; on a denial, permission-denied goes to the callback if one was
     * given.
     */
    private boolean ensureWritePermission(Activity activity, final String url, final String callback) {
        final boolean[] hasPermission = { false };

        int status = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (status != PackageManager.PERMISSION_GRANTED) {
            CallbackHelper.requestPermissions(
                    activity,
                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    new PermissionCallback() {
                        @Override
                        public void onRequestPermissionsResult(String[] permissions, int[] grantResults) {
                            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                                hasPermission[0] = true;
                                activity.runOnUiThread(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                CallbackHelper.loadUrlSafe(((WebViewActivity) activity).getWebView(), url);
                                            }
                                        }
                                );
                            } else {
                                hasPermission[0] = false;
                                if (callback != null) {
                                    try {
                                        String js = JsCallbackUtils.createJsForCallback(callback, new JSONObject().put("status", "permission-denied"));
                                        CallbackHelper.sendCallbackOnUiThread(activity, js);
                                    } catch (JSONException e) {
                                        Log.d(getLogTag(), "Error sending permission status to callback :- " + e.getMessage());
                                    }
                                }
                            }
                        }
                    }
            );
        } else {
            hasPermission[0] = true;
        }

        return hasPermission[0];
    }

    /**
     * Truncates to 255 characters first, then replaces every dot and space with an underscore, so
     * the length never grows: "a.b c" becomes "a_b_c". Because all dots go, any extension becomes
     * part of the name.
     */
    private String sanitizeFileName(String name) {
        if (name.length() > 255) {
            name = name.substring(0, 255);
        }

        if (name.contains(".")) {
            name = name.replaceAll("\\.", "_");
        }

        if (name.contains(" ")) {
            name = name.replaceAll(" ", "_");
        }

        return name;
    }

    private void readFile(final Activity activity, final Uri uri, final JSONObject parameters) {
        executor.execute(
                () -> {
                    String fileName;
                    // Read takes only the "callback" key; save and delete also accept
                    // "statuscallback".
                    String callback = parameters.optString("callback");

                    try {
                        fileName = parameters.optString("filename");

                        // Validate File name
                        if (!validateFileName(activity, fileName, callback)) {
                            return;
                        }

                        fileName = sanitizeFileName(fileName);
                        String path;
                        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                            // Same permission path as delete: with no callback, a denial is silent
                            // and a grant reloads the request URL.
                            if (!ensureWritePermission(activity, uri.toString(), null)) {
                                return;
                            }

                            String appDataPath = activity.getExternalFilesDir(null).getAbsolutePath();
                            int index = appDataPath.indexOf("Android/data");
                            path = appDataPath.substring(0, index) + "Documents" + File.separator + activity.getPackageName();
                        } else {
                            path = activity.getFilesDir().getAbsolutePath();
                        }

                        File dir = new File(path);
                        File file = new File(path, fileName);

                        JSONObject statusObj;

                        if (dir.exists() && file.exists()) {
                            // Decodes UTF-8 one character at a time into the builder, so the whole
                            // file is held in memory and returned as the data field.
                            InputStreamReader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8);
                            StringBuilder builder = new StringBuilder();
                            int ch;

                            while ((ch = in.read()) != -1) {
                                builder.append((char) ch);
                            }
                            in.close();

                            statusObj = new JSONObject().put("data", builder.toString()).put("status", "success");
                        } else {
                            statusObj = new JSONObject().put("status", "file-not-found");
                        }

                        String js = JsCallbackUtils.createJsForCallback(callback, statusObj);

                        CallbackHelper.sendCallbackOnUiThread(activity, js);
                    } catch (IOException e) {
                        try {
                            String js = JsCallbackUtils.createJsForCallback(callback, new JSONObject().put("status", "read-error"));
                            CallbackHelper.sendCallbackOnUiThread(activity, js);
                        } catch (JSONException jsonException) {
                            jsonException.printStackTrace();
                        }

                        Log.d(logTag, "GoNative read preferences error:- Caused by: " + e.getMessage());
                    } catch (JSONException e) {
                        Log.d(logTag, "GoNative read preferences error: JSON Exception - Caused by: " + e.getMessage());
                    }
                }
        );
    }

    private void saveFile(final Activity activity, final Uri uri, final JSONObject parameters) {
        executor.execute(
                () -> {
                    String callback = parameters.optString("statuscallback", parameters.optString("callback", ""));
                    try {
                        String fileName = parameters.optString("filename");

                        // From API 29 no permission is checked. On older versions the real
                        // callback is passed, so a denial reaches the page as permission-denied;
                        // while the request is still pending the save does nothing now.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P || ensureWritePermission(activity, uri.toString(), callback)) {

                            if (!validateFileName(activity, fileName, callback)) {
                                return;
                            }

                            fileName = sanitizeFileName(fileName);

                            String data = parameters.optString("data");
                            String path;

                            // The external-storage condition applies here too: API 28 or below
                            // without mounted storage falls back to internal storage.
                            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                                String appDataPath = activity.getExternalFilesDir(null).getAbsolutePath();
                                int index = appDataPath.indexOf("Android/data");
                                path = appDataPath.substring(0, index) + "Documents" + File.separator + activity.getPackageName();
                            } else {
                                path = activity.getFilesDir().getAbsolutePath();
                            }

                            File dir = new File(path);
                            // mkdir creates only the last directory level; the internal files
                            // directory is not created here.
                            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P && !dir.exists()) {
                                dir.mkdir();
                            }
                            File file = new File(path, fileName);
                            if (!file.exists()) {
                                file.createNewFile();
                            }

                            // FileOutputStream truncates, so an existing file is overwritten
                            // rather than appended to.
                            FileOutputStream os = new FileOutputStream(file);
                            os.write(data.getBytes(StandardCharsets.UTF_8));
                            os.close();

                            // Success is reported only when a callback id exists.
                            if (!callback.isEmpty()) {
                                String js = JsCallbackUtils.createJsForCallback(callback, new JSONObject().put("status", "success"));
                                CallbackHelper.sendCallbackOnUiThread(activity, js);
                            }
                        }
                    } catch (Exception e) {
                        CallbackHelper.sendStatusCallback(activity, callback, "save-error");
                        Log.d(logTag, "GoNative Preferences error :- " + e.getMessage());
                    }
                }
        );
    }

    private boolean validateFileName(Activity activity, String fileName, String callback) {
        // Allows letters, digits, hyphen, underscore, dot and space, at least one character, so an
        // empty or missing name fails.
        boolean valid = fileName.matches("[-_. A-Za-z0-9]+");
        if (!valid) {
            try {
                String js = JsCallbackUtils.createJsForCallback(callback, new JSONObject().put("status", "filename-error"));
                CallbackHelper.sendCallbackOnUiThread(activity, js);
                return false;
            } catch (JSONException e) {
                Log.d(logTag, "GoNative Callback Error :- " + e.getMessage());
            }
        }
        return true;
    }

    /**
     * Ignores null URLs, paths outside /filesystem/, unknown actions and null data, with no reply.
     * Matching is exact, so "/filesystem/save/" does nothing. A URL with no path makes
     * requireNonNull throw NullPointerException.
     */
    public void handleRequest(Activity activity, Uri url, JSONObject data) {
        if (url == null) {
            return;
        }

        if (!Objects.requireNonNull(url.getPath()).contains("/filesystem/")) {
            return;
        }

        if ("/filesystem/save".equals(url.getPath())) {
            if (data == null) {
                return;
            }

            this.saveFile(activity, url, data);
        } else if ("/filesystem/read".equals(url.getPath())) {
            if (data == null) {
                return;
            }

            this.readFile(activity, url, data);
        } else if ("/filesystem/delete".equals(url.getPath())) {
            if (data == null) {
                return;
            }

            this.deleteFile(activity, url, data);
        }
    }
}
