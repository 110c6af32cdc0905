/*
 * Enumerates five fetch items; FetchProfile collects them as an ordered list.
 */
package net.renrira.smail.mail;

public enum FetchItem
{
    FLAGS,
    ENVELOPE,
    STRUCTURE,
    BODY_SANE,
    BODY;
}
