package net.renrira.smail.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import net.renrira.smail.R;
import net.renrira.smail.helper.ContactsManager;
import net.renrira.smail.provider.ContactsProvider;

/**
 * The recipient picker over the app's own contacts: pinyin sections, search, the picked result.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactListActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(condition.call());
    }

    private void addContact(String name, String email) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("email", email);
        context.getContentResolver().insert(ContactsProvider.CONTENT_URI, values);
    }

    private static List<String> shownNames(ContactListActivity activity) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < activity.adapter.getCount(); i++) {
            names.add(((ContactsManager.Contact) activity.adapter.getItem(i)).name);
        }
        return names;
    }

    @Test
    public void listsByPinyinInitialSearchesAndReturnsThePick() throws Exception {
        addContact("张三", "zhangsan@example.com");
        addContact("Bob", "bob@example.com");
        addContact("李四", "lisi@example.com");
        addContact("42号", "desk42@example.com");

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ContactListActivity.launch(host);
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(ContactListActivity.REQUEST_CODE_PICK_CONTACTS, started.requestCode);

        ContactListActivity activity = Robolectric.buildActivity(ContactListActivity.class, started.intent)
                .setup().get();
        waitFor(() -> activity.adapter.getCount() == 4);
        assertEquals(Arrays.asList("Bob", "李四", "张三", "42号"), shownNames(activity));
        assertEquals("L", ((ContactsManager.Contact) activity.adapter.getItem(1)).getSortLetter());

        EditText search = (EditText) activity.findViewById(R.id.search_edit);
        search.setText("zh");
        assertEquals(Arrays.asList("张三"), shownNames(activity));
        search.setText("李");
        assertEquals(Arrays.asList("李四"), shownNames(activity));

        ListView list = (ListView) activity.findViewById(R.id.contact_list);
        list.performItemClick(activity.adapter.getView(0, null, list), 0, 0);
        assertEquals("已选择1人", activity.getTitle().toString());
        shadowOf(activity).clickMenuItem(R.id.action_done);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        ArrayList<ContactsManager.Contact> picked = result.getParcelableArrayListExtra(ContactListActivity.EXTRA_SELECTED);
        assertEquals(1, picked.size());
        assertEquals("lisi@example.com", picked.get(0).email);
    }

    @Test
    public void aContactWithoutANameGoesUnderHashAndANewContactIsListedOnce() throws Exception {
        addContact("Bob", "bob@example.com");
        addContact("", "blank@example.com");
        ContactListActivity activity = Robolectric.buildActivity(ContactListActivity.class).setup().get();
        waitFor(() -> activity.adapter.getCount() == 2);
        assertEquals("#", ((ContactsManager.Contact) activity.adapter.getItem(1)).getSortLetter());

        addContact("Carol", "carol@example.com");
        waitFor(() -> activity.adapter.getCount() >= 3);
        assertEquals(Arrays.asList("Bob", "Carol", ""), shownNames(activity));
    }
}
