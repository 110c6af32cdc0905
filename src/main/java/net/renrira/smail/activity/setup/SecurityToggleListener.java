/*
 * Switch listener that shows the security layout of the Exchange setup screen while checked and
 * removes it from the layout (GONE) otherwise.
 */
package net.renrira.smail.activity.setup;

import android.view.View;
import android.widget.CompoundButton;

class SecurityToggleListener implements CompoundButton.OnCheckedChangeListener {
	final MailboxExchangeSetupActivity activity;

	SecurityToggleListener(MailboxExchangeSetupActivity mailboxExchangeSetupActivity) {
		activity = mailboxExchangeSetupActivity;
	}

	@Override
	public void onCheckedChanged(CompoundButton compoundButton, boolean z) {
		if (z) {
			activity.securityLayout.setVisibility(View.VISIBLE);
		} else {
			activity.securityLayout.setVisibility(View.GONE);
		}
	}
}
