package net.renrira.smail.messaging;

import java.util.List;

import net.renrira.smail.Account;
import net.renrira.smail.mail.Conversation;
import net.renrira.smail.mail.MailMessage;

/**
 * Acts on a list of messages one account and folder at a time (see MessagingController's
 * deleteMessages and deleteThreads).
 */
interface MessageBatchListener {
    void onDeleted(Account account, Conversation conversation, List<MailMessage> messages);
}
