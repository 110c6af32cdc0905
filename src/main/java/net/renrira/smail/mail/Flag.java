package net.renrira.smail.mail;

/**
 * Message flags. The first ones are IMAP system flags; the X_ ones are the app's own states,
 * stored with the message (their names also appear in the flags column of the local store).
 */
public enum Flag
{
    SEEN,
    ANSWERED,
    FLAGGED,
    DELETED,
    FORWARDED,
    /** Only flag changes came from the server (EAS sync), not the message itself. */
    X_DELTA_ONLY,
    X_DOWNLOADED_FULL,
    X_DOWNLOADED_PARTIAL,
    /** The message is IBC-protected mail. */
    X_IBC_OLYM,
    /** The message is the IBC server's validation mail (register / forgotten password). */
    X_IBC_VALIDATE,
    /** The message is the certificate server's validation mail (X-WoSign-validateEmailCode). */
    X_WOSIGN_VALIDATE,
    X_SMIME_SIGNED,
    X_SMIME_ENCRYPTED,
    X_SMIME_ENCRYPTED_CHECK_SUCCESS,
    X_SMIME_ENCRYPTED_CHECK_FAIL,
    X_SMIME_SIGNED_CHECK_SUCCESS,
    X_SMIME_SIGNED_CHECK_FAIL
}
