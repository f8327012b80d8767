/*
 * Stores string values encrypted with an AES key held in the Android Keystore, and keeps the
 * ciphertext in a dedicated SharedPreferences pool. handleRequest dispatches set, get, delete and
 * deleteAll by path; each is queued on a single-thread executor, so they run in arrival order.
 * setValue encrypts with AES/CBC/PKCS7 and stores "<base64 ciphertext>.<base64 iv>", and getValue
 * splits that string, decodes both parts and decrypts. The key lives under the alias "secret_key"
 * and is created the first time getKey finds none.
 */
package app.localsettings;

import android.app.Activity;
import android.net.Uri;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.json.JSONObject;

public class KeychainManager {

    private static final String logTag = "co.median.android.plugins.localsettings.KeychainManager";
    private final Executor executor;
    /**
     * Stays null if loading fails. getKey's call then throws inside its try and returns null, so
     * set reports write-error and get reports read-error.
     */
    private KeyStore keyStore = null;

    public KeychainManager() {
        this.executor = Executors.newSingleThreadExecutor();
        try {
            this.keyStore = KeyStore.getInstance("AndroidKeyStore");
            this.keyStore.load(null);
        } catch (Exception exception) {
            Log.e(logTag, "CryptoManager: Error occurred while initializing KeyStore", exception);
        }
    }

    /**
     * Generates and stores a key under "secret_key" for both encryption and decryption, CBC with
     * PKCS7 padding and no user authentication. Requiring randomized encryption means the keystore
     * chooses each IV, so encryption must not supply one. Returns null on failure.
     */
    private SecretKey createKey() {
        Log.d(logTag, "createKey: Creating key");
        SecretKey secretKey = null;
        try {
            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
            keyGenerator.init(
                    new KeyGenParameterSpec.Builder("secret_key",
                            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                            .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                            .setUserAuthenticationRequired(false)
                            .setRandomizedEncryptionRequired(true).build());
            secretKey = keyGenerator.generateKey();
        } catch (Exception exception) {
            Log.e(logTag, "getKey: Error creating Secret key", exception);
        }
        return secretKey;
    }

    public void deleteValue(Activity activity, String key, final String callback) {
        executor.execute(
                () -> {
                    // Only the stored ciphertext is removed; the keystore key stays and is reused
                    // by later sets.
                    PreferencesStore.removeValue(activity, PreferencesStore.keychainPreferencesPoolName, key);
                    CallbackHelper.sendStatusCallback(activity, callback, "success");
                }
        );
    }

    private void decryptBytes(byte[] encryptedBytes, byte[] iv, final CryptoCallback callback) {
        try {
            Cipher decryptCipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            // CBC needs the same IV that encryption produced, which is why it is stored beside the
            // ciphertext.
            decryptCipher.init(Cipher.DECRYPT_MODE, getKey(), new IvParameterSpec(iv));
            byte[] decrypted = decryptCipher.doFinal(encryptedBytes);
            callback.onResult(true, decrypted, null, null);
        } catch (Exception exception) {
            callback.onResult(false, null, null, exception);
        }
    }

    public void deleteAllValues(Activity activity, String callback) {
        executor.execute(
                () -> {
                    // Clears every keychain entry but leaves the keystore key in place.
                    PreferencesStore.clearAll(activity, PreferencesStore.keychainPreferencesPoolName);
                    CallbackHelper.sendStatusCallback(activity, callback, "success");
                }
        );
    }

    private void encryptBytes(byte[] bytesToEncrypt, final CryptoCallback callback) {
        try {
            SecretKey key = getKey();
            if (key == null) {
                throw new Exception("Secret key is null");
            }

            Cipher encryptCipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            // No IV is given; with randomized encryption required, the cipher makes a fresh one,
            // read back with getIV() below.
            encryptCipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] encrypted = encryptCipher.doFinal(bytesToEncrypt);
            callback.onResult(true, encrypted, encryptCipher.getIV(), null);
        } catch (Exception exception) {
            callback.onResult(false, null, null, exception);
        }
    }

