/*
 * After an item in the login screen's list is picked, focus moves to the password field with the
 * cursor at the trimmed text length.
 */
package net.renrira.smail.activity.setup;

import android.view.View;
import android.widget.AdapterView;

/**
 * AccountSetupLogin - created anonymously
 */
class LoginItemClickListener implements AdapterView.OnItemClickListener {
    final AccountSetupLogin login;

    LoginItemClickListener(AccountSetupLogin login) {
        this.login = login;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        login.passwordInput.requestFocus();
        // The length is trimmed: for "ab  " the cursor lands at 2, not at the end.
        login.passwordInput.setSelection(login.passwordInput.getText().toString().trim().length());
    }
}
