/*
 * Receives the auth-failure broadcast and sets the login screen's check-code requirement from the
 * global failed-login count. Five or more failures show the code row and, when the code view
 * exists, refresh its image; fewer failures hide the row. Broadcasts with other actions are
 * ignored.
 */
package net.renrira.smail.activity.setup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import net.renrira.smail.Secmail;

/**
 * AccountSetupLogin - inner class (non-static)
 */
class AuthFailedCountReceiver extends BroadcastReceiver {
    final AccountSetupLogin login;

    AuthFailedCountReceiver(AccountSetupLogin login) {
        this.login = login;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("net.renrira.secmail.Action.authFailedCountReceiver".equals(action)) {
            // after repeated failed logins a check code has to be entered
            if (Secmail.authFailedCount >= 5) {
                login.checkCodeRequired = true;
                login.checkCodeLayout.setVisibility(View.VISIBLE);

                if ((login.checkView != null))
                    login.checkView.getValidataAndSetImage();

            } else {
                login.checkCodeRequired = false;
                login.checkCodeLayout.setVisibility(View.GONE);

            }

        }
    }
}
