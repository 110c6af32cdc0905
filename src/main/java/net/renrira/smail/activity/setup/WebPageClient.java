/*
 * Shows an animated loading view while the WebView loads a page, and swaps in the content view
 * when loading finishes. Links whose host ends in .webmail.example load in the same WebView; any
 * other link, or one without a host, is opened in the browser through WebHelper.
 */
package net.renrira.smail.activity.setup;

import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.renrira.smail.helper.WebHelper;

import java.util.Locale;

class WebPageClient extends WebViewClient {
	final WebViewActivity activity;
	
	WebPageClient(WebViewActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		activity.loadingView.clearAnimation();
		activity.loadingView.setVisibility(View.GONE);
		activity.contentView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		activity.loadingView.setVisibility(View.VISIBLE);
		activity.contentView.setVisibility(View.GONE);
		WebHelper.startLoadingAnimation(activity, activity.loadingView);
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// 站内链接在当前页面打开，其他链接交给外部处理
		final String host = Uri.parse(url).getHost();
		// Lower-casing with Locale.US keeps the check independent of the device locale, e.g.
		// MAIL.WEBMAIL.EXAMPLE matches, while webmail.example itself does not because of the
		// leading dot.
		if (host != null && host.toLowerCase(Locale.US).endsWith(".webmail.example")) {
			view.loadUrl(url);
		} else {
			WebHelper.openInBrowser(activity, url);
		}
		// Returning true stops the WebView from loading the URL itself, since both branches have
		// already handled it.
		return true;
	}
}
