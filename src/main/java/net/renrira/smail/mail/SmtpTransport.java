/*
 * Sends mail over SMTP through Jakarta Mail. The constructor builds a Jakarta Session from the
 * decoded account settings, open connects a Jakarta transport with the host, port, user name and
 * password, and close drops it. sendMessage writes the message to bytes and parses them into a
 * Jakarta MimeMessage. It checks that the message has recipients, then reconnects, sends and
 * closes, so each send runs on its own connection.
 */
package net.renrira.smail.mail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import jakarta.mail.Address;
import jakarta.mail.Session;

import net.renrira.smail.mail.store.RemoteStore;

/**
 * SMTP, handed to Jakarta Mail. The URI form is "smtp[+ssl|+tls][+]://user:password:AUTH@host:port"
 * (see {@link AccountInfoReader}); without user info the server is used without login.
 */
public class SmtpTransport extends Transport {
    /**
     * Host, port and credentials, read again on every open.
     */
    private final AccountInfo settings;
    private final Session session;
    /**
     * Null while no connection is open; close resets it, so a second close does nothing.
     */
    private jakarta.mail.Transport transport;

    public SmtpTransport(AccountInfo settings) {
        this.settings = settings;
        session = RemoteStore.newSession("smtp", settings);
    }

    public static AccountInfo decodeTransportUri(String uri) {
        return AccountInfoReader.decodeStoreUri(uri);
    }

    public static String createTransportUri(AccountInfo server) {
        return AccountInfoReader.createStoreUri(server);
    }

    @Override
    public void open() throws MessagingException {
        try {
            transport = session.getTransport("smtp");
            transport.connect(settings.host, settings.port, settings.username, settings.password);
        } catch (jakarta.mail.MessagingException e) {
            throw RemoteStore.toMessagingException(e);
        }
    }

    /**
     * Sends the message to all its To, Cc and Bcc recipients; the Bcc field is not sent.
     */
    @Override
    public void sendMessage(MailMessage message) throws MessagingException {
        try {
            // The whole message is buffered in memory and parsed again, so Jakarta Mail can take
            // the envelope recipients from the written header.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            message.writeTo(out);
            jakarta.mail.internet.MimeMessage mimeMessage = new jakarta.mail.internet.MimeMessage(session,
                    new ByteArrayInputStream(out.toByteArray()));
            Address[] recipients = mimeMessage.getAllRecipients();
            // A message without any recipient fails here, before any connection is made.
            if (recipients == null || recipients.length == 0) {
                throw new MessagingException("Message has no recipients");
            }
            // Any connection left from an earlier open is dropped first, so every send starts with
            // a new connect and login.
            close();
            open();
            try {
                transport.sendMessage(mimeMessage, recipients);
            } finally {
                // Closing in finally releases the connection whether the send succeeds or throws.
                close();
            }
        } catch (IOException e) {
            throw new MessagingException("Unable to write the message", e);
        } catch (jakarta.mail.MessagingException e) {
            throw RemoteStore.toMessagingException(e);
        }
    }

    @Override
    public void close() {
        if (transport != null) {
            try {
                transport.close();
            } catch (jakarta.mail.MessagingException e) {
                // the connection is gone either way
            }
            // Cleared even when closing failed, so the next open starts from a new transport.
            transport = null;
        }
    }
}
