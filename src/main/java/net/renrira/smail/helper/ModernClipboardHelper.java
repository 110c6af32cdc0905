/*
 * Copies text on Honeycomb and later by wrapping it in a plain-text ClipData labelled with
 * clipName. That clip is set as the primary clip, replacing whatever the clipboard held.
 */
package net.renrira.smail.helper;

import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build.VERSION_CODES;

@TargetApi(VERSION_CODES.HONEYCOMB)
public class ModernClipboardHelper extends ClipboardHelper{

    public ModernClipboardHelper(Context context) {
        super(context);
    }

    @Override
    public void copy(String clipName,String copyText) {
        ClipboardManager service = (ClipboardManager) this.context.getSystemService(
                Context.CLIPBOARD_SERVICE); 
                ClipData clip = ClipData.newPlainText(clipName,copyText);
                service.setPrimaryClip(clip); 
    }
}
