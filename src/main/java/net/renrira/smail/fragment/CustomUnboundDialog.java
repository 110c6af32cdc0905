/*
 * Builds a dialog that shows a title, a message and an account, takes a password and offers an
 * action button plus a forgot-password link. Two factories fill the same argument keys, one with
 * literal strings and one by resolving string resource ids. onCreateDialog copies the values into
 * the inflated views and wires the button and the link to click listeners that receive this
 * fragment and the dialog id, with the password field also handed to the button's listener.
 */
package net.renrira.smail.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import net.renrira.smail.R;

public class CustomUnboundDialog extends DialogFragment {

    private static final String ARG_DIALOG_ID = "ubdialogId";
    private static final String ARG_DIALOG_TITLE = "ubdialogTitle";
    private static final String ARG_DIALOG_MESSAGE = "ubdialogMessage";
    private static final String ARG_DIALOG_ACCOUNT = "ubdialogAccount";
    private static final String ARG_BTN_TEXT = "ubdialogBtnText";
    
    public static CustomUnboundDialog newInstance(int dialogId, String title, String message, String account, String btntext) {
    	CustomUnboundDialog fragment = new CustomUnboundDialog();

        Bundle args = new Bundle();
        args.putInt(ARG_DIALOG_ID, dialogId);
        args.putString(ARG_DIALOG_TITLE, title);
        args.putString(ARG_DIALOG_MESSAGE, message);
        args.putString(ARG_DIALOG_ACCOUNT, account);
        args.putString(ARG_BTN_TEXT, btntext);
        fragment.setArguments(args);

        return fragment;
    }
    /**
     * Same arguments as newInstance, but every text is looked up with Resources.getString, so each
     * id must name an existing string resource.
     */
    public static CustomUnboundDialog newInstanceFromResources(Context context, int dialogId, int titleId, int messageId, int accountId, int btntextId) {
        CustomUnboundDialog fragment = new CustomUnboundDialog();
        Resources res = context.getResources();

        Bundle args = new Bundle();
        args.putInt(ARG_DIALOG_ID, dialogId);
        args.putString(ARG_DIALOG_TITLE, res.getString(titleId));
        args.putString(ARG_DIALOG_MESSAGE, res.getString(messageId));
        args.putString(ARG_DIALOG_ACCOUNT, res.getString(accountId));
        args.putString(ARG_BTN_TEXT, res.getString(btntextId));
        fragment.setArguments(args);
        
    	return fragment;
    }

    /**
     * Lookup order is the target fragment first, then the activity; the result is null when
     * neither implements DialogResultListener.
     */
    final DialogResultListener getListener() {
        Fragment targetFragment = getTargetFragment();
        if (targetFragment != null && targetFragment instanceof DialogResultListener) {
        	return (DialogResultListener) targetFragment;
        } else if (getActivity() instanceof DialogResultListener) {
            return (DialogResultListener) getActivity();
        }

        return null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Bundle args = getArguments();
        // The id is kept local and passed to both click listeners rather than stored in a field.
        int dialogId = args.getInt(ARG_DIALOG_ID);

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.custom_unbound_dialog, null);
        
        TextView title = (TextView)view.findViewById(R.id.tv_title);
        TextView message = (TextView)view.findViewById(R.id.tv_message);
        TextView account = (TextView)view.findViewById(R.id.tv_account);
        TextView forget = (TextView)view.findViewById(R.id.tv_forgot_pwd);
        EditText password = (EditText)view.findViewById(R.id.et_password);
        Button detention = (Button)view.findViewById(R.id.btn_unbound);
        title.setText(args.getString(ARG_DIALOG_TITLE));
        message.setText(args.getString(ARG_DIALOG_MESSAGE));
        account.setText(args.getString(ARG_DIALOG_ACCOUNT));
        detention.setText(args.getString(ARG_BTN_TEXT));
        // The EditText itself is passed, not its text, so the listener gets the field rather than
        // a snapshot of the text taken when the dialog was built.
        detention.setOnClickListener(new CustomUnboundInputClickListener(this, dialogId, password));
        forget.setOnClickListener(new CustomUnboundClickListener(this, dialogId));
        
        AlertDialog dialog = new AlertDialog.Builder(getActivity()).setView(view).create();
        // Touching outside the dialog cancels it.
        dialog.setCanceledOnTouchOutside(true);
		return dialog;
    }

}
