/*
 * Five folder class constants, with NONE and NO_CLASS kept as distinct values.
 */
package net.renrira.smail.mail;

public enum FolderClass
{
    NONE,
    NO_CLASS,
    INHERITED,
    FIRST_CLASS,
    SECOND_CLASS;
}
