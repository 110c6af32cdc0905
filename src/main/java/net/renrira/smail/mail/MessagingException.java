package net.renrira.smail.mail;

/**
 * A mail operation failed: store, transport, message or local storage.
 */
public class MessagingException extends Exception {
    public static final long serialVersionUID = -1;

    public MessagingException(String message) {
        super(message);
    }

    public MessagingException(String message, Throwable cause) {
        super(message, cause);
    }
}
