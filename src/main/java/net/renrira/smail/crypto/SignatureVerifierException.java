package net.renrira.smail.crypto;

/**
 * The signed data cannot be read for a signature check.
 */
public class SignatureVerifierException extends Exception {
    private static final long serialVersionUID = 1L;

    public SignatureVerifierException(String message, Throwable cause) {
        super(message, cause);
    }
}
