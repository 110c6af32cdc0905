/*
 * Writes each string through Logger.e under the "secmail" tag; enabled is a public static switch.
 */
package net.renrira.smail.mail.eas;

import net.renrira.smail.helper.Logger;

public class SecureLogger {
    public static boolean enabled = false;

    public static void log(String str) {
        Logger.e("secmail", str);
    }
}
