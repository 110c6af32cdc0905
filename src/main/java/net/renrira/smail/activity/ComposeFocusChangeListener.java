/*
 * Keeps the compose screen's recipient fields in step with focus. Gaining focus closes the extra
 * panel, collapses the CC/BCC fields unless one of them took focus, and collapses or expands the
 * recipient views; each action view shows only while its own to, CC or BCC field is focused.
 */
package net.renrira.smail.activity;

import android.view.View;

import net.renrira.smail.R;

/**
 * 写邮件页面焦点改变监听器
 *
 */
class ComposeFocusChangeListener implements View.OnFocusChangeListener {

	final MessageCompose compose;

	ComposeFocusChangeListener(MessageCompose compose) {
		this.compose = compose;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		int id = v.getId();

		if (hasFocus) {
			compose.closeExtraPanel();
			if ((id !=R.id.cc) && (id!= R.id.bcc)) {
				compose.collapseCcBccFields();
			}
			// Subject, body and signature collapse the recipient views; any other focused view
			// expands them.
			switch (id) {
			case R.id.subject:
			case R.id.message_content:
			case R.id.upper_signature:
				compose.toView.collapse();
				compose.ccView.collapse();
				compose.bccView.collapse();
				break;
			default:
				compose.toView.expand();
				compose.ccView.expand();
				compose.bccView.expand();
				break;
			}

			switch (id) {
			case R.id.to:
				compose.toActionView
						.setVisibility(View.VISIBLE);
				break;
			case R.id.cc:
				compose.ccActionView
						.setVisibility(View.VISIBLE);
				compose.onCcFieldFocused();

				break;
			case R.id.bcc:
				compose.bccActionView
						.setVisibility(View.VISIBLE);
				break;
			}
		} else {
			// INVISIBLE rather than GONE keeps the action view's space, so the layout does not
			// shift.
			switch (id) {
			case R.id.to:
				compose.toActionView.setVisibility(View.INVISIBLE);
				break;
			case R.id.cc:
				compose.ccActionView.setVisibility(View.INVISIBLE);
				break;
			case R.id.bcc:
				compose.bccActionView.setVisibility(View.INVISIBLE);
				break;
			}
		}
	}

}
