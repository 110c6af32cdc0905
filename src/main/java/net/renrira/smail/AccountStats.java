package net.renrira.smail;

/**
 * Counts of an account that the MessagingController reports to its listeners.
 */
public class AccountStats {
	/** Unread messages in the account's folders, leaving out trash, spam, drafts, sent and outbox. */
	public int unreadMessageCount;
}
