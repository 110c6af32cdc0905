package net.renrira.smail.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import net.renrira.smail.Account;
import net.renrira.smail.AccountManager;
import net.renrira.smail.R;
import net.renrira.smail.accountlist.AccountListAdapter;
import net.renrira.smail.activity.setup.AccountSetupLogin;
import net.renrira.smail.activity.setup.MainSetupActivity;
import net.renrira.smail.messaging.MessagingController;

/**
 * Home screen: the unified inbox, unread and starred rows with their counts, then each account
 * with its folders. On resume the folder lists are read from the local stores; after the first
 * load, and while an account has no folders, they are fetched from the servers (refresh).
 */
public class AccountListActivity extends K9Activity implements View.OnClickListener {
    private static final String EXTRA_EXIT = "exit";
    /** Sent by the message lists when their data changes. */
    private static final String ACTION_CURSOR_UPDATE = "cursor_update";

    AccountManager accountManager;
    AccountListAdapter accountAdapter;
    AdapterView.OnItemClickListener onItemClickListener;
    ListView listView;
    TextView allInboxUnreadView;
    TextView unreadUnreadView;
    TextView starUnreadView;
    /** True until the folders of every account have been shown once; MessageListHolder then refreshes. */
    boolean started;
    private final AccountListListener listener = new AccountListListener(this);
    private final AccountListReceiver receiver = new AccountListReceiver(this);

    /** Shows the home screen, with the account just added, in place of the screens of the task. */
    public static void launchAddAccount(Activity activity) {
        activity.startActivity(createIntent(activity, false));
    }

    /** After the last account is gone: the home screen, finding no account, starts the login. */
    public static void launchLogin(Activity activity) {
        activity.startActivity(createIntent(activity, false));
    }

    /** Closes every screen of the app. */
    public static void exitApp(Activity activity) {
        activity.startActivity(createIntent(activity, true));
    }

    private static Intent createIntent(Activity activity, boolean exit) {
        Intent intent = new Intent(activity, AccountListActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra(EXTRA_EXIT, exit);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        accountManager = AccountManager.getInstance(this);
        if (getIntent().getBooleanExtra(EXTRA_EXIT, false)) {
            finish();
            return;
        }
        if (accountManager.getAccounts().length == 0) {
            AccountSetupLogin.startNewAccount(this);
            finish();
            return;
        }
        setContentView(R.layout.activity_account_list);
        listView = (ListView) findViewById(R.id.list_view);

        View header = View.inflate(this, R.layout.activity_account_list_item_header_layout, null);
        allInboxUnreadView = (TextView) header.findViewById(R.id.all_inbox_unread_view);
        unreadUnreadView = (TextView) header.findViewById(R.id.unread_unread_view);
        starUnreadView = (TextView) header.findViewById(R.id.star_unread_view);
        AccountFilterClickListener filterClickListener = new AccountFilterClickListener(this);
        header.findViewById(R.id.all_mail).setOnClickListener(filterClickListener);
        header.findViewById(R.id.unread_mail).setOnClickListener(filterClickListener);
        header.findViewById(R.id.star_mail).setOnClickListener(filterClickListener);
        // The header takes list position 0; the adapter's onItemClick shifts positions by one.
        listView.addHeaderView(header, null, false);

        View footer = View.inflate(this, R.layout.account_list_footer_layout, null);
        footer.findViewById(R.id.plus_layout).setOnClickListener(this);
        listView.addFooterView(footer, null, false);

        accountAdapter = new AccountListAdapter();
        accountAdapter.setActivity(this);
        onItemClickListener = accountAdapter;
        listView.setAdapter(accountAdapter);
        listView.setOnItemClickListener(onItemClickListener);
        started = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        MessagingController.getInstance(getApplication()).addListener(listener);
        registerReceiver(receiver, new IntentFilter(ACTION_CURSOR_UPDATE));
        accountAdapter.removeMissingAccounts();
        new Thread(new AccountRefreshTask(this)).start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MessagingController.getInstance(getApplication()).removeListener(listener);
        unregisterReceiver(receiver);
    }

    /** Fetches the folder lists of every account from its server; they arrive through the listener. */
    void refresh() {
        MessagingController controller = MessagingController.getInstance(getApplication());
        for (Account account : accountManager.getAccounts()) {
            controller.listFolders(account, true, listener);
        }
    }

    /** Shows the account with these folders once their counts are read; callable from any thread. */
    void onFoldersLoaded(Account account, List folders) {
        new MessageListHolder(this, account, folders).execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_setting, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /** The settings. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_settings) {
            MainSetupActivity.start(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The add-account footer. */
    @Override
    public void onClick(View view) {
        AccountSetupLogin.startNewAccount(this);
    }
}
