/*
 * Off the UI thread, wraps each conversation in a list item together with its message count and
 * sorts the items. Then, on the UI thread, it hands the sorted list to the activity by replacing
 * its folderItems field.
 */
package net.renrira.smail.activity;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.renrira.smail.Account;
import net.renrira.smail.ConversationItem;
import net.renrira.smail.mail.Conversation;
import net.renrira.smail.mail.MessagingException;

class LoadConversationsTask extends AsyncTask<Void, Void, List<ConversationItem>> {

    final ConversationListActivity activity;
    final List items;
    final Account account;

    LoadConversationsTask(ConversationListActivity activity, List items, Account account) {
        super();
        this.activity = activity;
        this.items = items;
        this.account = account;
    }

    @Override
    protected List<ConversationItem> doInBackground(Void... v) {
        List<ConversationItem> results = new ArrayList<ConversationItem>();

        // Elements arrive untyped and are cast to Conversation; any other element type fails the
        // cast.
        for (Object e : items) {
            Conversation c = (Conversation) e;
            int count = 0;
            // A failed count is printed, and the conversation is still listed with a count of 0.
            try {
                count = c.getMessageCount();
            } catch (MessagingException e1) {
                e1.printStackTrace();
            }
            ConversationItem item = new ConversationItem(activity.getBaseContext(), c, account, count);
            results.add(item);
        }

        // The order comes from ConversationItem's own natural ordering.
        Collections.sort(results);

        return results;
    }

    @Override
    protected void onPostExecute(List<ConversationItem> items) {
        setConversations(items);
    }

    protected void setConversations(List<ConversationItem> items) {
        activity.folderItems = items;
    }
}
