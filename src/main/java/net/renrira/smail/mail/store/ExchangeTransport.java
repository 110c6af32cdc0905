package net.renrira.smail.mail.store;

import net.renrira.smail.Account;
import net.renrira.smail.mail.AccountInfoReader;
import net.renrira.smail.mail.MailMessage;
import net.renrira.smail.mail.MessagingException;
import net.renrira.smail.mail.Transport;

/**
 * Sends through the Exchange server of the account's store (SendMail); Exchange accounts have
 * an "eas" transport URI equal to the store URI.
 */
public class ExchangeTransport extends Transport {
    private final Account account;

    public ExchangeTransport(Account account) {
        this.account = account;
    }

    private ExchangeStore store() throws MessagingException {
        return (ExchangeStore) AccountInfoReader.getRemoteInstance(account);
    }

    /** Logs in as the settings check does. */
    @Override
    public void open() throws MessagingException {
        store().checkSettings();
    }

    @Override
    public void sendMessage(MailMessage message) throws MessagingException {
        store().sendMessage(message);
    }

    @Override
    public void close() {
    }
}
