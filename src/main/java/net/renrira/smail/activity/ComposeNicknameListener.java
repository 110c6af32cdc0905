/*
 * Handles the nickname dialog for the compose screen. A non-empty trimmed entry is saved with
 * SaveNicknameTask, and a dismissal runs ClearNicknameTask. In both cases the dialog is closed and
 * compose.onNicknameHandled is called. Both tasks go through NetworkHelper.execute and reach the
 * account through this listener's compose field.
 */
package net.renrira.smail.activity;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import net.renrira.smail.fragment.NicknameFragmentDialog;
import net.renrira.smail.helper.NetworkHelper;

class ComposeNicknameListener implements net.renrira.smail.fragment.NicknameDialogListener {

    final MessageCompose compose;

    ComposeNicknameListener(MessageCompose messagecompose) {
        compose = messagecompose;
    }

    public void onNicknameInput(EditText edittext, TextView textview, NicknameFragmentDialog nicknamefragmentdialog) {
        String s = edittext.getText().toString().trim();
        // A blank or whitespace-only entry reveals the passed text view and leaves the dialog
        // open.
        if (net.renrira.smail.helper.StringUtils.isEmpty(s)) {
            textview.setVisibility(View.VISIBLE);
            return;
        } else {
            textview.setVisibility(View.GONE);
            nicknamefragmentdialog.dismiss();
            // The trimmed text is what gets saved, so leading and trailing spaces never reach the
            // account name.
            NetworkHelper.execute(new SaveNicknameTask(this, s));
            compose.onNicknameHandled();
            return;
        }
    }

    public void onNicknameDismissed(NicknameFragmentDialog nicknamefragmentdialog) {
        nicknamefragmentdialog.dismiss();
        NetworkHelper.execute(new ClearNicknameTask(this));
        compose.onNicknameHandled();
    }
}
