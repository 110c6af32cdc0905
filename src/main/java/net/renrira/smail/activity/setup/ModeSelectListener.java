package net.renrira.smail.activity.setup;

import android.view.View;
import android.widget.AdapterView;

/**
 * When an item is selected, update the visibility of the other option layouts.
 */
class ModeSelectListener implements AdapterView.OnItemSelectedListener {
    /**
     * Positions 0, 1 and 2 choose which layouts show; any other position changes nothing.
     */
    final IBCSetupActivity activity;

    ModeSelectListener(IBCSetupActivity iBCSetupActivity) {
        activity = iBCSetupActivity;
    }

    @Override // android.widget.AdapterView.OnItemSelectedListener
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long j) {
        switch (i) {
            case 0:
                // Position 0 hides the custom and detail layouts; toggle and extra keep their
                // previous visibility.
                activity.customLayout.setVisibility(8);
                activity.detailLayout.setVisibility(8);
                return;
            case 1:
                // Position 1 shows details and the extra layout unconditionally and hides the
                // toggle.
                activity.customLayout.setVisibility(8);
                activity.detailLayout.setVisibility(0);
                activity.toggleLayout.setVisibility(8);
                activity.extraLayout.setVisibility(0);
                return;
            case 2:
                activity.customLayout.setVisibility(0);
                activity.toggleLayout.setVisibility(0);
                activity.detailLayout.setVisibility(0);
                // Position 2 shows the extra layout only when it is enabled in the settings.
                if (activity.ibcSettings.isExtraEnabled()) {
                    activity.extraLayout.setVisibility(0);
                    return;
                } else {
                    activity.extraLayout.setVisibility(8);
                    return;
                }
            default:
                return;
        }
    }

    @Override // android.widget.AdapterView.OnItemSelectedListener
    public void onNothingSelected(AdapterView<?> adapterView) {
    }
}
