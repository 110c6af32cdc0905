package net.renrira.smail.eas.parser;

/**
 * Status values of a Sync response.
 */
public class SyncStatus {
    public static final int INVALID_SYNC_KEY = 3;

    /** The server does not know the sync key the request sent; the folder must sync from "0". */
    public static boolean isBadSyncKey(int status) {
        return status == INVALID_SYNC_KEY;
    }
}
