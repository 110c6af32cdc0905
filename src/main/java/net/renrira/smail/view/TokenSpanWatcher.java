/*
 * Keeps the token view's objects in step with the TokenSpans in its text. It tells tokenListener,
 * with the view id, about each add and each removal. Other span types are ignored, as are all
 * events while ignoreSpanEvents is set.
 */
package net.renrira.smail.view;

import android.text.SpanWatcher;
import android.text.Spannable;

class TokenSpanWatcher implements SpanWatcher {
	final TokenCompleteTextView tokenView;

	TokenSpanWatcher(TokenCompleteTextView view) {
		this.tokenView = view;
	}

	@Override
	public void onSpanAdded(Spannable text, Object what, int start, int end) {
		if (what instanceof TokenSpan && !tokenView.ignoreSpanEvents) { 
			TokenSpan span = (TokenSpan) what;
			tokenView.objects.add(span.getToken());
			if (tokenView.tokenListener != null) {
				tokenView.tokenListener.onTokenAdded(tokenView.getId(), span.getToken());
			}
		}
	}

	/**
	 * A moved or resized span changes no tracked token, so nothing is done.
	 */
	@Override
	public void onSpanChanged(Spannable text, Object what, int ostart, int oend, int nstart, int nend) {

	}

	@Override
	public void onSpanRemoved(Spannable text, Object what, int start, int end) {
		if (what instanceof TokenSpan && !tokenView.ignoreSpanEvents) { 
			TokenSpan span = (TokenSpan) what;
			tokenView.objects.remove(span.getToken());
			if (tokenView.tokenListener != null) {
				tokenView.tokenListener.onTokenRemoved(tokenView.getId(), span.getToken());
			}
		}
	}
}
