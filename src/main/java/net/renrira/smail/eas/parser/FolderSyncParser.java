/*
 * Parses a folder-hierarchy sync reply, stores the new sync key on the account, and sorts folder
 * entries into added, updated and deleted lists that callers read through the getters.
 * parseResponse drives the whole parse: it checks the root tag, handles the status, saves the key,
 * and walks the folder block through parseFolders. In check-only mode no key is ever saved, and
 * reaching the folder block ends the parse before any folder is read. A bad sync key resets the
 * stored key to "0" and makes parseResponse return true.
 */
package net.renrira.smail.eas.parser;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.renrira.smail.Account;
import net.renrira.smail.AccountManager;
import net.renrira.smail.helper.Logger;

/**
 * Parse the result of a FolderSync command
 * 
 */
public class FolderSyncParser extends WbxmlParser { 
    private Account account;
    private  List<FolderInfo> addedFolders = new ArrayList<FolderInfo>();
    private  List<FolderInfo> updatedFolders = new ArrayList<FolderInfo>();
    private  List<FolderInfo> deletedFolders= new ArrayList<FolderInfo>();
    private final boolean checkOnly;
    /**
     * Only added folders whose type is in this list are kept; updates and deletions are not
     * filtered by type.
     */
    public static final List<Integer> folderTypes = Arrays.asList(
            2,
            3,
            4,
            5,
            12
    );
    private Context context;
    public static final String TAG = "FolderSyncParser";

    public FolderSyncParser(Context context,InputStream in, Account account, boolean checkOnly) {
        super(in);
        this.account = account;
        this.checkOnly = checkOnly;
        this.context = context;
    }

    /**
     * Persists the key through the account manager on every call, unless checkOnly is set.
     */
    private void saveSyncKey(String key) {
        if (!checkOnly) {
            account.setSyncKey(key);
            account.save(AccountManager.getInstance(context));
        }
    }

    private void parseFolders() throws IOException {
        while (nextTag(462) != END) {
            if (tag == 463) {
            	parseAddedFolder();
            } else if (tag == 464) {
                parseDeletedFolder();
            } else if (tag == 465) {
            	parseUpdatedFolder();
            } else if (tag == 471) {
                // An integer child of the folder block is read and discarded.
                readInt();
            } else {
                skip();
            }
        }
    }
    /**
     * parse the added folders 
     */
    private void parseAddedFolder() throws IOException{
    	String folderId = null;
        String parentId = null;
        String displayName = null;
        // The type starts at 0, which is not in folderTypes, so an entry without a type tag is
        // dropped.
        int type = 0;
    	while (nextTag(463) != END) {
            switch (tag) {
            case 455:
                displayName = readString();
                break;
            case 456:
                folderId = readString();
                break;
            case 457:
                parentId = readString();
                break;
            case 458:
                type = readInt();
                break;
            default:
                skip();
            }
        }
    	if (folderTypes.contains(type)) {
            addedFolders.add(new FolderInfo(displayName, folderId, parentId, type));
        }
    }
    /**
     * Parse the updated folders
     */
    private void parseUpdatedFolder() throws IOException{
    	String folderId = null;
        String parentId = null;
        String displayName = null;
    	while (nextTag(465) != END) {
            switch (tag) {
            case 455:
                displayName = readString();
                break;
            case 456:
                folderId = readString();
                break;
            case 457:
                parentId = readString();
                break;
            default:
                skip();
            }
        }
    	// An update needs an id plus a new name or a new parent; the type is passed as 0 because
    	// no type tag is read here.
    	if (folderId != null && (displayName != null || parentId != null)) {
            updatedFolders.add(new FolderInfo(displayName, folderId, parentId,0));
        }
    }
    /**
     * Parse the deleted folders
     */
    private void parseDeletedFolder() throws IOException{
    	String folderId = null;
    	while (nextTag(464) != END) {
            switch (tag) {
            case 456:
                folderId = readString();
                break;
            default:
                skip();
            }
        }
    	// A deletion needs only an id; its name and parent are null.
    	if (folderId != null) {
            deletedFolders.add(new FolderInfo(null,folderId, null,0));
        }
    }

    public List<FolderInfo> getAddedFolders(){
    	return addedFolders;
    }
    public List<FolderInfo> getUpdatedFolders(){
    	return updatedFolders;
    }
    public List<FolderInfo> getDeletedFolders(){
    	return deletedFolders;
    }
    /**
     * Parse the server's response to our FolderSync request
     * @return true if the folder hierarchy was reset because of a bad sync key, false otherwise
     */
    @Override
    public boolean parseResponse() throws IOException, SyncException {
        boolean changes = false;
        if (nextTag(0) != 470) {
            throw new EasParserException(this);
        }
        // After a reset, later sync keys in the same response are not saved, so the stored key
        // stays "0".
        boolean isHierarchyReset = false;
        while (nextTag(0) != END) {
            if (tag == 460) {
                int status = readInt();
                // A non-1 status that is unrecoverable or access-denied throws SyncException with
                // that status. Status 9 or a sync-key error resets the key. Any other value throws
                // EasParserException.
                if (status != 1) {
                	if (CommandStatus.isUnrecoverable(status) || CommandStatus.isDeniedAccess(status)) {
                		Logger.e(TAG, "FolderSync: Unknown status: " + status);
                        throw new SyncException(status);
                	}
                    if (status == 9 || CommandStatus.isSyncKeyError(status)) {
                        saveSyncKey("0");
                        changes = true;
                        Logger.e(TAG, "Bad sync key; RESET and delete all folders");
                        isHierarchyReset = true;
                        
                    } else
                        throw new EasParserException(this, "Folder status error");
                }
            } else if (tag == 466) {
                String syncKey = readString();
                if(syncKey != null){
                	if (isHierarchyReset == false)
                		saveSyncKey(syncKey);
                }
            } else if (tag == 462) {
                // In check-only mode the loop ends at the folder block, so tags after it are never
                // read.
                if (checkOnly) {
                    break;
                }
                parseFolders();
            } else {
                // Ignore other tags at the top level
                skip();
            }
        }
        return changes;
    }
}
