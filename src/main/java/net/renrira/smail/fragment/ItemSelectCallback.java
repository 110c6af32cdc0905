/*
 * Receives a selected item index and the dialog's id.
 */
package net.renrira.smail.fragment;

import android.app.DialogFragment;

public interface ItemSelectCallback {
	void onItemSelected(DialogFragment fragment, int which, int dialogId);
}
