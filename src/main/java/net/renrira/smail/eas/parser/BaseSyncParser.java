/*
 * Reads one sync response from a WBXML stream and reports whether another round is needed.
 * parseResponse walks the top-level tags, handing tag 22 to parseCommands and tag 6 to
 * parseResponses, which subclasses implement. It calls onSyncOk when a status forces the key back
 * to "0", and onSyncComplete once the loop ends. A changed key is written to the SyncFolder at
 * once and, if it came from tag 11, also to the local store folder of the same name through the
 * Account.
 */
package net.renrira.smail.eas.parser;

import java.io.IOException;
import java.io.InputStream;

import net.renrira.smail.Account;
import net.renrira.smail.helper.Logger;
import net.renrira.smail.mail.MessagingException;
import net.renrira.smail.mail.store.LocalFolder;
import net.renrira.smail.mail.store.SyncFolder;

public abstract class BaseSyncParser extends WbxmlParser {
    /**
     * Cleared at the start of parseResponse and set true only when more data was signalled without
     * any key change; read through isMoreAvailable.
     */
    private boolean moreAvailable;
    protected String syncKey = null;
    protected SyncFolder folder;
    protected Account application;

    public BaseSyncParser(InputStream in, SyncFolder folder, Account account) {
        super(in);
        this.folder = folder;
        this.application = account;
    }

    public String getSyncKey() {
        return syncKey;
    }

    /**
     * Calls nextTag(tag) and skips each element it returns until END comes back, so the rest of
     * the current element is consumed.
     */
    public void skipToTag(int tag) throws IOException {
        while (true) {
            if (nextTag(tag) != END) { //end
                skip();
            } else {
                break;
            }
        }
    }

    public abstract void parseCommands() throws IOException, SyncException, MessagingException;

    public abstract void parseResponses() throws IOException;

    public abstract void onSyncComplete();

    public abstract void onSyncOk();

    public boolean isMoreAvailable() {
        return moreAvailable;
    }

    @Override
    public boolean parseResponse() throws IOException, SyncException, MessagingException {
        this.moreAvailable = false;
        // The response must open with tag 5; any other first tag throws MissingSyncKeyException.
        if (nextTag(0) != 5) {
            throw new MissingSyncKeyException(this);
        }
        boolean sysKeyChanged = false;
        boolean newSyncKey = false;
        // Local flag, separate from the field, that becomes the return value.
        boolean moreAvailable = false;
        while (nextTag(0) != END) {
            if (tag == 15 || tag == 28) {
                // container tags are entered, their children are read by the next iterations
                continue;
            }
            if (tag == 14) {
                int s = readInt();
                Logger.e("Exchange", "parse status: %d", s);
                if (s != 1) {
                    // Status 3 or a bad key resets the key to "0" on the folder and asks for
                    // another round; e.g. status 3 alone returns true while isMoreAvailable stays
                    // false.
                    if ((s == 3) || (SyncStatus.isBadSyncKey(s))) {
                        moreAvailable = true;
                        syncKey = "0";
                        folder.setSyncKey(syncKey);
                        sysKeyChanged = true;
                        onSyncOk();
                    } else if (s == 16 || s == 5) {
                        throw new IOException();
                    } else if (s == 8 || s == 12) {
                        log("Sync: Unknown status: " + s);
                        throw new IOException();
                    } else if (s == 7) {
                        moreAvailable = true;
                    } else {
                        log("Sync: Unknown status: " + s);
                        throw new SyncException(s);
                    }
                }
            } else if (tag == 22) {
                parseCommands();
            } else if (tag == 6) {
                parseResponses();
            } else if (tag == 20) {
                moreAvailable = true;
            } else if (tag == 11) {
                // A folder whose stored key is "0" asks for another round; a new key equal to the
                // stored one changes nothing else.
                if (folder.getSyncKey().equals("0")) moreAvailable = true;
                String nKey = readString();
                log("oldkey: " + folder.getSyncKey() + ", newkey: " + nKey);
                if (!nKey.equals(folder.getSyncKey())) {
                    syncKey = nKey;
                    folder.setSyncKey(syncKey);
                    sysKeyChanged = true;
                    newSyncKey = true;
                }
            } else {
                skip();
            }
        }
        // E.g. tag 20 with no new key sets both the return value and the field to true.
        if (moreAvailable && !sysKeyChanged) {
            log("MoreAvailable but we have the same key: " + folder.getSyncKey());
            this.moreAvailable = true;
        }

        onSyncComplete();

        // Copies the new key to the local store folder. Failures there are printed and
        // rethrown as an IOException.
        if (newSyncKey) {
            try {
                // Only reached for a key from tag 11 that differs from the folder's; the "0" reset
                // is not copied here.
                LocalFolder localFolder = application.getLocalStore().getFolder(folder.getName());
                localFolder.setSyncKey(syncKey);
                if (localFolder.isOpen()) {
                    localFolder.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
                throw new IOException(e);
            }
        }

        if (moreAvailable) {
            log("MoreAvailable");
        }

        return moreAvailable;
    }
}
