/*
 * Names the two directions of server settings: incoming and outgoing.
 */
package net.renrira.smail.activity.setup;

public enum ServerType
{
    INCOMING,
    OUTGOING
}
