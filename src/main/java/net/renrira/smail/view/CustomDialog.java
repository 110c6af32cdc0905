package net.renrira.smail.view;

import android.app.Dialog;
import android.content.Context;

/**
 * A dialog that keeps the context it was made with and a callback that DismissDialogRunnable
 * tells once the dialog has been shown and dismissed.
 */
public class CustomDialog extends Dialog {
	final Context context;
	final DialogCallback callback;

	public CustomDialog(Context context, DialogCallback callback) {
		super(context);
		this.context = context;
		this.callback = callback;
	}
}
