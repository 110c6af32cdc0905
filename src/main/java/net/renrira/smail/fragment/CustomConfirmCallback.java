/*
 * Receives which of a custom confirm dialog's three buttons was pressed, with the dialog's request
 * code.
 */
package net.renrira.smail.fragment;

import android.app.DialogFragment;

/**
 * Listener.
 */
public interface CustomConfirmCallback {

	void onPositive(DialogFragment dialog, int requestCode);

	void onNegative(DialogFragment dialog, int requestCode);

	void onNeutral(DialogFragment dialog, int requestCode);

}
