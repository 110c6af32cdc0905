/*
 * Receives the confirming dialog and the chosen time in milliseconds.
 */
package net.renrira.smail.fragment;

import android.app.AlertDialog;

public interface OnDialogConfirmListener {

    void onConfirm(AlertDialog paramDewAlertDialog, long paramLong);
}
