package net.renrira.smail.mail;

import net.renrira.smail.Account;
import net.renrira.smail.mail.store.ExchangeTransport;

/**
 * Sends messages to the account's outgoing server.
 */
public abstract class Transport {

    /**
     * The transport of the account's transport URI.
     */
    public static Transport getInstance(Account account) throws MessagingException {
        String uri = account.getTransportUri();
        if (uri != null && uri.startsWith("eas")) {
            return new ExchangeTransport(account);
        }
        if (uri == null || !uri.startsWith("smtp")) {
            throw new MessagingException("Unable to locate an applicable Transport for " + uri);
        }
        try {
            return new SmtpTransport(SmtpTransport.decodeTransportUri(uri));
        } catch (IllegalArgumentException e) {
            throw new MessagingException("Invalid transport URI", e);
        }
    }

    /**
     * Connects and logs in.
     *
     * @throws AuthException if the server refuses the user name or password.
     */
    public abstract void open() throws MessagingException;

    public abstract void sendMessage(MailMessage message) throws MessagingException;

    public abstract void close();
}
