/*
 * Removes every TokenSpan in the token view's text whose token equals the given one, each through
 * removeToken. Duplicates of that token therefore all go.
 */
package net.renrira.smail.view;

import android.text.Editable;

class RemoveTokenRunnable implements Runnable {
	final TokenCompleteTextView tokenView;
	final Object token;

	RemoveTokenRunnable(TokenCompleteTextView tokenView, Object token) {
		this.tokenView = tokenView;
		this.token = token;
	}

	@Override
	public void run() {
		Editable text = tokenView.getText();
		if (null == text) {
			return;
		}
		TokenSpan[] spans = text.getSpans(0, text.length(), TokenSpan.class);
		for (TokenSpan span : spans) {
			if (span.getToken().equals(token)) {
				tokenView.removeToken(span);
			}
		}
	}
}
