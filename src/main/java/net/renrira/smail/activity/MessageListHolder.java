/*
 * Loads folder statistics for one account in the background and shows them in the account list.
 * Each element of the given list is used as a folder: its flagged and unread counts become a
 * sorted list of ConversationItem, and the unread counts add up to the account total. On the UI
 * thread the adapter is updated and the badge and three counters are refreshed; for the last
 * account, a folder refresh may be scheduled.
 */
package net.renrira.smail.activity;

import android.os.AsyncTask;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.renrira.smail.Account;
import net.renrira.smail.ConversationItem;
import net.renrira.smail.Secmail;
import net.renrira.smail.mail.Conversation;
import net.renrira.smail.mail.store.LocalFolder;

/**
 * 邮箱列表数据持有
 * 
 */
class MessageListHolder extends AsyncTask<Void, Void, List<ConversationItem>> {

	final AccountListActivity activity;
	final Account account;
	/**
	 * Each element is cast to Conversation and LocalFolder in loadStats.
	 */
	final List accounts;
	private int unreadTotal;
	private Account firstAccount;

	MessageListHolder(AccountListActivity activity, Account account,
			List accounts) {
		this.activity = activity;
		this.account = account;
		this.accounts = accounts;
	}

	protected List<ConversationItem> loadStats(Void... arg0) {
		List<ConversationItem> items = new ArrayList<ConversationItem>();
		for (Object conversation1 : accounts) {
			Conversation conversation = (Conversation) conversation1;
			int flagged = 0;
			int unreadSize = 0;
			// A failing count leaves that folder at zero instead of stopping the whole load.
			try {
				flagged = conversation.getFlaggedMessageCount();
				unreadSize = ((LocalFolder) conversation)
						.getUnreadMessageCount();
			} catch (Exception e) {
				e.printStackTrace();
			}
			unreadTotal += unreadSize;

			items.add(new ConversationItem(activity.getBaseContext(),
					conversation, account, flagged, unreadSize));
		}
		Collections.sort(items);

		return items;
	}

	protected void showStats(List<ConversationItem> items) {
		activity.accountAdapter.setFolders(account, items);
		activity.accountAdapter.setUnreadCount(account.getUuid(), unreadTotal);

		int allInboxUnread = activity.accountAdapter.getInboxUnreadCount();
		int unreadUnread = activity.accountAdapter.getTotalUnreadCount();
		int starUnread = activity.accountAdapter.getTotalFlaggedCount();

		Secmail.refreshBadgeCount(allInboxUnread);
		// Each counter is hidden when its count is 0, so a zero is never shown.
		if (allInboxUnread > 0) {
			activity.allInboxUnreadView.setVisibility(View.VISIBLE);
			activity.allInboxUnreadView.setText(allInboxUnread + "");
		} else {
			activity.allInboxUnreadView.setVisibility(View.GONE);
		}

		if (unreadUnread > 0) {
			activity.unreadUnreadView.setVisibility(View.VISIBLE);
			activity.unreadUnreadView.setText(unreadUnread + "");
		} else {
			activity.unreadUnreadView.setVisibility(View.GONE);
		}

		if (starUnread > 0) {
			activity.starUnreadView.setVisibility(View.VISIBLE);
			activity.starUnreadView.setText(starUnread + "");
		} else {
			activity.starUnreadView.setVisibility(View.GONE);
		}

		if (items.size() == 0) {
			activity.started = true;
		}
		
		// Only the task for the account last in the manager's list goes on; tasks for earlier
		// accounts stop here.
		final Account[] realAccounts = activity.accountManager.getAccounts();
		if (!firstAccount.getUuid().equalsIgnoreCase(
				realAccounts[realAccounts.length - 1].getUuid())) {
			return;
		}

		// An empty folder list sets started above; the refresh is posted 100 ms later and the flag
		// is cleared so it is not posted twice.
		if (activity.started) {
			activity.listView.postDelayed(new FolderRefreshRunnable(this), 100L);
			activity.started = false;
		}
	}

	@Override
	protected List<ConversationItem> doInBackground(Void... arg0) {
		return loadStats(arg0);
	}

	@Override
	protected void onPostExecute(List<ConversationItem> result) {
		showStats(result);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		firstAccount = account;
	}

}
