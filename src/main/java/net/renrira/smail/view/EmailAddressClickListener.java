/*
 * Callback interface that is handed the EmailAddress that was clicked.
 */
package net.renrira.smail.view;

import net.renrira.smail.mail.EmailAddress;

public interface EmailAddressClickListener {
	public void onEmailAddressClicked(EmailAddress address);
}
