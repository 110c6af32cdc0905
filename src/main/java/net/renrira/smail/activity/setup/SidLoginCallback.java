package net.renrira.smail.activity.setup;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import net.renrira.smail.api.HttpPostTask;
import net.renrira.smail.api.RequestCallback;

/**
 * Chained after the sid login: once a sid comes back, it posts a second request that reads the
 * auto-reply attributes and hands the result to AutoReplyCallback.
 */
class SidLoginCallback implements RequestCallback {
	final MailboxSetupActivity activity;

	SidLoginCallback(final MailboxSetupActivity activity) {
		this.activity = activity;
	}

	@Override
	public void success(final String response) {
		try {
			final JSONObject loginRes = new JSONObject(response);
			final JSONObject varJ = loginRes.getJSONObject("var");
			final String sid = varJ.getString("sid");

			// An empty sid ends the chain quietly. A missing "var" or "sid" key throws JSONException,
			// which is reported to the activity as a failure; the auto-reply request is then never sent.
			if (!TextUtils.isEmpty(sid)) {
				final String autoReplyUrl = activity.account.getServerUrl()
						+ "/s/json?func=user:getAttrs&sid=" + sid;
				final JSONObject params = new JSONObject();
				final JSONArray attrIds = new JSONArray();

				// These attribute ids name the fields AutoReplyCallback reads from "var", so
				// "autorepmode" must stay in this list.
				attrIds.put("autorepmode");
				attrIds.put("autoreptext");
				attrIds.put("autorep_condition");
				attrIds.put("autorep_welcometip");
				params.put("attrIds", attrIds);

				new HttpPostTask(activity, autoReplyUrl, params,
						new AutoReplyCallback(this)).execute();
			}
		} catch (final JSONException e) {
			e.printStackTrace();
			activity.onAutoReplyCheckFailed();
		}
	}

	@Override
	public void finish() {
	}

	@Override
	public void falied() {
		activity.onAutoReplyCheckFailed();
	}
}
