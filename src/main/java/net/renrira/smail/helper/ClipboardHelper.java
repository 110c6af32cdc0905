/*
 * Copies text to the system clipboard through one shared instance. The first call to getInstance()
 * picks the subclass: the legacy text API below Honeycomb, or the ClipData API from Honeycomb on.
 */
package net.renrira.smail.helper;

import android.content.Context;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;

public abstract class ClipboardHelper {
    protected Context context = null;
    private static ClipboardHelper instance = null;

    protected ClipboardHelper(Context context) {
        this.context = context;
    }

    public static ClipboardHelper getInstance(Context context) {
        // Keeping only the application context stops the long-lived singleton from holding an
        // activity; later calls get the first instance back.
        context = context.getApplicationContext();
        if (instance == null) {
            if (VERSION.SDK_INT < VERSION_CODES.HONEYCOMB) {
                instance = new LegacyClipboardHelper(context);
            } else {
                instance = new ModernClipboardHelper(context);
            }
        }

        return instance;
    }

    public abstract void copy(String clipName, String copyText);
}
