/*
 * Spinner listener for the IBC setup mode. Each position sets a fixed mix of visible and hidden
 * option layouts on the activity.
 */
package net.renrira.smail.activity.setup;

import android.view.View;
import android.widget.AdapterView;

/**
 * When an item is selected, update the visibility of the other option layouts.
 */
class ModeSelectListener implements AdapterView.OnItemSelectedListener {
    final IBCSetupActivity activity;

    ModeSelectListener(IBCSetupActivity iBCSetupActivity) {
        activity = iBCSetupActivity;
    }

    @Override // android.widget.AdapterView.OnItemSelectedListener
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long j) {
        switch (i) {
            // Position 0 hides only the custom and detail layouts; the toggle and extra layouts
            // keep whatever visibility they had before.
            case 0:
                activity.customLayout.setVisibility(View.GONE);
                activity.detailLayout.setVisibility(View.GONE);
                return;
            // Position 1 shows the detail and extra layouts and hides the custom layout and the
            // toggle.
            case 1:
                activity.customLayout.setVisibility(View.GONE);
                activity.detailLayout.setVisibility(View.VISIBLE);
                activity.toggleLayout.setVisibility(View.GONE);
                activity.extraLayout.setVisibility(View.VISIBLE);
                return;
            // Position 2 shows the custom, toggle and detail layouts. The extra layout then
            // follows ibcSettings.isExtraEnabled, which matches SwitchVisibilityListener.
            case 2:
                activity.customLayout.setVisibility(View.VISIBLE);
                activity.toggleLayout.setVisibility(View.VISIBLE);
                activity.detailLayout.setVisibility(View.VISIBLE);
                if (activity.ibcSettings.isExtraEnabled()) {
                    activity.extraLayout.setVisibility(View.VISIBLE);
                    return;
                } else {
                    activity.extraLayout.setVisibility(View.GONE);
                    return;
                }
            // Positions beyond 2 change nothing.
            default:
                return;
        }
    }

    @Override // android.widget.AdapterView.OnItemSelectedListener
    public void onNothingSelected(AdapterView<?> adapterView) {
    }
}
