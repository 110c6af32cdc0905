package net.renrira.smail.messaging;

import net.renrira.smail.mail.MailMessage;

/**
 * Hears how far a folder is in listing or fetching messages; number counts from 0.
 */
public interface MessageRetrievalListener {
    void messageStarted(String uid, int number, int ofTotal);

    void messageFinished(MailMessage message, int number, int ofTotal);

    void messagesFinished(int total);
}
