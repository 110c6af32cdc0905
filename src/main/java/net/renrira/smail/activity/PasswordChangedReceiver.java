/*
 * Reacts to the password-changed broadcast by showing the activity's password dialog for the email
 * carried in the intent.
 */
package net.renrira.smail.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class PasswordChangedReceiver extends BroadcastReceiver {
    final ConversationListActivity activity;

    PasswordChangedReceiver(ConversationListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any exception while building or showing the dialog is printed and dropped.
        try {
            if ("net.renrira.leidianmail.ACTION_PASSWORD_CHANGED".equals(intent.getAction())) {
                final String email = intent.getStringExtra("email");
                // The dialog is built only once, from the first broadcast's email; later
                // broadcasts reuse it, and their email is not applied.
                if (activity.passwordDialog == null) {
                    activity.passwordDialog = activity.createPasswordChangedDialog(email);
                }
                if (!activity.passwordDialog.isShowing()){
                    activity.passwordDialog.show();
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }
}
