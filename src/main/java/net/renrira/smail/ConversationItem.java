package net.renrira.smail;

import android.content.Context;

import net.renrira.smail.mail.Conversation;
import net.renrira.smail.mail.MessagingException;

/**
 * One folder row of the folder lists: the folder's name, the name shown for it and its counts.
 * Items sort with the inbox first, then by shown name.
 */
public class ConversationItem implements Comparable<ConversationItem> {
    public final String accountUuid;
    public final String name;
    public final String displayName;
    public final boolean inbox;
    public int messageCount;
    public int unreadCount;
    public int flaggedCount;
    /** Set while the folder is being synchronized. */
    public boolean loading;

    /**
     * Reads the unread and flagged counts from the folder.
     */
    public ConversationItem(Context context, Conversation folder, Account account) throws MessagingException {
        this(context, folder, account, folder.getFlaggedMessageCount(), folder.getUnreadMessageCount());
    }

    /**
     * With the folder's message count; the unread count is read from the folder, the flagged
     * count is not.
     */
    public ConversationItem(Context context, Conversation folder, Account account, int messageCount) {
        this(context, folder, account, 0, folder.getUnreadMessageCount());
        this.messageCount = messageCount;
    }

    public ConversationItem(Context context, Conversation folder, Account account, int flaggedCount, int unreadCount) {
        this.accountUuid = account.getUuid();
        this.name = folder.getName();
        this.displayName = getFolderDisplayName(context, account, name);
        this.inbox = name != null && name.equals(account.getInboxFolderName());
        this.flaggedCount = flaggedCount;
        this.unreadCount = unreadCount;
    }

    /**
     * The name to show for a folder: the localized name for the account's special folders
     * (inbox, drafts, outbox, sent, trash, spam), otherwise the folder name itself.
     */
    public static String getFolderDisplayName(Context context, Account account, String name) {
        if (name == null) {
            return null;
        }
        int resId = 0;
        if (name.equals(account.getInboxFolderName()) || name.equalsIgnoreCase("INBOX")) {
            resId = R.string.special_mailbox_name_inbox;
        } else if (name.equals(account.getDraftsFolderName())) {
            resId = R.string.special_mailbox_name_drafts;
        } else if (name.equals(account.getOutboxFolderName())) {
            resId = R.string.special_mailbox_name_outbox;
        } else if (name.equals(account.getSentFolderName())) {
            resId = R.string.special_mailbox_name_sent;
        } else if (name.equals(account.getTrashFolderName())) {
            resId = R.string.special_mailbox_name_trash;
        } else if (name.equals(account.getSpamFolderName())) {
            resId = R.string.special_mailbox_name_spam;
        }
        return resId != 0 ? context.getString(resId) : name;
    }

    @Override
    public int compareTo(ConversationItem other) {
        if (inbox != other.inbox) {
            return inbox ? -1 : 1;
        }
        String a = displayName == null ? "" : displayName;
        String b = other.displayName == null ? "" : other.displayName;
        return a.compareToIgnoreCase(b);
    }
}
