/*
 * Carries a numeric status code and an optional message, which is null with the one-argument
 * constructor; BaseSyncParser throws it with the code of an unhandled status.
 */
package net.renrira.smail.eas.parser;

import net.renrira.smail.mail.eas.EasException;

public class SyncException extends EasException {
    private static final long serialVersionUID = 1L;
    public final int statusCode;
    public final String statusMessage;

    public SyncException(int statusCode) {
        this.statusCode = statusCode;
        this.statusMessage = null;
    }

    public SyncException(int statusCode, String statusMessage) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
    }
}
