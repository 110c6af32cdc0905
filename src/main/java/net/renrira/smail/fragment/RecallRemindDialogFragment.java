/*
 * Confirms and carries out the recall of the message shown in a MessageListBySubject activity.
 * newInstance stores the account UUID and the first Message-ID into the arguments. The positive
 * button looks the account up again and calls recall, which chains two asynchronous tasks. The
 * first is a login whose JSON reply gives a session id and a cookie, and the second is the recall
 * request that uses them. Each failure the callbacks see ends in the same failure toast.
 */
package net.renrira.smail.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import net.renrira.smail.Account;
import net.renrira.smail.AccountManager;
import net.renrira.smail.R;
import net.renrira.smail.activity.MessageListBySubject;
import net.renrira.smail.api.AutoConfigTask;
import net.renrira.smail.api.RecallTask;
import net.renrira.smail.api.RequestCallback;
import net.renrira.smail.mail.MailMessage;
import net.renrira.smail.view.ToastHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks before recalling a sent message. On yes it logs in to the account's webmail server and asks
 * it to recall the message by its Message-ID; a toast tells how it went.
 */
public class RecallRemindDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {
	private static final String accountUuidKey = "accountUuid";
	private static final String messageIdKey = "messageId";

	/**
	 * The message shown in the activity is the one to recall.
	 */
	public static RecallRemindDialogFragment newInstance(MessageListBySubject activity) {
		RecallRemindDialogFragment fragment = new RecallRemindDialogFragment();
		Bundle args = new Bundle();
		MailMessage message = activity.getMessageView().getMessage();
		// getHeader gives all values of the header, or null when it is absent. Only the first
		// value is kept, and a missing one is stored as null, which recall then rejects.
		String[] messageId = message.getHeader("Message-ID");
		args.putString(accountUuidKey, activity.getMessageView().getAccount().getUuid());
		args.putString(messageIdKey, messageId == null ? null : messageId[0]);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setMessage(R.string.recall_remind_message)
				.setPositiveButton(R.string.recall_action, this)
				.setNegativeButton(R.string.cancel, this)
				.create();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The dialog closes first, for either button. The tasks and toasts then get the
		// application context, since they run on after this dialog is gone.
		dismiss();
		if (which == DialogInterface.BUTTON_POSITIVE) {
			Context context = getActivity().getApplicationContext();
			Account account = AccountManager.getInstance(context).getAccount(getArguments().getString(accountUuidKey));
			recall(context, account, getArguments().getString(messageIdKey));
		}
	}

	/**
	 * Logs in (user:login gives the session id and cookie), then calls mbox:recallMessage2.
	 */
	static void recall(final Context context, Account account, final String messageId) {
		final String serverUrl = account.getServerUrl();
		// Without a server URL or a Message-ID there is nothing to call, so this fails at once
		// without any request.
		if (TextUtils.isEmpty(serverUrl) || TextUtils.isEmpty(messageId)) {
			ToastHelper.getInstance(context).showShortToastResId(R.string.recall_failed);
			return;
		}
		new AutoConfigTask(context, serverUrl, account.getEmail(), account.getPassword(), new RequestCallback() {
			@Override
			public void success(String result) {
				try {
					JSONObject login = new JSONObject(result);
					// getString throws when "var" or "sid" is missing, which lands in the catch
					// below. The cookie is optional, and optString makes a missing one an empty
					// string.
					String sid = login.getJSONObject("var").getString("sid");
					new RecallTask(context, serverUrl, sid, messageId, login.optString("cookie"), new RequestCallback() {
						@Override
						public void success(String reply) {
							boolean recalled;
							try {
								// Only a code of S_OK counts as recalled. A reply that is not
								// JSON, or that has no code, counts as a failure.
								recalled = "S_OK".equals(new JSONObject(reply).optString("code"));
							} catch (JSONException e) {
								recalled = false;
							}
							ToastHelper.getInstance(context).showShortToastResId(
									recalled ? R.string.recall_success : R.string.recall_failed);
						}

						@Override
						public void falied() {
							ToastHelper.getInstance(context).showShortToastResId(R.string.recall_failed);
						}

						@Override
						public void finish() {
						}
					}).execute();
				} catch (JSONException e) {
					// This is the login callback's own falied, so an unusable login reply shows
					// the same failure toast as a failed request.
					falied();
				}
			}

			@Override
			public void falied() {
				ToastHelper.getInstance(context).showShortToastResId(R.string.recall_failed);
			}

			@Override
			public void finish() {
			}
		}).execute();
	}
}
