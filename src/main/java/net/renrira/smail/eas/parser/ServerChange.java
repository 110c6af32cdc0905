/*
 * Holds one changed message's server id and its read and flagged deltas, where null means the flag
 * is unchanged.
 */
package net.renrira.smail.eas.parser;

class ServerChange
{
    String id;
    Boolean seen;
    Boolean flagged;
    final EmailSyncParser parser;
    
    ServerChange(EmailSyncParser parser,String id, Boolean seen, Boolean flagged)
    {
    	this.parser = parser;
        this.id = id;
        this.seen = seen;
        this.flagged = flagged;
    }
}
