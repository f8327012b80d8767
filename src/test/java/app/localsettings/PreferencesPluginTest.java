/*
 * Tests the local-preferences plug-in through the example host activity: each test sends request
 * URLs with JSON bodies and compares the scripts the web view was handed. The tests cover which
 * schemes and host the plug-in claims, the session, backed-up and keychain key-value stores, the
 * file store and its file-name rules, and permission answers routed through CallbackHelper.
 * HostActivity.request waits on each store's background executor and then idles the main looper,
 * so every list it returns is complete before the comparison. A fresh activity is built before
 * each test, and its onCreate turns the native data store back on.
 */
package app.localsettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.backup.BackupManager;
import android.content.Intent;
import android.content.pm.PackageManager;

import core.AppConfig;

import host.ExampleHost.HostActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreferencesPluginTest {
    /**
     * The page's function name comes from the request's callback or statuscallback field, here
     * "done" for set, delete and save answers.
     */
    private static final String SUCCESS = "done({\"status\":\"success\"});";
    /**
     * A get for a missing key still answers through the callback, with this status and no data
     * field.
     */
    private static final String NOT_FOUND = "got({\"status\":\"preference-not-found\"});";

    private HostActivity activity;

    @Before
    public void startHost() {
        activity = Robolectric.buildActivity(HostActivity.class).setup().get();
    }

    /**
     * The returned list holds the scripts and loads handed to the web view, plus "not handled"
     * when the plug-in declined the URL.
     */
    private List<String> request(String url, String json) throws Exception {
        return activity.request(url, new JSONObject(json));
    }

    @Test
    public void claimsOnlyItsSchemesAndHostAndAnswersNothingWhenDisabled() throws Exception {
        assertEquals(List.of(SUCCESS), request("median://localpreferences/nonpersistent/set", "{\"key\":\"a\",\"value\":\"1\",\"statuscallback\":\"done\"}"));
        assertEquals(List.of("got({\"data\":\"1\",\"status\":\"success\"});"), request("gonative://localpreferences/nonpersistent/get", "{\"key\":\"a\",\"callback\":\"got\"}"));
        // Both the median and gonative schemes are claimed, but a matching host under another
        // scheme is left to the web view.
        assertEquals(List.of("not handled"), request("https://localpreferences/nonpersistent/get", "{\"key\":\"a\",\"callback\":\"got\"}"));
        assertEquals(List.of("not handled"), request("median://elsewhere/nonpersistent/get", "{\"key\":\"a\",\"callback\":\"got\"}"));

        // AppConfig keeps one instance for the app, so this stays off for the rest of this test;
        // the next test's onCreate sets it back to true.
        AppConfig.getInstance(activity).nativeDataStoreEnabled = false;
        // When disabled, the URL is still claimed, because no "not handled" appears, but nothing
        // is handed to the page.
        assertEquals(List.of(), request("median://localpreferences/nonpersistent/get", "{\"key\":\"a\",\"callback\":\"got\"}"));
    }

    /** set (with and without a callback), get, delete, get, deleteAll, get in the store at base */
    private void assertSetGetDeleteAndClear(String base) throws Exception {
        assertEquals(List.of(SUCCESS), request(base + "set", "{\"key\":\"color\",\"value\":\"red\",\"statuscallback\":\"done\"}"));
        // A set without statuscallback is carried out silently; the later get of "size" at the end
        // proves it was stored.
        assertEquals(List.of(), request(base + "set", "{\"key\":\"size\",\"value\":\"large\"}"));
        assertEquals(List.of("got({\"data\":\"red\",\"status\":\"success\"});"), request(base + "get", "{\"key\":\"color\",\"callback\":\"got\"}"));
        // Unlike set, which names its callback statuscallback, delete and deleteAll use the
        // callback field.
        assertEquals(List.of(SUCCESS), request(base + "delete", "{\"key\":\"color\",\"callback\":\"done\"}"));
        assertEquals(List.of(NOT_FOUND), request(base + "get", "{\"key\":\"color\",\"callback\":\"got\"}"));
        assertEquals(List.of(SUCCESS), request(base + "deleteAll", "{\"callback\":\"done\"}"));
        assertEquals(List.of(NOT_FOUND), request(base + "get", "{\"key\":\"size\",\"callback\":\"got\"}"));
    }

    @Test
    public void sessionPreferencesSetGetDeleteAndClear() throws Exception {
        assertSetGetDeleteAndClear("median://localpreferences/nonpersistent/");
    }

    @Test
    public void backedUpPreferencesKeepTheirOwnStoreAndAnnounceEachChange() throws Exception {
        // The count is read first because other work may already have announced changes; only the
        // difference is checked.
        int announced = shadowOf(new BackupManager(activity)).getDataChangedCount();
        assertSetGetDeleteAndClear("gonative://localpreferences/persistent/");
        request("gonative://localpreferences/persistent/set", "{\"key\":\"size\",\"value\":\"large\"}");
        // A key set in the persistent store is not visible through the nonpersistent one.
        assertEquals(List.of(NOT_FOUND), request("gonative://localpreferences/nonpersistent/get", "{\"key\":\"size\",\"callback\":\"got\"}"));
        // Five announcements: the two sets, the delete and the deleteAll inside the shared
        // sequence, plus the set above; the gets add none.
        assertEquals(announced + 5, shadowOf(new BackupManager(activity)).getDataChangedCount());
    }

    @Test
    public void keychainKeepsValuesEncrypted() throws Exception {
        request("median://localpreferences/keychain/set", "{\"key\":\"token\",\"value\":\"s3cret\"}");
        // The raw pool value is read directly, with "" as the default, so an empty result would
        // mean nothing was stored under that key.
        String stored = PreferencesStore.getValue(activity, PreferencesStore.keychainPreferencesPoolName, "token", "");
        assertFalse(stored.isEmpty());
        assertFalse(stored.contains("s3cret"));
        assertSetGetDeleteAndClear("median://localpreferences/keychain/");
    }

    @Test
    public void filesSaveReadAndDelete() throws Exception {
        String base = "median://localpreferences/filesystem/";
        assertEquals(List.of(SUCCESS), request(base + "save", "{\"filename\":\"my notes.txt\",\"data\":\"hello\",\"statuscallback\":\"done\"}"));
        // The stored file name replaces the space and the dot with underscores, so "my notes.txt"
        // becomes "my_notes_txt" in the files directory.
        assertTrue(new File(activity.getFilesDir(), "my_notes_txt").exists());
        assertEquals(List.of("got({\"data\":\"hello\",\"status\":\"success\"});"), request(base + "read", "{\"filename\":\"my notes.txt\",\"callback\":\"got\"}"));
        assertEquals(List.of(SUCCESS), request(base + "delete", "{\"filename\":\"my notes.txt\",\"callback\":\"done\"}"));
        assertEquals(List.of("got({\"status\":\"file-not-found\"});"), request(base + "read", "{\"filename\":\"my notes.txt\",\"callback\":\"got\"}"));
        // Deleting a file that is no longer there answers file-not-found rather than success.
        assertEquals(List.of("done({\"status\":\"file-not-found\"});"), request(base + "delete", "{\"filename\":\"my notes.txt\",\"callback\":\"done\"}"));
        // Non-ASCII text must round-trip unchanged through save and read.
        request(base + "save", "{\"filename\":\"cafe\",\"data\":\"café €\"}");
        assertEquals(List.of("got({\"data\":\"café €\",\"status\":\"success\"});"), request(base + "read", "{\"filename\":\"cafe\",\"callback\":\"got\"}"));
    }

    @Test
    public void fileNamesOutsideTheAllowedCharactersAreRefused() throws Exception {
        String base = "median://localpreferences/filesystem/";
        String refused = "done({\"status\":\"filename-error\"});";
        // A name with path separators or dots leading upward is refused with filename-error before
        // anything is written.
        assertEquals(List.of(refused), request(base + "save", "{\"filename\":\"../escape\",\"data\":\"x\",\"statuscallback\":\"done\"}"));
        assertEquals(List.of(refused), request(base + "delete", "{\"filename\":\"\",\"callback\":\"done\"}"));
        // Confirms the refused save created nothing beside the files directory.
        assertFalse(new File(activity.getFilesDir().getParentFile(), "escape").exists());
    }

    /**
     * Builds the answer the system's permission screen would give and delivers it as the result of
     * the activity the request started, which reaches the activity with the original request code.
     */
    private void hostAnswers(String[] permissions, int result) {
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{ result });
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, answer);
    }

    @Test
    public void permissionAnswersReachTheirCallbackOnce() {
        String[] storage = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
        List<Integer> first = new ArrayList<>();
        List<Integer> second = new ArrayList<>();

        CallbackHelper.requestPermissions(activity, storage, (permissions, grantResults) -> first.add(grantResults[0]));
        // CallbackHelper asks with request code 199, the code its answer must carry to reach the
        // stored callback.
        assertEquals(199, shadowOf(activity).getLastRequestedPermission().requestCode);
        // An answer under another request code is ignored and must not reach the callback.
        activity.onRequestPermissionsResult(1, storage, new int[]{ PackageManager.PERMISSION_GRANTED });
        assertEquals(List.of(), first);
        hostAnswers(storage, PackageManager.PERMISSION_DENIED);
        assertEquals(List.of(PackageManager.PERMISSION_DENIED), first);

        CallbackHelper.requestPermissions(activity, storage, (permissions, grantResults) -> second.add(grantResults[0]));
        hostAnswers(storage, PackageManager.PERMISSION_GRANTED);
        // The first callback is not called again, so each callback is dropped once it has been
        // answered.
        assertEquals(List.of(PackageManager.PERMISSION_DENIED), first);
        assertEquals(List.of(PackageManager.PERMISSION_GRANTED), second);

        // With the permission already granted, the callback runs at once with GRANTED and no
        // answer from the host is needed.
        shadowOf(activity.getApplication()).grantPermissions(storage);
        List<Integer> granted = new ArrayList<>();
        CallbackHelper.requestPermissions(activity, storage, (permissions, grantResults) -> granted.add(grantResults[0]));
        assertEquals(List.of(PackageManager.PERMISSION_GRANTED), granted);
    }
}
