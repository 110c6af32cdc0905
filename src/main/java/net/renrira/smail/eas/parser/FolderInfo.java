package net.renrira.smail.eas.parser;

/**
 * A folder of a FolderSync response. Fields the server did not send are null (type 0).
 */
public class FolderInfo {
    public final String displayName;
    /** The folder's id on the server, the CollectionId of Sync requests. */
    public final String serverId;
    /** "0" for a top-level folder. */
    public final String parentId;
    /** 2 inbox, 3 drafts, 4 deleted items, 5 sent items, 12 a user's mail folder. */
    public final int type;

    public FolderInfo(String displayName, String serverId, String parentId, int type) {
        this.displayName = displayName;
        this.serverId = serverId;
        this.parentId = parentId;
        this.type = type;
    }
}
