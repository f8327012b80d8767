/*
 * Stand-in for the host app's web view.
 */
package core;

public interface WebViewWrapper {

    void loadUrl(String url);

    void runJavascript(String javascript);
}
