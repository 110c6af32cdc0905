/*
 * A token text watcher that also catches TokenSpans that vanish during an edit. Before each change
 * it records every TokenSpan in the text. After the change it reports to the span watcher each
 * recorded span that is no longer present.
 */
package net.renrira.smail.view;

import android.text.Editable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class TrackingTokenTextWatcher extends TokenTextWatcher {
	final TokenCompleteTextView tokenView4;

	private ArrayList<TokenSpan> previousSpans = new ArrayList<TokenSpan>();

	TrackingTokenTextWatcher(TokenCompleteTextView view) {
		super(view);
		this.tokenView4 = view;
	}

	@Override
	protected void removeSpan(TokenSpan span, Editable text) {
		// Spans removed on purpose in onTextChanged are taken out of the snapshot, so
		// afterTextChanged does not report them again.
		previousSpans.remove(span);
		super.removeSpan(span, text);
	}

	@Override
	public void afterTextChanged(Editable text) {
		TokenSpan[] newSpans = text.getSpans(0, text.length(), TokenSpan.class);
		List<TokenSpan> newSpansList = Arrays.asList(newSpans);
		for (TokenSpan span : previousSpans) {
			if (!newSpansList.contains(span)) {
				// A vanished span is no longer in text, so its start and end here come back as -1.
				tokenView4.spanWatcher.onSpanRemoved(text, span, text.getSpanStart(span), text.getSpanEnd(span));
			}
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		previousSpans.clear();
		Editable text = tokenView4.getText();
		if (null == text) {
			return;
		}
		TokenSpan[] spans = text.getSpans(0, text.length(), TokenSpan.class);
		previousSpans.addAll(Arrays.asList(spans));
	}
}
