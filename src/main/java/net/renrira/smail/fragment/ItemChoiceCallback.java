/*
 * Receives the tapped row index and dialog id from a radio-list dialog.
 */
package net.renrira.smail.fragment;

import android.app.DialogFragment;

public interface ItemChoiceCallback {
	void onItemChoice(DialogFragment fragment, int which, int dialogId);

}
