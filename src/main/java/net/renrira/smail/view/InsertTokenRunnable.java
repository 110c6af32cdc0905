/*
 * Adds one token to the token view. It builds the token's text and TokenSpan, inserts them after
 * the prefix or at the end, and reports the span to the span watcher if needed. Finally it puts
 * the cursor at the end of the text.
 */
package net.renrira.smail.view;

import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;

class InsertTokenRunnable implements Runnable {
	final TokenCompleteTextView tokenView;
	final Object token;
	final CharSequence text;

	InsertTokenRunnable(TokenCompleteTextView tokenView, Object token, CharSequence text) {
		this.tokenView = tokenView;
		this.token = token;
		this.text = text;
	}

	@Override
	public void run() {
		if (!tokenView.allowDuplicates && tokenView.objects.contains(token)) {
			return;
		}
		SpannableStringBuilder ssb = tokenView.buildTokenText(text);
		TokenSpan sp = tokenView.createTokenSpan(token);
		Editable editable = tokenView.getText();
		if (null == editable) {
			return;
		}
		int offset = editable.length();
		// With a prefix, each new token goes straight after it, so the newest token comes first.
		// Without one, the token is appended.
		if (tokenView.hasPrefix) { 
			offset = tokenView.prefix.length(); 
			editable.insert(offset, ssb);
		} else {
			editable.append(ssb);
		}
		// The span stops one character short of the inserted text, so its last character stays
		// outside the span. For example, text of length 6 at offset 4 gets a span from 4 to 9.
		editable.setSpan(sp, offset, offset + ssb.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		// If setting the span already put the token into objects, this skips a second add.
		// Otherwise the span is reported by hand.
		if (!tokenView.objects.contains(token)) {
			tokenView.spanWatcher.onSpanAdded(editable, sp, offset, offset + ssb.length() - 1);
		}

		tokenView.setSelection(editable.length()); 
	}
}
