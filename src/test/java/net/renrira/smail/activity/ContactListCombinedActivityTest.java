package net.renrira.smail.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.qihoo360.byod.info.ByodInfoProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.renrira.smail.Account;
import net.renrira.smail.AccountManager;
import net.renrira.smail.R;
import net.renrira.smail.helper.ContactsManager;
import net.renrira.smail.mail.EmailAddress;
import net.renrira.smail.provider.ContactsProvider;
import net.renrira.smail.provider.GroupContactsProvider;
import net.renrira.smail.stubs.WebmailServer;
import net.renrira.smail.view.ContactListView;
import net.renrira.smail.view.pulltorefresh.PullToRefreshListView;

/**
 * The three-page recipient picker: frequent contacts, the device-management app's contacts (its
 * provider stand-in) and the webmail address book (the webmail stand-in), and the picked result.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactListCombinedActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private WebmailServer webmail;

    @Before
    public void setUp() throws Exception {
        webmail = new WebmailServer();
        System.setProperty("secmail.webmail.server", webmail.baseUrl());
        ProviderInfo info = new ProviderInfo();
        info.authority = "com.qihoo360.byod.info";
        info.packageName = "com.qihoo360.byod";
        info.name = ByodInfoProvider.class.getName();
        shadowOf(context.getPackageManager()).addOrUpdateProvider(info);
        Robolectric.setupContentProvider(ByodInfoProvider.class, "com.qihoo360.byod.info");
    }

    @After
    public void tearDown() {
        ByodInfoProvider.clear();
        System.clearProperty("secmail.webmail.server");
        webmail.stop();
    }

    private static ListView listOf(ContactListView page) {
        return ((PullToRefreshListView) page.findViewById(R.id.contact_list)).getRefreshableView();
    }

    /** The e-mail addresses a page shows, past the pull-to-refresh header. */
    static List<String> shown(ContactListView page) {
        ListAdapter adapter = listOf(page).getAdapter();
        List<String> emails = new ArrayList<String>();
        for (int i = 1; i < adapter.getCount(); i++) {
            emails.add(((ContactsManager.Contact) adapter.getItem(i)).email);
        }
        return emails;
    }

    /** The account alice@secmail.test with that password. */
    private Account account(String password) {
        AccountManager manager = AccountManager.getInstance(context);
        Account account = manager.newAccount();
        account.setEmail("alice@secmail.test");
        account.setPassword(password);
        account.save(manager);
        return account;
    }

    /** The picker for alice@secmail.test with that password, bob@example.com ticked already. */
    private ContactListCombinedActivity open(String password) {
        Intent intent = new Intent(context, ContactListCombinedActivity.class)
                .putExtra(ContactListCombinedActivity.EXTRA_ACCOUNT_UUID, account(password).getUuid())
                .putStringArrayListExtra(ContactListCombinedActivity.EXTRA_CONTACT_SELECTED,
                        new ArrayList<String>(Arrays.asList("bob@example.com")));
        return Robolectric.buildActivity(ContactListCombinedActivity.class, intent).setup().get();
    }

    @Test
    public void showsTheThreeSourcesAndReturnsTheSelection() throws Exception {
        ContentValues frequent = new ContentValues();
        frequent.put("name", "Bob");
        frequent.put("email", "bob@example.com");
        context.getContentResolver().insert(ContactsProvider.CONTENT_URI, frequent);
        ByodInfoProvider.addContact("赵六", "zhaoliu@byod.test", "liu@byod.test");
        ByodInfoProvider.addContact("NoMail");
        webmail.addUser("alice@secmail.test", "secret");
        webmail.addAddress("钱七", "qianqi@secmail.test");
        ContactListCombinedActivity activity = open("secret");
        List<ContactListView> pages = activity.pagerAdapter.mListViews;
        assertEquals(3, pages.size());
        ContactListActivityTest.waitFor(() -> shown(pages.get(0)).size() == 1 && shown(pages.get(1)).size() == 3
                && shown(pages.get(2)).size() == 1);
        assertEquals(Arrays.asList("bob@example.com"), shown(pages.get(0)));
        assertTrue(shown(pages.get(1)).containsAll(Arrays.asList("zhaoliu@byod.test", "liu@byod.test", "暂无邮箱")));
        assertEquals(Arrays.asList("qianqi@secmail.test"), shown(pages.get(2)));
        assertEquals(Arrays.asList("querydomain", "user:login", "oab:listEx"), webmail.requests);
        try (Cursor cached = context.getContentResolver().query(GroupContactsProvider.CONTENT_URI,
                new String[] { "name" }, "owner = ? and type = ?", new String[] { "alice@secmail.test", "group" }, null)) {
            assertEquals(1, cached.getCount());
        }

        ListView serverList = listOf(pages.get(2));
        serverList.performItemClick(serverList.getAdapter().getView(1, null, serverList), 1, 0);
        shadowOf(activity).clickMenuItem(R.id.action_done);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        List<String> picked = new ArrayList<String>();
        for (ContactsManager.Contact contact : shadowOf(activity).getResultIntent()
                .<ContactsManager.Contact>getParcelableArrayListExtra(ContactListCombinedActivity.EXTRA_CONTACT_SELECTED)) {
            picked.add(contact.email);
        }
        assertEquals(Arrays.asList("bob@example.com", "qianqi@secmail.test"), picked);
    }

    @Test
    public void aRefusedWebmailLoginShowsTheServerPageAsFailed() throws Exception {
        webmail.addUser("alice@secmail.test", "secret");
        webmail.addAddress("钱七", "qianqi@secmail.test");
        ContactListCombinedActivity activity = open("wrong");
        TextView empty = (TextView) activity.pagerAdapter.mListViews.get(2).findViewById(R.id.nocontact);
        ContactListActivityTest.waitFor(() -> webmail.requests.contains("user:login")
                && activity.getString(R.string.pager_nocontacts_fail).equals(empty.getText().toString()));
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertTrue(shown(activity.pagerAdapter.mListViews.get(2)).isEmpty());
        assertFalse(webmail.requests.contains("oab:listEx"));
    }

    @Test
    public void theComposersAddButtonOpensTheServerPageWithTheFieldsAddressesTicked() throws Exception {
        webmail.addUser("alice@secmail.test", "secret");
        webmail.addAddress("钱七", "qianqi@secmail.test");
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        MessageCompose.actionCompose(launcher, account("secret"), new EmailAddress("qianqi@secmail.test", "钱七"));
        MessageCompose compose = Robolectric.buildActivity(MessageCompose.class,
                shadowOf(launcher).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        compose.findViewById(R.id.add_to).performClick();
        ContactListCombinedActivity picker = Robolectric.buildActivity(ContactListCombinedActivity.class,
                shadowOf(compose).getNextStartedActivity()).setup().get();
        ContactListView server = picker.pagerAdapter.mListViews.get(2);
        ContactListActivityTest.waitFor(() -> shown(server).size() == 1);
        assertEquals(new HashSet<ContactsManager.Contact>(Arrays.asList(
                new ContactsManager.Contact("钱七", "qianqi@secmail.test", null))), server.getSelected());
    }
}
