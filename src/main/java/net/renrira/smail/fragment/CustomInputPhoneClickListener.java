/*
 * Confirm handler for CustomInputPhoneDialog that hands the field's text, with leading and
 * trailing whitespace trimmed, to the dialog's listener. It never dismisses the dialog itself, so
 * the listener decides whether it closes, and with no listener the click has no effect.
 */
package net.renrira.smail.fragment;

import android.view.View;
import android.widget.EditText;

class CustomInputPhoneClickListener implements View.OnClickListener {
    final CustomInputPhoneDialog dialog;
    final int requestCode;
    final EditText inputField;

    CustomInputPhoneClickListener(CustomInputPhoneDialog dialog, int requestCode, EditText inputField) {
        this.dialog = dialog;
        this.requestCode = requestCode;
        this.inputField = inputField;
    }

    @Override
    public void onClick(View v) {
        CustomInputPhoneCallback l = dialog.getListener();
        if (l != null) {
            String inputText = inputField.getText().toString().trim();
            l.onInputConfirmed(dialog, requestCode, inputText);
        }
    }
}
