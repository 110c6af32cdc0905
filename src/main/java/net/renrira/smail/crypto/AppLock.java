/*
 * Keeps a process-wide unlocked state on top of LocalSecurity. Setting or changing the password
 * unlocks and marks the lock enabled, and disable drops the cached key and clears the flag. Two
 * checks can call disable: the device keyguard has no secure lock, or the app has left the
 * foreground. Both checks read appContext, so init must run before either of them.
 */
package net.renrira.smail.crypto;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;

import java.util.List;

public class AppLock {

    /**
     * True only between a successful setPassword or setCredentials and the next disable. If
     * LocalSecurity throws, the flag keeps its previous value.
     */
    private static boolean enabled = false;
    private static Context appContext = null;

    public static synchronized void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static synchronized void setPassword(String password) throws Exception{
        LocalSecurity.unlockWithPassword(password);
        enabled = true;
    }

    public static synchronized void setCredentials(String oldPassword,String newPassword) throws Exception{
        LocalSecurity.changePassword(oldPassword, newPassword);
        enabled = true;
    }

    /**
     * Any exception from LocalSecurity is printed and reported as false, so callers cannot tell a
     * failure from no password being set.
     */
    public static synchronized boolean isPasswordSet() {
        boolean isSet = false;
        try {
            isSet = LocalSecurity.isEncrypted();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return isSet;
    }

    @TargetApi(16)
    public static synchronized void lockIfKeyguardInsecure() {
        if (isEnabled()) {
            KeyguardManager km = (KeyguardManager)appContext.getSystemService(Context.KEYGUARD_SERVICE);
            // Below API 16 the keyguard cannot be asked whether it is secure, so an enabled lock
            // is always disabled there.
            if (Build.VERSION.SDK_INT >= 16) {
                if (!km.isKeyguardSecure())
                    disable();
            } else {
                disable();
            }
        }
    }

    public static synchronized void disable() {
        LocalSecurity.clearCachedKey();
        enabled = false;
    }

    /**
     * Only clears the stored key; the enabled flag is left untouched.
     */
    public static synchronized void resetLockState() {
        LocalSecurity.clearStoredKey();
    }

    public static synchronized boolean isEnabled() {
        return enabled;
    }

    public static synchronized void lockIfAppBackground() {
        if (!isAppInForeground())
            disable();
    }

    /**
     * Counts as foreground only when a running process has exactly the package name and importance
     * IMPORTANCE_FOREGROUND. A null process list, or any lower importance, counts as background
     * and leads the caller to disable.
     */
    private static boolean isAppInForeground() {
        ActivityManager manager = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = appContext.getPackageName();
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.processName.equals(packageName)
                        && process.importance ==
                        ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    return true;
                }
            }
        }
        return false;
    }
}
