/*
 * Static Android helpers for file and directory sizes, deleting files older than a timestamp,
 * account checks and removal, hiding the soft keyboard, cancelling AsyncTasks, validating ports
 * and URLs in text views, relative-time labels and fixed-layout GMT timestamps. The size helpers
 * all go through getDirectorySize, which recurses into subdirectories, and getFileLength, which
 * creates a missing file and reports 0 for it. Public size lookups catch every exception and then
 * return 0.
 */
package net.renrira.smail.util;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import net.renrira.smail.Account;
import net.renrira.smail.AccountManager;
import net.renrira.smail.Secmail;
import net.renrira.smail.helper.Logger;
import net.renrira.smail.messaging.MessagingController;

import org.apache.commons.io.IOUtils;

public class TaskCanceller {

    /**
     * Unit selectors for getFileSize; any other value makes the conversion return 0.0.
     */
    public static final int UNIT_BYTE = 1;

    public static final int UNIT_KB = 2;

    public static final int UNIT_MB = 3;

    public static final int UNIT_GB = 4;

    /**
     * Rounds to two decimals by formatting with #.00 and parsing the text back. Locale.US keeps
     * the decimal point parseable; for example, 1536 with UNIT_KB gives "1.50" and then 1.5.
     */
    private static double convertSize(long size, int unit) {
        double result = 0.0;
        DecimalFormat df = new DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.US));
        switch (unit) {
            case UNIT_BYTE:
                result = Double.valueOf(df.format(size * 1.0));
                break;
            case UNIT_KB:
                result = Double.valueOf(df.format(size / (1024.0)));
                break;
            case UNIT_MB:
                result = Double.valueOf(df.format((size / (1024.0 * 1024.0))));
                break;
            case UNIT_GB:
                result = Double.valueOf(df.format(size / (1024.0 * 1024.0 * 1024.0)));
                break;
            default:
                break;
        }
        return result;
    }

    public static double getFileSize(String filePath, int unit) {

        File file = new File(filePath);
        long size = 0;
        try {
            if (file.isDirectory()) {
                size = getDirectorySize(file);
            } else {
                size = getFileLength(file);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e("获取文件大小", "获取失败!");
        }
        return convertSize(size, unit);
    }

    /**
     * Returns the number of entries deleted. It returns 0 for a null or non-directory base, and -1
     * if an exception is caught at this level.
     */
    public static int deleteFilesOlderThan(final File basePath, final long epoch) {

        int totalDeleted = 0;
        long currentModification = 0;

        try {
            if (basePath == null || !basePath.isDirectory()) {
                return totalDeleted;
            }

            // Get all files directly under baseDir.
            File files[] = basePath.listFiles();
            // Loop through all files.
            for (File file : files) {
                // The time is read before recursing, because deleting children updates a
                // directory's own modification time.
                currentModification = file.lastModified();
                // If it is a directory, then this method is called recursively.
                if (file.isDirectory()) {
                    totalDeleted += deleteFilesOlderThan(file, epoch);
                }

                // A directory is removed only if the recursion emptied it, since File.delete fails
                // on non-empty directories. The base directory itself is never deleted.
                if (currentModification < epoch && file.delete()) {
                    totalDeleted++;
                }
            }
            return totalDeleted;

        } catch (Exception e) {
            Logger.e("secmail", "清除缓存失败：" + e);
            totalDeleted = -1;
        }

        return totalDeleted;
    }

    /**
     * The size comes from available(), an int, so it is capped at Integer.MAX_VALUE bytes.
     */
    private static long getFileLength(File file) throws IOException {

        long size = 0;
        if (file.exists()) {

            FileInputStream fis = null;
            try {
                fis = new FileInputStream(file);
                size = fis.available();
            } finally {
                if (fis != null) {
                    IOUtils.closeQuietly(fis);
                }
            }

        } else {
            // Creating the file is a side effect of the size query; an IOException from it
            // propagates to the caller.
            file.createNewFile();
            Logger.e("获取文件大小", "文件不存在!");
        }
        return size;
    }

    /**
     * Chooses the largest binary unit the size reaches and shows two decimals: 500 gives 500.00B
     * and 1536 gives 1.50KB, while 0 short-circuits to 0B. The formatter uses the default locale,
     * so the separator can be a comma.
     */
    public static String formatFileSize(long fileS) {
        DecimalFormat df = new DecimalFormat("#.00");
        String fileSizeString = "";
        if (fileS == 0) return "0B";
        if (fileS < 1024) {
            fileSizeString = df.format((double) fileS) + "B";
        } else if (fileS < 1048576) {
            fileSizeString = df.format((double) fileS / 1024) + "KB";
        } else if (fileS < 1073741824) {
            fileSizeString = df.format((double) fileS / 1048576) + "MB";
        } else {
            fileSizeString = df.format((double) fileS / 1073741824) + "GB";
        }
        return fileSizeString;
    }

    /**
     * Returns accountName if at least one available account has exactly that address. Otherwise,
     * including when there are no accounts, returns null.
     */
    public static String checkAccountActive(Context context, String accountName) {
        Account[] accounts = AccountManager.getInstance(context).getAccounts();
        int accountSize = accounts.length;
        if (accountSize < 1) {
            return null;
        }
        int count = 0;
        for (Account account : accounts) {
            if (account.isAvailable()) {
                String name = account.getEmail();
                // The address comparison is exact and case-sensitive.
                if (name.equals(accountName)) {
                    count++;
                }
            }
        }
        return count < 1 ? null : accountName;
    }

    /**
     * Does nothing for a null activity or when no view has focus. The focused view's window token
     * picks the window whose keyboard is hidden.
     */
    public static void hideKeyboard(Activity act) {
        if (act != null) {
            InputMethodManager imm = (InputMethodManager) act
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            View v = act.getCurrentFocus();
            if (v != null) {
                imm.hideSoftInputFromWindow(v.getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    /**
     * Does nothing if no account has this id. Otherwise resetAccounts is called; with isClearData,
     * local storage is also deleted, and the account is cleared, released, deleted and services
     * are updated. The context is cast to Activity on that path.
     */
    public static void removeAccount(Context context, String accountId, boolean isClearData) {

        Account account = AccountManager.getInstance(context).getAccount(accountId);
        if (account != null) {
            if (isClearData) {
                try {
                    // A storage deletion failure is printed and ignored, so the account removal
                    // below still happens.
                    account.getLocalStore().delete();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (isClearData) {
                MessagingController.getInstance(((Activity) context).getApplication()).clearAccount(context, account);
                MessagingController.getInstance(((Activity) context).getApplication()).releaseAccount(account);
                AccountManager.getInstance(context).deleteAccount(account);
                Secmail.updateServices(context);
            }

            AccountManager.getInstance(context).resetAccounts();
        }

    }

    public static void cancelTask(final AsyncTask<?, ?, ?> task) {
        cancelTaskWithInterrupt(task, true);
    }

    /**
     * Null and finished tasks are skipped; any other task gets cancel with the given interrupt
     * choice.
     */
    public static void cancelTaskWithInterrupt(final AsyncTask<?, ?, ?> task,
                                               boolean mayInterruptIfRunning) {
        if (task != null) {
            if (task.getStatus() != AsyncTask.Status.FINISHED) {
                task.cancel(mayInterruptIfRunning);
            }
        }
    }

    /**
     * Accepts only whole numbers 1 to 65535. Empty text and text that does not parse as an int,
     * such as signs-only or out-of-range digits, yield false.
     */
    public static boolean isValidPort(TextView textView) {
        CharSequence portStr = textView.getText();
        if (TextUtils.isEmpty(portStr)) {
            return false;
        }

        Integer port;
        try {
            port = Integer.parseInt(portStr.toString());
        } catch (NumberFormatException e) {
            return false;
        }

        return port > 0 && port < 65536;
    }

    public static boolean isValidUrl(String inUrl) {
        String testUrl = inUrl.trim();

        if (TextUtils.isEmpty(testUrl)) {
            return false;
        }
        try {
            // The trimmed text is inserted as the host of an http URI and the whole string is
            // parsed, so text such as one containing a space raises URISyntaxException.
            new URI("http", null, testUrl, -1, null, null, null);
        } catch (URISyntaxException use) {
            return false;
        }
        return true;
    }

    /**
     * An unreadable directory makes listFiles return null and throws here; the public callers
     * catch it.
     */
    private static long getDirectorySize(File directory) throws IOException {
        long size = 0;

        File flist[] = directory.listFiles();
        for (int i = 0; i < flist.length; i++) {
            if (flist[i].isDirectory()) {
                size = size + getDirectorySize(flist[i]);
            } else {
                size = size + getFileLength(flist[i]);
            }
        }
        return size;
    }

    /**
     * Same lookup as getFileSize, but in raw bytes.
     */
    public static long getPathSize(String filePath) {

        File file = new File(filePath);
        long size = 0;
        try {
            if (file.isDirectory()) {
                size = getDirectorySize(file);
            } else {
                size = getFileLength(file);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e("获取文件大小", "获取失败!");
        }
        return size;
    }

    /**
     * Builds a Chinese relative label from epoch milliseconds. Times today show minutes or hours;
     * earlier days show yesterday, the day before, or up to nine days ago. Older or future days
     * show a yyyy-MM-dd date.
     */
    public static String formatRelativeTime(long time) {

        String label = "";
        Date messageDate = new Date(time);
        Calendar currDate = Calendar.getInstance();
        if (!DateUtils.isToday(messageDate)) {
            // Whole days since the epoch in the local time zone. For example, 172800000 ms is day 2
            // in UTC.
            long messageDay = (messageDate.getTime() + TimeZone.getDefault().getOffset(messageDate.getTime())) / (1000 * 3600 * 24);
            long today = (currDate.getTimeInMillis() + TimeZone.getDefault().getOffset(currDate.getTimeInMillis())) / (1000 * 3600 * 24);
            // For example, a message on local day 100 viewed on day 103 gives 3 and the label 3天前;
            // a future day gives a negative value.
            int daysAgo = (int) (today - messageDay);
            if (daysAgo < 0) {
                label = DateUtils.formatDate("yyyy-MM-dd", messageDate);
            } else {
                // isToday also counts local days, so this branch is not reached while both agree.
                if (daysAgo == 0) {
                    // 距现在的时间差
                    int diff = (int) ((currDate.getTimeInMillis() - messageDate.getTime()) / (1000 * 3600));
                    if (diff == 0) {
                        long diffmi = (currDate.getTimeInMillis() - messageDate.getTime()) / (1000 * 60);
                        diffmi = Math.max(diffmi, 0);
                        label = diffmi == 0 ? "刚刚" : diffmi + "分钟前";
                    } else {
                        label = diff + "小时前";
                    }
                } else if (daysAgo == 1) {
                    label = "昨天";
                } else if (daysAgo == 2) {
                    label = "前天";
                } else {// 大于2小于10天以'天前'显示
                    if (daysAgo < 10) {
                        label = daysAgo + "天前";
                    } else {
                        label = DateUtils.formatDate("yyyy-MM-dd", messageDate);
                    }
                }
            }
        } else {
            // 距现在的时间差
            int diff = (int) ((currDate.getTimeInMillis() - messageDate.getTime()) / (1000 * 3600));
            // Hours are truncated, so 59 minutes gives 0 and falls to the minute label, while 90
            // minutes gives 1小时前.
            if (diff == 0) {
                long diffmi = (currDate.getTimeInMillis() - messageDate.getTime()) / (1000 * 60);
                // Clamping turns a slightly future timestamp into 0 minutes, shown as 刚刚.
                diffmi = Math.max(diffmi, 0);
                label = diffmi == 0 ? "刚刚" : diffmi + "分钟前";
            } else {
                label = diff + "小时前";
            }
        }
        return label;
    }

    public static boolean isViewUrlValid(TextView textView) {
        CharSequence urlString = textView.getText();
        return isValidUrl(urlString.toString());
    }

    /**
     * Same size lookup, rendered through formatFileSize; a failure shows 0B.
     */
    public static String getPathSizeText(String filePath) {

        File file = new File(filePath);
        long size = 0;
        try {
            if (file.isDirectory()) {
                size = getDirectorySize(file);
            } else {
                size = getFileLength(file);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e("获取文件大小", "获取失败!");
        }
        return formatFileSize(size);
    }

    /**
     * Whitespace-only text counts as text.
     */
    public static boolean hasText(TextView textView) {
        return ((textView.getText() != null) && textView.getText().length() > 0);
    }

    /**
     * Fields are read at fixed offsets, so the input must look like yyyy-MM-dd HH:mm:ss with any
     * single-character separators. A shorter string throws StringIndexOutOfBoundsException, and
     * non-digits throw NumberFormatException.
     */
    public static long parseGmtTimestamp(String stime) {
        GregorianCalendar gc = new GregorianCalendar(Integer.parseInt(stime.substring(0, 4)),
                Integer.parseInt(stime.substring(5, 7)) - 1, Integer.parseInt(stime.substring(8, 10)),
                Integer.parseInt(stime.substring(11, 13)), Integer.parseInt(stime.substring(14, 16)),
                Integer.parseInt(stime.substring(17, 19)));

        // The time is not computed yet, so switching to GMT makes the fields be read as GMT wall
        // time, and the result is the matching epoch milliseconds.
        gc.setTimeZone(TimeZone.getTimeZone("GMT"));
        long localTimeStamp = gc.getTimeInMillis();

        return localTimeStamp;
    }

}
