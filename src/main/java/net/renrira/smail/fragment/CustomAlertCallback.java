/*
 * Receives a custom alert dialog's button click together with its request code.
 */
package net.renrira.smail.fragment;

import android.app.DialogFragment;

/**
 * Listener.
 */
public interface CustomAlertCallback {

	void onAlertClick(DialogFragment dialog, int requestCode);
}
