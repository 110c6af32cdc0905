package net.renrira.smail.activity.setup;

import android.view.View;
import android.widget.CompoundButton;

/**
 * Stores the checked state in the settings and shows the extra layout only while it is enabled.
 */
class SwitchVisibilityListener implements CompoundButton.OnCheckedChangeListener {
    final IBCSetupActivity activity;

    SwitchVisibilityListener(IBCSetupActivity iBCSetupActivity) {
        activity = iBCSetupActivity;
    }

    @Override // android.widget.CompoundButton.OnCheckedChangeListener
    public void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        // The setting is written first and then read back, so visibility follows the stored value.
        activity.ibcSettings.setExtraEnabled(z);
        if (activity.ibcSettings.isExtraEnabled()) {
            // 0 is View.VISIBLE and 8 is View.GONE.
            activity.extraLayout.setVisibility(View.VISIBLE);
        } else {
            activity.extraLayout.setVisibility(View.GONE);
        }
    }
}
