/*
 * Checks TaskCanceller's helpers. These cover byte counts shown in the largest unit reached, file
 * and directory sizes summed recursively and scaled to a unit, relative-time labels, and host and
 * port field checks. They also cover account lookup by address and GMT timestamp parsing. Tests
 * that change the default time zone rely on restoreZone to put back the zone captured when the
 * test instance was created.
 */
package net.renrira.smail.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.renrira.smail.Account;
import net.renrira.smail.AccountManager;

@RunWith(RobolectricTestRunner.class)
public class TaskCancellerTest {
    private static final long MINUTE = 60 * 1000L, HOUR = 60 * MINUTE, DAY = 24 * HOUR;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Captured when the instance is created, before any test changes the default zone.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void fileSizeTextTakesTheLargestUnitReached() {
        // Zero prints as "0B" without decimals, while 1023 keeps two decimals in bytes.
        assertEquals("0B", TaskCanceller.formatFileSize(0));
        assertEquals("1023.00B", TaskCanceller.formatFileSize(1023));
        assertEquals("1.00KB", TaskCanceller.formatFileSize(1024));
        // 1536 / 1024 = 1.5, shown as "1.50KB".
        assertEquals("1.50KB", TaskCanceller.formatFileSize(1536));
        assertEquals("1.00MB", TaskCanceller.formatFileSize(1 << 20));
        assertEquals("1.00GB", TaskCanceller.formatFileSize(1 << 30));
        // 5L keeps the shift in long; 5 << 30 in int would overflow.
        assertEquals("5.00GB", TaskCanceller.formatFileSize(5L << 30));
    }

    @Test
    public void fileSizesAreSummedOverDirectoriesAndScaledToTheUnit() throws Exception {
        // 1024 bytes at the top and 512 in a subdirectory, so the recursive total is 1536.
        File dir = tmp.newFolder("cache");
        Files.write(new File(dir, "a").toPath(), new byte[1024]);
        File sub = new File(dir, "sub");
        sub.mkdir();
        Files.write(new File(sub, "b").toPath(), new byte[512]);

        assertEquals(1536.0, TaskCanceller.getFileSize(dir.getPath(), TaskCanceller.UNIT_BYTE), 0);
        assertEquals(1.5, TaskCanceller.getFileSize(dir.getPath(), TaskCanceller.UNIT_KB), 0);
        // In MB, 1536 bytes come out as exactly 0.0 and not about 0.0015; an unknown unit such as
        // 99 also gives 0.0.
        assertEquals(0.0, TaskCanceller.getFileSize(dir.getPath(), TaskCanceller.UNIT_MB), 0);
        assertEquals(0.0, TaskCanceller.getFileSize(dir.getPath(), 99), 0);
        // A path to a plain file is measured as well as a directory.
        assertEquals(512.0, TaskCanceller.getFileSize(new File(sub, "b").getPath(), TaskCanceller.UNIT_BYTE), 0);
        assertEquals(1536, TaskCanceller.getPathSize(dir.getPath()));
        assertEquals("1.50KB", TaskCanceller.getPathSizeText(dir.getPath()));
        // A path that does not exist has size 0.
        assertEquals(0, TaskCanceller.getPathSize(new File(dir, "missing").getPath()));
    }

    @Test
    public void relativeTimeStepsFromJustNowToADate() {
        // UTC keeps the day boundaries of the assertions in line with the millisecond arithmetic.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        long now = System.currentTimeMillis();
        // One day back and two days back each get their own label, 3 to 9 days a day count, and 10
        // days back or any future day a yyyy-MM-dd date.
        assertEquals("昨天", TaskCanceller.formatRelativeTime(now - DAY));
        assertEquals("前天", TaskCanceller.formatRelativeTime(now - 2 * DAY));
        assertEquals("3天前", TaskCanceller.formatRelativeTime(now - 3 * DAY));
        assertEquals("9天前", TaskCanceller.formatRelativeTime(now - 9 * DAY));
        assertEquals(DateUtils.formatDate("yyyy-MM-dd", new java.util.Date(now - 10 * DAY)),
                TaskCanceller.formatRelativeTime(now - 10 * DAY));
        assertEquals(DateUtils.formatDate("yyyy-MM-dd", new java.util.Date(now + DAY)),
                TaskCanceller.formatRelativeTime(now + DAY));

        // Within today: only checked when today has already lasted long enough.
        if (now % DAY > 3 * HOUR) {
            // Within 30 seconds either way counts as just now. Five minutes and one second shows 5
            // minutes, so minutes round down; two hours and one second shows 2 hours.
            assertEquals("刚刚", TaskCanceller.formatRelativeTime(now - 30 * 1000));
            assertEquals("刚刚", TaskCanceller.formatRelativeTime(now + 30 * 1000));
            assertEquals("5分钟前", TaskCanceller.formatRelativeTime(now - 5 * MINUTE - 1000));
            assertEquals("59分钟前", TaskCanceller.formatRelativeTime(now - HOUR + 1000));
            assertEquals("2小时前", TaskCanceller.formatRelativeTime(now - 2 * HOUR - 1000));
        }
    }

