/*
 * Checked exception with no message or fields; SyncException extends it.
 */
package net.renrira.smail.mail.eas;

public class EasException extends Exception {
    private static final long serialVersionUID = 5894556952470989968L;
}
