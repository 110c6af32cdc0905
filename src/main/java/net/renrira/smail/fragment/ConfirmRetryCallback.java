/*
 * Lets a retry dialog report retry or cancel, with its request code.
 */
package net.renrira.smail.fragment;

import android.app.DialogFragment;

public interface ConfirmRetryCallback {

	void onRetry(DialogFragment retryDialog, int requestCode);

	void onCancel(DialogFragment retryDialog, int requestCode);
}
