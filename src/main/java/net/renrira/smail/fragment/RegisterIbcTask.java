/*
 * Registers an IBC mail identity in the background, then polls mail for the activation message.
 * The registration request is sent once per fragment. Inbox, spam and trash are then synced in
 * timed rounds until this task or the fragment is cancelled. If IbcRegisterMailListener stored a
 * matching mail, that mail is marked seen and deleted, and its code activates the identity. The
 * member state then picks the result. onPreExecute shows a progress dialog under a fixed tag.
 * onPostExecute dismisses it and either offers a timeout retry for result 2, or removes the
 * fragment and reports to the activity.
 */
package net.renrira.smail.fragment;

import android.os.AsyncTask;

import com.velrolor.api.SecEngineException;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import net.renrira.smail.R;
import net.renrira.smail.crypto.IbcUtil;
import net.renrira.smail.messaging.MessagingController;
import net.renrira.smail.helper.Logger;
import net.renrira.smail.mail.Flag;
import net.renrira.smail.mail.MailMessage;

/**
 * IBC注册邮件获取
 * 
 */
class RegisterIbcTask extends AsyncTask<Void, Void, Integer> {
	public RegisterIbcTask(IbcRegisterTaskFragment inFragment, String inEmail,
			String inPassword, String inDeviceGuid) {
		this.owner = inFragment;
		this.email = inEmail;
		this.password = inPassword;
		this.deviceGuid = inDeviceGuid;
	}

	String email;
	String password;
	String deviceGuid;
	final IbcRegisterTaskFragment owner;

	protected Integer register(Void... params) {
		int result = 0;
		try {
			IbcUtil ibcUtil = IbcUtil.getInstance();
			if (ibcUtil != null) {
				// retryPending limits the request to once per fragment, so a later task on the
				// same fragment only polls.
				if (!owner.retryPending) {
					ibcUtil.registerMailIdEx(email, password, deviceGuid);
        			Logger.debug("TAGD", "注册IBC请求",new Object[]{});
					owner.retryPending = true;
				}
				Logger.debug("TAGD", "邮件自动激活",new Object[]{});

				// tries runs 5 down to 0, giving at most six rounds. Each round waits 3 s, syncs
				// three folders, then waits 2 s, so about 30 s plus sync time.
				int retryCount = 5;
				for (int tries = retryCount; !isCancelled() && !owner.cancelled
						&& tries >= 0; --tries) {
					// Any exception in a round, interruption included, is swallowed and the next
					// round runs. The check after the first sleep skips syncing when a cancel came
					// during the wait.
					try {
						Thread.sleep(3000);
						if (isCancelled() || owner.cancelled) {
							break;
						}
						MessagingController.getInstance(owner.activity.getApplication())
								.synchronizeMailbox(owner.account, owner.account.getInboxFolderName(), null, null);
						MessagingController.getInstance(owner.activity.getApplication())
								.synchronizeMailbox(owner.account, owner.account.getSpamFolderName(), null, null);
						MessagingController.getInstance(owner.activity.getApplication())
								.synchronizeMailbox(owner.account, owner.account.getTrashFolderName(), null, null);
						Thread.sleep(2000);
					} catch (Exception e) {
					}
				}

				// Neither flag set means no matching mail arrived in time. Returning 2 makes
				// onPostExecute offer the retry.
				if (!isCancelled() && !owner.cancelled) {
					return 2;
				}
				
				// owner.cancelled here means the listener stored the matching mail and its code in
				// mailbox and mailKey, or found the account already activated (no mailbox).
				if (!isCancelled() && owner.cancelled && owner.mailbox != null) {
					// The mail is marked seen and deleted before its code is used for activation.
					List<Long> messageIds = new ArrayList<Long>();
					messageIds.add(owner.mailbox.getId());
					owner.networkMonitor.setFlag(owner.account, messageIds,
							Flag.SEEN, true);
					List<MailMessage> messages = new LinkedList<MailMessage>();
					messages.add(owner.mailbox);
					owner.networkMonitor.deleteMessages(messages, null);
        			Logger.debug("TAGD", "删除邮件"+owner.mailbox.getUid(),new Object[]{});
					
					ibcUtil.activeIdentityAndDownload(email, password,
							owner.mailKey);
				}
				// userKey is what onIbcRegisterResult receives as its display string; on this path
				// it is the password.
				owner.userKey = password;

				int state = ibcUtil.getMemberState(owner.account);
				if (state == 3) {
					result = 3;
					owner.userKey = password;
				} else {
					result = 1;
				}
			} else {
				result = 0;
				owner.userKey = "安全引擎初始化失败";
			}

		} catch (SecEngineException e1) {
			Logger.e("secmail",
					email + " register failed: " + e1.getStatus());
			e1.printStackTrace();

			// An engine failure reports its own status as the result and its message as the
			// display text.
			result = e1.getStatus();
			owner.userKey = e1.getMessage();
		}

		return result;
	}

	@Override
	protected Integer doInBackground(Void... params) {
		return register(params);
	}

	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);

		// With no activity, or with the fragment detached, nothing is dismissed or reported.
		if (owner.activity == null || owner.isDetached()) {
			return;
		}
		// The tag must match the one used in onPreExecute.
		ProgressDialogFragment fragment = (ProgressDialogFragment) owner.activity
				.getFragmentManager().findFragmentByTag(
						"register_ibc_process_dialog");
		if (fragment != null) {
			fragment.dismissAllowingStateLoss();
		}
		if (result == 2) {
			owner.showTimeoutRetry(result);
		} else {
			// The fragment is removed before reporting. The activity must implement
			// IbcRegisterCallback, or the cast throws.
			owner.activity.getFragmentManager().beginTransaction().remove(owner)
					.commitAllowingStateLoss();
			((IbcRegisterCallback) owner.activity).onIbcRegisterResult(result,
					owner.userKey);
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (owner.activity != null) {
			ProgressDialogFragment fragment = ProgressDialogFragment
					.newInstance("",
							owner.getString(R.string.ibc_register_process));
			fragment.show(owner.activity.getFragmentManager(),
					"register_ibc_process_dialog");
		}
	}
}
