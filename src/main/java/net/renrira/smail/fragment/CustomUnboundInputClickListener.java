/*
 * Input variant of the unbound dialog handler: on click it reads the EditText, trims it, and
 * passes the text with the request code to the three-argument onDialogResult. Nothing happens
 * without a listener, and the dialog stays open.
 */
package net.renrira.smail.fragment;

import android.view.View;
import android.widget.EditText;

class CustomUnboundInputClickListener implements View.OnClickListener {
	final CustomUnboundDialog dialog;
	final int requestCode;
	final EditText inputField;

	CustomUnboundInputClickListener(CustomUnboundDialog dialog,
			int requestCode, EditText inputField) {
		this.dialog = dialog;
		this.requestCode = requestCode;
		this.inputField = inputField;
	}

	@Override
	public void onClick(View v) {
		DialogResultListener l = dialog.getListener();
		if (l != null) {
			String inputText = inputField.getText().toString().trim();
			l.onDialogResult(dialog, requestCode, inputText);
		}
	}
}
