/*
 * Example host: plays the part of the app that loads the plug-in, under Robolectric. Its activity
 * holds the web view, installs the key store stand-in (the device's part), turns the native data
 * store on and starts the plug-in. It reads a requests file, one request a line: a URL, a space and
 * the request's JSON object; it hands each to the plug-in and prints what the web view was handed.
 *
 *   mvn -q test -Dtest=ExampleHost -Drequests=example/requests.txt
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import app.localsettings.PreferencesPlugin;

import core.AppConfig;
import core.WebViewActivity;
import core.WebViewWrapper;

import keystore.AndroidKeyStoreProvider;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    @Test
    public void run() throws Exception {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("requests")))) {
            if (line.isBlank()) {
                continue;
            }
            int space = line.indexOf(' ');
            System.out.println("> " + line);
            for (String handed : activity.request(line.substring(0, space), new JSONObject(line.substring(space + 1)))) {
                System.out.println("  " + handed);
            }
        }
    }

    public static class HostActivity extends Activity implements WebViewActivity, WebViewWrapper {
        public final PreferencesPlugin plugin = new PreferencesPlugin();
        public final List<String> handed = new ArrayList<>();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Security.addProvider(new AndroidKeyStoreProvider());
            AppConfig.getInstance(this).nativeDataStoreEnabled = true;
            plugin.onActivityCreate(this, false);
        }

        @Override
        public WebViewWrapper getWebView() {
            return this;
        }

        @Override
        public void loadUrl(String url) {
            handed.add("load " + url);
        }

        @Override
        public void runJavascript(String javascript) {
            handed.add(javascript);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            plugin.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
        }

        /** Hands one request to the plug-in, waits for its work, and returns what the web view was handed. */
        public List<String> request(String url, JSONObject data) throws Exception {
            handed.clear();
            if (!plugin.shouldOverrideUrlLoading(this, Uri.parse(url), data)) {
                handed.add("not handled");
            }
            // each store works on its own background thread and answers through the main looper
            for (String name : new String[]{"nonPersistentManager", "persistentManager", "keychainManager", "fileSystemManager"}) {
                Object manager = field(PreferencesPlugin.class, name).get(null);
                CountDownLatch done = new CountDownLatch(1);
                ((Executor) field(manager.getClass(), "executor").get(manager)).execute(done::countDown);
                done.await();
            }
            shadowOf(Looper.getMainLooper()).idle();
            return new ArrayList<>(handed);
        }

        private static Field field(Class<?> type, String name) throws NoSuchFieldException {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        }
    }
}
