package net.renrira.smail.activity.setup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import net.renrira.smail.R;
import net.renrira.smail.activity.K9Activity;

/**
 * Shows a web page of the mail service in the app, with a turning image while it loads; links to
 * other sites open in the browser.
 */
public class WebViewActivity extends K9Activity {
    private static final String EXTRA_URL = "url";

    View loadingView;
    View contentView;

    public static void start(Context context, String url) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra(EXTRA_URL, url);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        loadingView = findViewById(R.id.webview_rotate_image);
        WebView webView = (WebView) findViewById(R.id.web_view);
        contentView = webView;
        webView.setWebViewClient(new WebPageClient(this));
        webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
    }
}
