/*
 * Watches mailbox synchronisation for the registration activation mail and shares what it finds
 * with IbcRegisterTaskFragment. RegisterIbcTask keeps syncing folders while the fragment's
 * cancelled flag is false. Each new message is checked for a registration GUID header equal to the
 * account's. On a match, the message goes into mailbox, its verification-code header goes into
 * mailKey, and cancelled is set, which ends that polling.
 */
package net.renrira.smail.fragment;

import net.renrira.smail.Account;
import net.renrira.smail.messaging.MessageCallback;
import net.renrira.smail.mail.FetchItem;
import net.renrira.smail.mail.FetchProfile;
import net.renrira.smail.mail.Flag;
import net.renrira.smail.mail.MailMessage;
import net.renrira.smail.mail.store.LocalFolder;
import net.renrira.smail.mail.store.LocalMessage;

/**
 * IBC注册邮件服务回调
 * 
 */
class IbcRegisterMailListener extends MessageCallback {
	/**
	 * Headers read from an incoming mail: the GUID compared with the account's, and the code
	 * passed on as mailKey.
	 */
	private static final String REG_GUID_HEADER = "X-IBC-REGGUID";
	private static final String VERI_CODE_HEADER = "X-IBC-VeriCode";

	final IbcRegisterTaskFragment fragment;

	IbcRegisterMailListener(IbcRegisterTaskFragment inFragment) {
		super();
		fragment = inFragment;
	}

	/**
	 * These failed, finished and started hooks only defer to MessageCallback.
	 */
	public void synchronizeMailboxFailed(Account account, String folder,
			String message) {
		super.synchronizeMailboxFailed(account, folder, message);
	}

	public void synchronizeMailboxFinished(Account account, String folder,
			int totalMessagesInMailbox, int numNewMessages) {
		super.synchronizeMailboxFinished(account, folder,
				totalMessagesInMailbox, numNewMessages);
	}

	public void synchronizeMailboxNewMessage(Account account, String folder,
			MailMessage message) {
		super.synchronizeMailboxNewMessage(account, folder, message);

		// An account already registered needs no mail, so polling is stopped without storing a
		// mailbox.
		if (account.isIbcRegistered()) {
			fragment.cancelled = true;
		} else if (message.isSet(Flag.X_IBC_VALIDATE)) {
			// Any exception while reading the headers is printed and ignored, leaving the fragment
			// unchanged so polling continues.
			try {
				String vericode = message.getHeader(VERI_CODE_HEADER)[0];
				String[] regguids = message
						.getHeader(REG_GUID_HEADER);

				// Only the first GUID value is compared, and a mail for another registration is
				// skipped.
				if (regguids != null && regguids[0].equals(account.getIbcRegGuid())) {
					fragment.mailbox = message;
					fragment.cancelled = true;
					fragment.mailKey = vericode;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else {
			try {
				// 需加载header才能验证邮件
				LocalFolder mailFolder = account.getLocalStore().getFolder(
						message.getFolder().getName());
				// Body and envelope are fetched into the local folder before getFirstHeader is
				// read. The cast requires a LocalMessage; failures land in the catch.
				FetchProfile fp = new FetchProfile();
				fp.add(FetchItem.BODY);
				fp.add(FetchItem.ENVELOPE);
				mailFolder.fetch(new MailMessage[] { message },
						fp, null);
				
				LocalMessage mailbox = (LocalMessage)message;
				String vericode = mailbox.getFirstHeader(VERI_CODE_HEADER);
				String regguid = mailbox.getFirstHeader(REG_GUID_HEADER);
				if(regguid!=null && regguid.equals(account.getIbcRegGuid())){

					fragment.mailbox = message;
					fragment.cancelled = true;
					fragment.mailKey = vericode;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	public void synchronizeMailboxStarted(Account account, String folder) {
		super.synchronizeMailboxStarted(account, folder);
	}

}
