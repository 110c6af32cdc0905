/*
 * Copies plain text on devices below Honeycomb using the older text clipboard service; clipName
 * goes unused because that API stores only text.
 */
package net.renrira.smail.helper;

import android.content.Context;
import android.text.ClipboardManager;

public class LegacyClipboardHelper extends ClipboardHelper {

    public LegacyClipboardHelper(Context context) {
        super(context);
    }

    @Override
    public void copy(String clipName, String copyText) {
        ClipboardManager service = (ClipboardManager) this.context
                .getSystemService(Context.CLIPBOARD_SERVICE);
        service.setText(copyText);
    }

}
