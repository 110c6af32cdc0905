/*
 * Two constants telling whether a folder holds folders or holds messages.
 */
package net.renrira.smail.mail;

public enum FolderType
{
    HOLDS_FOLDERS,
    HOLDS_MESSAGES;


}
