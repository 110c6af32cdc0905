/*
 * Callback interface that receives a single MailMessage through onMessage.
 */
package net.renrira.smail.messaging;

import net.renrira.smail.mail.MailMessage;

public interface MessageListener {
    void onMessage(MailMessage message);
}
