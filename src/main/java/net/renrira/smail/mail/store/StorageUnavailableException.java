package net.renrira.smail.mail.store;

import net.renrira.smail.mail.MessagingException;

/**
 * The local store's database cannot be opened, e.g. because its storage is missing or not
 * writable. Callers may try again later.
 */
public class StorageUnavailableException extends MessagingException {
    private static final long serialVersionUID = 4431853216640651405L;

    public StorageUnavailableException(String message, Throwable cause) {
        super(message, cause);
    }
}
