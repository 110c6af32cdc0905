/*
 * Shows the optional settings view of AccountSetupExchange when the box is checked. Unchecking
 * sets GONE, so unlike the auto-reply listener the hidden view takes no layout space.
 */
package net.renrira.smail.activity.setup;

import android.view.View;
import android.widget.CompoundButton;

class ExchangeVisibilityListener implements CompoundButton.OnCheckedChangeListener {
    final AccountSetupExchange exchange;

    ExchangeVisibilityListener(AccountSetupExchange exchange) {
        this.exchange = exchange;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            this.exchange.optionalSettingsView.setVisibility(View.VISIBLE);
        } else {
            this.exchange.optionalSettingsView.setVisibility(View.GONE);
        }
    }
}
