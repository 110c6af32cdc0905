/*
 * Outcomes of applying a provider configuration to an account.
 */
package net.renrira.smail.mail;

public enum ChangeType
{
    NO_CHANGE,
    CHANGED,
    PROTOCOL_CHANGE,
    NOT_FOUND;

}
