package net.renrira.smail.mail.store;

/**
 * Carries a StorageUnavailableException through code that can only throw unchecked exceptions.
 */
public class WrappedStorageException extends RuntimeException {
    private static final long serialVersionUID = -2402738613426546217L;

    public WrappedStorageException(StorageUnavailableException cause) {
        super(cause);
    }
}
