/*
 * Makes the keyboard Done action on the login screen act like its buttons: the manual setup flow
 * when manualSetup is set, the normal next step otherwise.
 */
package net.renrira.smail.activity.setup;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

/**
 * AccountSetupLogin - created anonymously
 */
class LoginEditorActionListener implements TextView.OnEditorActionListener {
    final AccountSetupLogin login;

    LoginEditorActionListener(AccountSetupLogin login) {
        this.login = login;
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            if (login.manualSetup)
                login.startManualSetupFlow();
            else
                login.onNextClicked();
        }
        // Returning false lets the editor also apply its default handling of the action.
        return false;
    }
}
