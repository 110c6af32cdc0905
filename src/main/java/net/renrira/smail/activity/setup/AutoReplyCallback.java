/*
 * Handles the response to the auto-reply attribute request that SidLoginCallback sends, and
 * reaches the MailboxSetupActivity through that parent callback. On success it shows the
 * auto-reply row, reads var.autorepmode, shows an on or off label, and stores the flag and the raw
 * response on the account before saving it. Unparsable JSON or a failed request calls
 * onAutoReplyCheckFailed, and finish clears autoReplyChecking.
 */
package net.renrira.smail.activity.setup;

import android.graphics.Color;
import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

import net.renrira.smail.AccountManager;
import net.renrira.smail.api.RequestCallback;

class AutoReplyCallback implements RequestCallback {
	final SidLoginCallback parent;

	AutoReplyCallback(final SidLoginCallback parent) {
		this.parent = parent;
	}

	@Override
	public void success(final String response) {
		// The section is marked loaded and made visible before parsing, so a malformed response
		// still shows the layout, with the check reported as failed.
		parent.activity.autoReplyEnabled = true;
		parent.activity.autoReplyRow.setVisibility(View.VISIBLE);
		try {
			final JSONObject getRes = new JSONObject(response);
			final JSONObject varJ = getRes.getJSONObject("var");
			// Only the string "1" counts as enabled; any other mode, e.g. "0", shows 未开启.
			if ("1".equals(varJ.getString("autorepmode"))) {
				parent.activity.autoReplyStatusText.setText("已开启");
				parent.activity.autoReplyStatusText.setTextColor(Color.BLACK);
				parent.activity.account.setAutoReplyEnabled(true);
			} else {
				parent.activity.autoReplyStatusText.setText("未开启");
				parent.activity.autoReplyStatusText.setTextColor(Color.BLACK);
				parent.activity.account.setAutoReplyEnabled(false);
			}
			// The whole raw response is stored, so the other requested attributes are kept with
			// the mode.
			parent.activity.account.setAutoReplySettings(response);
			parent.activity.account.save(AccountManager.getInstance(parent.activity));
		} catch (final JSONException e) {
			e.printStackTrace();
			parent.activity.onAutoReplyCheckFailed();
		}
	}

	@Override
	public void finish() {
		parent.activity.autoReplyChecking = false;
	}

	/**
	 * Unlike a parse error in success, a failed request also clears autoReplyEnabled and saves
	 * auto-reply as off.
	 */
	@Override
	public void falied() {
		parent.activity.autoReplyEnabled = false;
		parent.activity.account.setAutoReplyEnabled(false);
		parent.activity.account.save(AccountManager.getInstance(parent.activity));
		parent.activity.onAutoReplyCheckFailed();
	}
}
