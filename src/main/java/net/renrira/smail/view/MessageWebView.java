package net.renrira.smail.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * Shows a message's HTML body. Scripts stay off; inline images come from AttachmentProvider's
 * content URIs, and pictures from the network can be held back.
 */
public class MessageWebView extends WebView {

    public MessageWebView(Context context) {
        super(context);
    }

    public MessageWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void configure() {
        setVerticalScrollBarEnabled(false);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(false);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
    }

    public void setBlockNetworkImages(boolean block) {
        getSettings().setBlockNetworkImage(block);
    }

    public void setText(String html) {
        loadDataWithBaseURL("about:blank", html, "text/html", "utf-8", null);
    }
}
