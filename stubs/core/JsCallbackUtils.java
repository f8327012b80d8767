/*
 * Stand-in for the host app's JavaScript helper: builds the script that calls the page's function
 * named by the callback with the data.
 */
package core;

import org.json.JSONObject;

public class JsCallbackUtils {

    public static String createJsForCallback(String callback, JSONObject data) {
        return callback + "(" + data + ");";
    }
}
