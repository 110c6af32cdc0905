/*
 * A MessagingException subtype holding a message and, optionally, a cause, so callers can catch it
 * separately.
 */
package net.renrira.smail.mail;

public class InvalidConfigException extends MessagingException {
    public static final long serialVersionUID = -1;

    public InvalidConfigException(String message) {
        super(message);
    }

    public InvalidConfigException(String message, Throwable cause) {
        super(message, cause);
    }
}
