package net.renrira.smail.imap.search;

import java.io.IOException;
import java.util.List;

import net.renrira.smail.mail.MessagingException;

/**
 * An IMAP search; search() runs it and returns the messages the server matched.
 */
interface SearchCommand {
    List<ImapMessage> search() throws IOException, MessagingException;
}
