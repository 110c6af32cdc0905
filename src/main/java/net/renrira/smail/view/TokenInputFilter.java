/*
 * InputFilter for the token view. It treats a typed comma or semicolon as a request to complete
 * the current token, and keeps edits from removing the prefix.
 */
package net.renrira.smail.view;

import android.text.InputFilter;
import android.text.Spanned;

class TokenInputFilter implements InputFilter {
	final TokenCompleteTextView tokenView;
	
	TokenInputFilter(TokenCompleteTextView token) {
		tokenView = token;
	}
	
	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
			   				   int dstart, int dend) {
		CharSequence result = null;

		// A single typed comma or semicolon triggers completion and is itself dropped from the
		// text.
		if (source.length() == 1 && (source.charAt(0) == ',' || source.charAt(0) == ';')) {
			tokenView.performCompletion();
			result = "";
		} else if (dstart < tokenView.prefix.length() && dend == tokenView.prefix.length()) {
			
			// An edit that starts inside the prefix and ends at its end is replaced by the prefix
			// text it covers. For example, prefix "To: " with dstart 2 and dend 4 keeps ": ".
			result = tokenView.prefix.substring(dstart, dend);
		}
		// Returning null accepts the edit unchanged.
		return result;
	}
}
