/*
 * Enumerates the three recipient kinds: TO, CC and BCC.
 */
package net.renrira.smail.mail;

public enum RecipientType {
    TO,
    CC,
    BCC
}
