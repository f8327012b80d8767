/*
 * Stand-in for the host app's activity that holds the web view.
 */
package core;

public interface WebViewActivity {

    WebViewWrapper getWebView();
}
