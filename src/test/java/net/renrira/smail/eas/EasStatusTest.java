package net.renrira.smail.eas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.renrira.smail.Account;
import net.renrira.smail.AccountManager;
import net.renrira.smail.eas.parser.EasParserException;
import net.renrira.smail.eas.parser.EmailSyncParser;
import net.renrira.smail.eas.parser.FolderSyncParser;
import net.renrira.smail.eas.parser.MissingSyncKeyException;
import net.renrira.smail.eas.parser.SyncException;
import net.renrira.smail.eas.parser.WbxmlSerializer;
import net.renrira.smail.mail.FolderType;
import net.renrira.smail.mail.store.ExchangeStore;
import net.renrira.smail.mail.store.SyncFolder;

/** Status codes of Sync and FolderSync answers: which reset the sync key and which fail. */
@RunWith(RobolectricTestRunner.class)
public class EasStatusTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private Account account() {
        Account account = AccountManager.getInstance(context).newAccount();
        account.setEmail("alice@example.com");
        account.setStoreUri("eas://alice:secret@127.0.0.1:1");
        account.setTransportUri(account.getStoreUri());
        return account;
    }

    private static byte[] syncAnswer(String key, String status) {
        WbxmlSerializer s = new WbxmlSerializer().start(5).start(28).start(15);
        if (key != null) {
            s.data(11, key);
        }
        return s.data(18, "1").data(14, status).end().end().end().toByteArray();
    }

    private static boolean parse(byte[] answer, SyncFolder folder, Account account) throws Exception {
        return new EmailSyncParser(new ByteArrayInputStream(answer), folder, account).parseResponse();
    }

    @Test
    public void syncStatusesResetTheKeyOrFail() throws Exception {
        Account account = account();
        account.getLocalStore().getFolder("INBOX").create(FolderType.HOLDS_MESSAGES);
        SyncFolder folder = ((ExchangeStore) account.getRemoteStore()).getFolder("INBOX");
        folder.setSyncKey("k5");

        assertFalse(parse(syncAnswer("k6", "1"), folder, account));
        assertEquals("k6", folder.getSyncKey());
        assertEquals("k6", account.getLocalStore().getFolder("INBOX").getSyncKey());

        assertTrue("an invalid sync key asks for another round", parse(syncAnswer(null, "3"), folder, account));
        assertEquals("0", folder.getSyncKey());

        folder.setSyncKey("k7");
        for (String status : new String[] { "5", "8", "12", "16" }) {
            try {
                parse(syncAnswer(null, status), folder, account);
                fail("status " + status + " was taken as success");
            } catch (IOException expected) {
            }
        }
        try {
            parse(syncAnswer(null, "4"), folder, account);
            fail("a protocol error was taken as success");
        } catch (SyncException expected) {
            assertEquals(4, expected.statusCode);
        }
        try {
            parse(new WbxmlSerializer().start(470).end().toByteArray(), folder, account);
            fail("an answer that is not a Sync answer was read");
        } catch (MissingSyncKeyException expected) {
        }
        assertEquals("k7", folder.getSyncKey());
    }

    @Test
    public void folderSyncErrorsFailAndAResetKeepsKeyZero() throws Exception {
        Account account = account();
        account.setSyncKey("h1");
        try {
            new FolderSyncParser(context, new ByteArrayInputStream(new WbxmlSerializer().start(470).data(460, "142")
                    .data(466, "h2").end().toByteArray()), account, false).parseResponse();
            fail("a device that needs provisioning was not reported");
        } catch (SyncException expected) {
            assertEquals(142, expected.statusCode);
        }
        for (byte[] answer : new byte[][] { new WbxmlSerializer().start(470).data(460, "6").end().toByteArray(),
                new WbxmlSerializer().start(5).end().toByteArray() }) {
            try {
                new FolderSyncParser(context, new ByteArrayInputStream(answer), account, false).parseResponse();
                fail("a bad FolderSync answer was read");
            } catch (EasParserException expected) {
            }
        }
        assertEquals("h1", account.getSyncKey());

        assertTrue(new FolderSyncParser(context, new ByteArrayInputStream(new WbxmlSerializer().start(470)
                .data(460, "135").data(466, "h3").end().toByteArray()), account, false).parseResponse());
        assertEquals("the next FolderSync must start over", "0", account.getSyncKey());
        new FolderSyncParser(context, new ByteArrayInputStream(new WbxmlSerializer().start(470).data(460, "1")
                .data(466, "h4").end().toByteArray()), account, true).parseResponse();
        assertEquals("a check must not store the key", "0", account.getSyncKey());
    }
}
