/*
 * Receives the trimmed text entered in a phone input dialog.
 */
package net.renrira.smail.fragment;

import android.app.DialogFragment;

/**
 * Listener.
 */
public interface CustomInputPhoneCallback {

    void onInputConfirmed(DialogFragment dialog, int requestCode, String inputText);
}