    public void getValue(Activity activity, String key, final String callback) {
        executor.execute(
                () -> {
                    String value = PreferencesStore.getValue(activity, PreferencesStore.keychainPreferencesPoolName, key, "");

                    // A missing key and an empty stored string both report preference-not-found.
                    if (TextUtils.isEmpty(value)) {
                        CallbackHelper.sendStatusCallback(activity, callback, "preference-not-found");
                    } else {
                        // Stored as "<base64 ciphertext>.<base64 iv>"
                        String[] parts = value.split("\\.");
                        if (parts.length < 1) {
                            CallbackHelper.sendStatusCallback(activity, callback, "read-error");
                        } else {
                            String encryptedValue = parts[0];
                            String iv = parts[1];
                            // DEFAULT decoding also accepts the NO_WRAP output written by
                            // setValue.
                            byte[] cipherValue = Base64.decode(encryptedValue, Base64.DEFAULT);
                            byte[] ivValue = Base64.decode(iv, Base64.DEFAULT);
                            decryptBytes(cipherValue, ivValue, (success, decrypted, unusedIv, exception) -> {
                                if (success) {
                                    CallbackHelper.sendSuccessCallback(activity, callback, new String(decrypted, StandardCharsets.UTF_8));
                                } else {
                                    Log.e(logTag, "get: ", exception);
                                    CallbackHelper.sendStatusCallback(activity, callback, "read-error");
                                }
                            });
                        }
                    }
                }
        );
    }

    /**
     * Returns the stored key, or creates one when the alias has no entry. If the lookup itself
     * throws, it returns null without creating anything.
     */
    private SecretKey getKey() {
        KeyStore.SecretKeyEntry key = null;
        try {
            key = (KeyStore.SecretKeyEntry) this.keyStore.getEntry("secret_key", null);
        } catch (Exception exception) {
            Log.e(logTag, "getKey: ", exception);
            return null;
        }

        if (key != null) {
            return key.getSecretKey();
        } else {
            return createKey();
        }
    }

    public void handleRequest(Activity activity, Uri uri, JSONObject parameters) {
        if (uri == null) {
            return;
        }

        if (!Objects.requireNonNull(uri.getPath()).contains("/keychain/")) {
            return;
        }

        // "statuscallback" takes precedence over "callback"; with neither, replies are skipped.
        String callback = parameters.optString("statuscallback", parameters.optString("callback", ""));

        if ("/keychain/set".equals(uri.getPath())) {
            setValue(activity, parameters.optString("key"), parameters.optString("value"), callback);
        } else if ("/keychain/get".equals(uri.getPath())) {
            getValue(activity, parameters.optString("key"), callback);
        } else if ("/keychain/delete".equals(uri.getPath())) {
            deleteValue(activity, parameters.optString("key"), callback);
        } else if ("/keychain/deleteAll".equals(uri.getPath())) {
            deleteAllValues(activity, callback);
        }
    }

    public void setValue(Activity activity, String key, final String value, final String callback) {
        executor.execute(
                () -> {
                    encryptBytes(value.getBytes(StandardCharsets.UTF_8), (success, encrypted, iv, exception) -> {
                        if (success) {
                            // Standard Base64 has no dot, so joining with "." lets getValue split
                            // the value back into exactly ciphertext and IV.
                            PreferencesStore.putValue(activity, PreferencesStore.keychainPreferencesPoolName, key, Base64.encodeToString(encrypted, Base64.NO_WRAP) + "." + Base64.encodeToString(iv, Base64.NO_WRAP));
                            // Success is sent only when an id exists; write-error is always
                            // attempted, and sendStatusCallback drops it when the id is empty.
                            if (!TextUtils.isEmpty(callback)) {
                                CallbackHelper.sendStatusCallback(activity, callback, "success");
                            }
                        } else {
                            Log.e(logTag, "KeychainManager.set: ", exception);
                            CallbackHelper.sendStatusCallback(activity, callback, "write-error");
                        }
                    });
                }
        );
    }

    /**
     * On success, bytes holds the output and iv is filled only by encryption; on failure, bytes
     * and iv are null and exception holds the cause.
     */
    public interface CryptoCallback {
        void onResult(boolean success, byte[] bytes, byte[] iv, Exception exception);
    }
}
