package net.renrira.smail.mail.store;

/**
 * A command queued in the local store to be run against the server later, e.g. emptying the
 * trash while offline.
 */
public class SyncCommand {
    /** Row id in the pending_commands table; -1 until the command is stored. */
    long id = -1;
    public String command;
    public String[] arguments;
}
