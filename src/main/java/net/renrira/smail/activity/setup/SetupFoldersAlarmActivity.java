/*
 * Builds the folder list the alarm screen shows: the inbox first, then each local folder whose
 * name is not one of the account's special folders. It gives this activity to FolderListAdapter
 * for the ListView. The account is saved in onPause, each time the screen loses the foreground.
 */
package net.renrira.smail.activity.setup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.renrira.smail.Account;
import net.renrira.smail.AccountManager;
import net.renrira.smail.R;
import net.renrira.smail.activity.K9Activity;
import net.renrira.smail.mail.MessagingException;
import net.renrira.smail.mail.store.LocalFolder;

/**
 * The folders of one account whose new mail raises the alarm: the inbox always, the others as
 * checked. The account is saved when the screen is left.
 */
public class SetupFoldersAlarmActivity extends K9Activity {
    private static final String EXTRA_ACCOUNT = "uuid";

    Account account;
    /** The inbox first, then the account's other folders that receive mail. */
    List<String> folderNames = new ArrayList<String>();

    public static void start(Context context, String accountUuid) {
        Intent intent = new Intent(context, SetupFoldersAlarmActivity.class);
        intent.putExtra(EXTRA_ACCOUNT, accountUuid);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup_folders_alarm);
        setTitle(R.string.title_activity_setup_folders_alarm);
        account = AccountManager.getInstance(this).getAccount(getIntent().getStringExtra(EXTRA_ACCOUNT));
        // The inbox is added before the loop so it always heads the list. It is also in the
        // special list, so the loop cannot add it a second time.
        folderNames.add(account.getInboxFolderName());
        List<String> special = Arrays.asList(account.getInboxFolderName(), account.getOutboxFolderName(),
                account.getLanxinFolderName(), account.getDraftsFolderName(), account.getSentFolderName(),
                account.getTrashFolderName(), account.getSpamFolderName());
        try {
            for (LocalFolder folder : account.getLocalStore().getFolders(false)) {
                // For example, local folders INBOX, Sent and Work, with Sent as the sent folder
                // and INBOX as the inbox, give INBOX then Work.
                if (!special.contains(folder.getName())) {
                    folderNames.add(folder.getName());
                }
            }
        } catch (MessagingException e) {
            // A store failure leaves only the inbox in the list, and the screen is still shown.
            e.printStackTrace();
        }
        ((ListView) findViewById(R.id.folderList)).setAdapter(new FolderListAdapter(this));
    }

    @Override
    protected void onPause() {
        super.onPause();
        account.save(AccountManager.getInstance(this));
    }
}
