package net.renrira.smail.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.List;

import net.renrira.smail.Account;
import net.renrira.smail.AccountManager;
import net.renrira.smail.ConversationItem;
import net.renrira.smail.R;
import net.renrira.smail.accountlist.ConversationListAdapter;
import net.renrira.smail.fragment.ConversationListFragment;
import net.renrira.smail.helper.Logger;
import net.renrira.smail.mail.MailMessage;
import net.renrira.smail.mail.MessagingException;
import net.renrira.smail.messaging.MessagingController;
import net.renrira.smail.provider.EmailProvider;
import net.renrira.smail.swipemenulistview.SwipeMenuListView;

/**
 * The messages of one thread, newest first. A message opens in the reader; swiping a row to the
 * left offers delete. The list follows the store and the screen closes when the thread is empty.
 */
public class EmailSubjectActivity extends K9Activity implements AdapterView.OnItemClickListener {
    private static final String EXTRA_ACCOUNT_UUID = "account_uuid";
    private static final String EXTRA_FOLDER_NAME = "folder_name";
    private static final String EXTRA_THREAD_ID = "thread_id";
    /** Columns of the thread cursor, see ConversationListFragment.PROJECTION_WITHOUT_THREAD_COUNT. */
    private static final int COLUMN_UID = 1;
    private static final int COLUMN_FOLDER_ID = 13;
    private static final int COLUMN_NAME = 15;

    SwipeMenuListView messageListView;
    ConversationListAdapter messageAdapter;
    private Account account;

    /**
     * Opens the thread whose root message has the id threadId. The folder choices and the uid are
     * not needed here.
     */
    public static void start(Activity activity, String folderName, String[] folderChoices, String[] folderNames,
                             String accountUuid, String uid, String threadId) {
        Intent intent = new Intent(activity, EmailSubjectActivity.class);
        intent.putExtra(EXTRA_ACCOUNT_UUID, accountUuid);
        intent.putExtra(EXTRA_FOLDER_NAME, folderName);
        intent.putExtra(EXTRA_THREAD_ID, threadId);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_subject_layout);
        Intent intent = getIntent();
        account = AccountManager.getInstance(this).getAccount(intent.getStringExtra(EXTRA_ACCOUNT_UUID));
        setTitle(ConversationItem.getFolderDisplayName(this, account, intent.getStringExtra(EXTRA_FOLDER_NAME)));

        Uri uri = Uri.withAppendedPath(EmailProvider.CONTENT_URI,
                "account/" + account.getUuid() + "/thread/" + intent.getStringExtra(EXTRA_THREAD_ID));
        // the thread's messages in this folder, so one deleted to the trash leaves the list
        Cursor cursor = getContentResolver().query(uri, ConversationListFragment.PROJECTION_WITHOUT_THREAD_COUNT,
                "name = ?", new String[] { intent.getStringExtra(EXTRA_FOLDER_NAME) }, "date DESC, id DESC");
        // requeried on every change of the store
        messageAdapter = new ConversationListAdapter(this, cursor, true);
        messageAdapter.setAccount(account);

        messageListView = (SwipeMenuListView) findViewById(R.id.list);
        messageListView.setMenuCreator(new DeleteMenuCreator(this));
        messageListView.setOnMenuItemClickListener(new SwipeMenuItemClickHandler(this));
        messageListView.setOnItemClickListener(this);
        messageListView.setAdapter(messageAdapter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        messageAdapter.changeCursor(null);
    }

    /** The stored message of the row at that adapter position, or null if it cannot be read. */
    MailMessage select(int position) {
        Cursor cursor = (Cursor) messageAdapter.getItem(position);
        try {
            return account.getLocalStore().getFolderById(cursor.getLong(COLUMN_FOLDER_ID))
                    .getMessage(cursor.getString(COLUMN_UID));
        } catch (MessagingException e) {
            Logger.e("secmail", "Reading the message failed", e);
            return null;
        }
    }

    void deleteMessages(List<MailMessage> messages) {
        MessagingController.getInstance(getApplication()).deleteMessages(messages, null);
    }

    /** Opens the reader on the message, with the whole thread to page through. */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Cursor cursor = messageAdapter.getCursor();
        ArrayList<String> accountUuids = new ArrayList<String>();
        ArrayList<String> folderNames = new ArrayList<String>();
        ArrayList<String> uids = new ArrayList<String>();
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            accountUuids.add(account.getUuid());
            folderNames.add(cursor.getString(COLUMN_NAME));
            uids.add(cursor.getString(COLUMN_UID));
        }
        MessageListBySubject.startWithPosition(this, getTitle().toString(), accountUuids, folderNames, uids,
                position - messageListView.getHeaderViewsCount());
    }
}
