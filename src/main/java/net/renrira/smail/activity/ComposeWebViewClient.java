/*
 * Returning true from shouldOverrideUrlLoading for every URL stops the compose WebView from
 * following any link itself.
 */
package net.renrira.smail.activity;

import android.webkit.WebView;
import android.webkit.WebViewClient;

class ComposeWebViewClient extends WebViewClient {
    final MessageCompose compose;

    ComposeWebViewClient(MessageCompose messagecompose) {
        compose = messagecompose;
    }

    public boolean shouldOverrideUrlLoading(WebView webview, String s) {
        return true;
    }
}
