package net.renrira.smail.view;

import android.text.Editable;
import android.text.TextWatcher;

class TokenTextWatcher implements TextWatcher {
	final TokenCompleteTextView tokenView;

	TokenTextWatcher(TokenCompleteTextView view) {
		tokenView = view;
	}

	protected void removeSpan(TokenSpan span, Editable text) {
		text.removeSpan(span);
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		Editable editable = tokenView.getText();
		if (null == editable) {
			return;
		}
		tokenView.clearSelections();
		tokenView.updateSpans(); 
		// Looks only at spans around the edited range. A span whose start is before start+count
		// and whose end is at or after it was edited into, so it is dropped whole.
		TokenSpan[] spans = editable.getSpans(start - before, start - before
				+ count, TokenSpan.class);
		for (TokenSpan token : spans) {
			if (editable.getSpanStart(token) < start + count
					&& start + count <= editable.getSpanEnd(token)) {
				int st = editable.getSpanStart(token), en = editable
						.getSpanEnd(token);
				removeSpan(token, editable);

				// The comma at the end is deleted before the one at the start, so st still points
				// at the right character. A token of only "," has no other comma at its start.
				if (en - 1 >= 0 && editable.charAt(en - 1) == ',') { 
					editable.delete(en - 1, en);
				}
				if (st < en - 1 && editable.charAt(st) == ',') {
					editable.delete(st, st + 1); 
				}
			}
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void afterTextChanged(Editable s) {
	}
}
