package net.renrira.smail.view;

import android.text.Editable;
import android.view.View;

/**
 * Spannable inserted in to the text field when an object is selected that
 * contains the span as well as the text to be added
 */

public class TokenSpan extends ViewSpan {
	final TokenCompleteTextView tokenView3;
	private Object token;

	public TokenSpan(TokenCompleteTextView tokenView, View view, Object token) {
		super(tokenView, view);
		this.tokenView3 = tokenView;
		this.token = token;
	}

	public Object getToken() {
		return token;
	}

	/**
	 * With Select, the first tap selects this token and clears the others; a second tap removes
	 * it.
	 */
	public void handleSelection() {
		Editable text = tokenView3.getText();
		if (text == null)
			return;
		switch (tokenView3.selectionAction) {
		case Select:
			if (!attachedView.isSelected()) {
				tokenView3.clearSelections();
				attachedView.setSelected(true);
			} else {
				tokenView3.removeToken(this);
			}
			break;
		case Delete:
			tokenView3.removeToken(this);
			break;
		case None:
		// Otherwise, put the cursor one past the span's end, and skip this when it is already
		// there.
		default:
			if (tokenView3.getSelectionStart() != text.getSpanEnd(this) + 1) {
				tokenView3.setSelection(text.getSpanEnd(this) + 1);
			}
		}
	}
}