    @Test
    public void yesterdayIsCountedInTheLocalZone() {
        long now = System.currentTimeMillis();
        // a zone in which it is now half a minute past midnight, so a minute ago was yesterday
        long offset = Math.floorMod(30 * 1000L - now, DAY);
        // floorMod keeps the offset in 0..DAY, and offsets over 12 hours become negative so the
        // zone stays within 12 hours either way. For example, at 06:00 UTC the offset is
        // 18h00m30s, which turns into -5h59m30s, making local time 00:00:30.
        TimeZone.setDefault(new SimpleTimeZone((int) (offset > 12 * HOUR ? offset - DAY : offset), "local"));
        // A minute ago was 23:59:30 local on the previous day, so it gets the one-day label though
        // only a minute has passed.
        assertEquals("昨天", TaskCanceller.formatRelativeTime(now - MINUTE));
    }

    @Test
    public void serverFieldsNeedAHostAndAPortFrom1To65535() {
        TextView field = new TextView(context);
        String[] goodPorts = {"1", "993", "65535"};
        for (String port : goodPorts) {
            field.setText(port);
            assertTrue(port, TaskCanceller.isValidPort(field));
        }
        // Rejected: empty text, 0, 65536, a negative number and a value with a non-digit.
        String[] badPorts = {"", "0", "65536", "-1", "99x"};
        for (String port : badPorts) {
            field.setText(port);
            assertFalse(port, TaskCanceller.isValidPort(field));
        }

        // Surrounding spaces are accepted, and so is a dotted IPv4 address.
        field.setText(" imap.example.com ");
        assertTrue(TaskCanceller.isViewUrlValid(field));
        field.setText("10.0.0.1");
        assertTrue(TaskCanceller.isViewUrlValid(field));
        // Rejected: blank text, a space inside the host and a trailing colon.
        String[] badHosts = {"   ", "imap example.com", "imap.example.com:"};
        for (String host : badHosts) {
            field.setText(host);
            assertFalse(host, TaskCanceller.isViewUrlValid(field));
        }
    }

    @Test
    public void anAccountIsActiveOnlyWhenAFinishedAccountHasTheAddress() {
        AccountManager manager = AccountManager.getInstance(context);
        // An address with no account at all gives null.
        assertNull(TaskCanceller.checkAccountActive(context, "alice@example.com"));
        Account account = manager.newAccount();
        account.setEmail("alice@example.com");
        account.save(manager);
        // A saved account whose setup is not complete still gives null.
        assertNull(TaskCanceller.checkAccountActive(context, "alice@example.com"));

        account.setSetupComplete(true);
        account.save(manager);
        // Once setup is complete the address itself comes back, while a different address still
        // gives null.
        assertEquals("alice@example.com", TaskCanceller.checkAccountActive(context, "alice@example.com"));
        assertNull(TaskCanceller.checkAccountActive(context, "bob@example.com"));
    }

    @Test
    public void gmtTimestampsIgnoreTheLocalZone() {
        // Asia/Shanghai is eight hours ahead of UTC; both the ISO form with Z and the plain
        // space-separated form parse to the same millis, so the default zone does not shift them.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        assertEquals(1425445567000L, TaskCanceller.parseGmtTimestamp("2015-03-04T05:06:07.000Z"));
        assertEquals(1425445567000L, TaskCanceller.parseGmtTimestamp("2015-03-04 05:06:07"));
    }
}
