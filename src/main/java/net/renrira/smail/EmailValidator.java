package net.renrira.smail;

import java.util.regex.Pattern;

/**
 * Checks that text is a bare e-mail address (local part, "@", a domain with at least one dot).
 */
public class EmailValidator {
	private static final Pattern ADDRESS = Pattern.compile(
			"[a-zA-Z0-9+._%\\-]{1,256}@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");

	public boolean isValidAddressOnly(CharSequence text) {
		return ADDRESS.matcher(text).matches();
	}
}
