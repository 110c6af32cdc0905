/*
 * Shows the auto-reply options view when the switch is checked and hides it otherwise. It uses
 * INVISIBLE, so the hidden options keep their layout space.
 */
package net.renrira.smail.activity.setup;

import android.view.View;
import android.widget.CompoundButton;

class AutoReplyVisibilityListener implements CompoundButton.OnCheckedChangeListener {
    final AccountSetupAutorelpyActivity activity;

    AutoReplyVisibilityListener(AccountSetupAutorelpyActivity accountSetupAutorelpyActivity) {
        this.activity = accountSetupAutorelpyActivity;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            this.activity.autoReplyOptionsView.setVisibility(View.VISIBLE);
        } else {
            this.activity.autoReplyOptionsView.setVisibility(View.INVISIBLE);
        }
    }
}
