/*
 * Cancelable alert fragment that shows an error message passed through its arguments, under the
 * account setup failure title, with one cancel-labelled button handled by ErrorDialogOkListener.
 */
package net.renrira.smail.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;

import net.renrira.smail.R;

public class MessageListBySubject$ErrorDialog   extends DialogFragment {
    public static final String dialogTag = "ErrorDialog";
    private static final String messageArgKey = "ErrorDialog.Message";


    public static MessageListBySubject$ErrorDialog newInstance(int action, String message) {
        MessageListBySubject$ErrorDialog dialog = new MessageListBySubject$ErrorDialog();
        Bundle args = new Bundle(1);
        args.putString(messageArgKey, message) ;
        dialog.setArguments(args);
        return dialog;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getActivity();
        // The message is read from the arguments each time the dialog is built, so a recreated
        // dialog shows the same text.
        String message = getArguments().getString(messageArgKey);

        AlertDialog.Builder builder =
                new AlertDialog.Builder(context).setMessage(message).setCancelable(true);

        builder.setTitle(context.getString(R.string.account_setup_failed_dlg_title));
        builder.setNegativeButton(context.getString(android.R.string.cancel),
                new ErrorDialogOkListener(this));
        return builder.create();
    }
}
