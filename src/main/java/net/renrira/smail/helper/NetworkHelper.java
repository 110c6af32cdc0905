package net.renrira.smail.helper;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.util.Arrays;
import java.util.regex.Pattern;

import net.renrira.smail.util.TaskCanceller;

/**
 * Small shared helpers: network state, app version, progress dialogs, the soft keyboard,
 * background work, arrays and cursors.
 */
public class NetworkHelper {

    private static final Pattern IMG_TAG = Pattern.compile("<img\\b", Pattern.CASE_INSENSITIVE);

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** Network images are held back while the device is not on Wi-Fi. */
    public static boolean shouldBlockImages(Context context) {
        return !isWifiConnected(context);
    }

    public static boolean hasImages(String html) {
        return html != null && IMG_TAG.matcher(html).find();
    }

    private static PackageInfo getPackageInfo(Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    }

    /** The installed version name, or "" when the package cannot be read. */
    public static String getVersionName(Context context) {
        try {
            return getPackageInfo(context).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.e("secmail", "Cannot read the package version", e);
            return "";
        }
    }

    /** The installed version code, or 0 when the package cannot be read. */
    public static int getVersionCode(Context context) {
        try {
            return getPackageInfo(context).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.e("secmail", "Cannot read the package version", e);
            return 0;
        }
    }

    /** Dismisses the progress dialogs the activity shows as dialog fragments. */
    public static void dismissProgress(Activity activity) {
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            if (fragment instanceof DialogFragment
                    && ((DialogFragment) fragment).getDialog() instanceof ProgressDialog) {
                ((DialogFragment) fragment).dismissAllowingStateLoss();
            }
        }
    }

    public static void showSoftInput(Activity activity) {
        View focus = activity.getCurrentFocus();
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(focus, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public static void hideSoftInput(Activity activity) {
        TaskCanceller.hideKeyboard(activity);
    }

    /** Runs the task on a background thread of the shared pool. */
    public static void execute(Runnable task) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
    }

    /** The first length entries of the array. */
    public static String[] trimArray(String[] array, int length) {
        return Arrays.copyOf(array, length);
    }

    /** The parts' string forms joined with the separator. */
    public static String join(Object[] parts, char separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(parts[i]);
        }
        return sb.toString();
    }

    public static void closeCursor(Cursor cursor) {
        if (cursor != null) {
            cursor.close();
        }
    }
}
